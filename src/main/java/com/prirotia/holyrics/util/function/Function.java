/*
 * Maps one input to one result; its single method makes it a lambda target.
 */
package com.prirotia.holyrics.util.function;

public interface Function<T, R> {

    R apply(T t);
}
