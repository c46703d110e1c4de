/*
 * Screen hooks: onBackPressed returns true when the fragment handled back.
 */
package com.prirotia.holyrics.fragment;

public interface IFragment {

    public boolean onBackPressed();

    public void updateFragment();

}
