/*
 * Produces a value on demand, taking no input.
 */
package com.prirotia.holyrics.util.function;

@FunctionalInterface
public interface Supplier<T> {

    T get();
}
