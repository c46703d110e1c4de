package com.prirotia.holyrics.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base fragment that tells whether it is the screen the user sees, readable from any thread.
 */
public class MyFragment extends Fragment {

    private volatile boolean visible;

    @Override
    public void onResume() {
        super.onResume();
        visible = !isHidden();
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        visible = !hidden && isResumed();
    }

    public boolean isVisibleCompat() {
        return visible;
    }
}
