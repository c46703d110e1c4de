/*
 * One-argument callback with no result, which the popups here use to hand back a chosen value.
 */
package com.prirotia.holyrics.util.function;

@FunctionalInterface
public interface Consumer<T> {

    void accept(T t);
}
