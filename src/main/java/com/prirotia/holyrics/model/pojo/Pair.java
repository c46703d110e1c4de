/*
 * Holds a key and a value built through create; afterwards the key is fixed and only the value can
 * be replaced.
 */
package com.prirotia.holyrics.model.pojo;

/**
 * A mutable key/value pair. getItem1/getItem2 are other names for getKey/getVal.
 */
public class Pair<K, V> {

    private K key;
    private V val;

    private Pair(K key, V val) {
        this.key = key;
        this.val = val;
    }

    public static <K, V> Pair<K, V> create(K key, V val) {
        return new Pair<>(key, val);
    }

    public K getKey() {
        return key;
    }

    public V getVal() {
        return val;
    }

    public K getItem1() {
        return key;
    }

    public V getItem2() {
        return val;
    }

    /**
     * Returns this same pair, so calls can be chained.
     */
    public Pair<K, V> setItem2(V val) {
        this.val = val;
        return this;
    }
}
