/*
 * Predicate that compares two values under a case flag.
 */
package com.prirotia.pojo;

@FunctionalInterface
interface IRule {

    public boolean test(Object value1, Object value2, boolean ignoreCase);

}
