/*
 * Like Function, but apply may throw any checked Exception, which then reaches the caller.
 */
package com.prirotia.holyrics.util.function;

public interface FunctionEx<T, R> {

    R apply(T t) throws Exception; // NOSONAR
}
