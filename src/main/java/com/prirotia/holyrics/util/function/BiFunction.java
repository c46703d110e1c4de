/*
 * Maps two inputs to one result; its single method makes it a lambda target.
 */
package com.prirotia.holyrics.util.function;

public interface BiFunction<T, U, R> {

    R apply(T t, U u);
}
