/*
 * Yes-or-no test over two inputs; its single method makes it a lambda target.
 */
package com.prirotia.holyrics.util.function;

public interface BiPredicate<T, U> {

    boolean test(T t, U u);
}
