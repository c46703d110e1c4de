package com.prirotia.holyrics.model.pojo;

/**
 * A value that writes its own text into a StringBuilderHash.
 */
public interface IStrHash {

    void fillStrHash(StringBuilderHash sb);
}
