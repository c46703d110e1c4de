/*
 * Contract for objects that handle a key code and report a boolean result.
 */
package com.prirotia.holyrics.modelinterface;

public interface IDispatchKey {
    boolean dispatchKey(int keyCode);
}
