/*
 * Two-argument callback with no result; choosers here pass position and item.
 */
package com.prirotia.holyrics.util.function;

@FunctionalInterface
public interface BiConsumer<T, U> {

    void accept(T t, U u);
}
