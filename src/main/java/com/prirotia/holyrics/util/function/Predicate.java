/*
 * Yes-or-no test on one value; the popups here pass it to grid choosers together with the items.
 */
package com.prirotia.holyrics.util.function;

public interface Predicate<T> {

    boolean test(T t);
}
