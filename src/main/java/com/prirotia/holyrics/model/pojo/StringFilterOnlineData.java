/*
 * Holds two keyed lookup tables: string-to-string maps under spellCheck, and lists of alias groups
 * under aliases. It also exposes a shared IMPL handle built with its own class. Getters return
 * null for an unknown key or a null field, and putters recreate a null field before writing and
 * return this for chaining.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.model.OnlineDataDefault;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StringFilterOnlineData {

    public static final OnlineDataDefault<StringFilterOnlineData> IMPL = new OnlineDataDefault<>("StringFilterOnlineData#data", StringFilterOnlineData.class, true);

    private Map<String, Map<String, String>> spellCheck = new HashMap<>();
    private Map<String, List<Set<String>>> aliases = new HashMap<>();

    public Map<String, String> getSpellCheck(String key) {
        return spellCheck != null ? spellCheck.get(key) : null;
    }

    public StringFilterOnlineData putSpellCheck(String key, Map<String, String> value) {
        if (spellCheck == null) {
            spellCheck = new HashMap<>();
        }
        // Replaces any map already stored under this key.
        spellCheck.put(key, value);
        return this;
    }

    public List<Set<String>> getAliases(String key) {
        return aliases != null ? aliases.get(key) : null;
    }

    public StringFilterOnlineData putAliases(String key, String value) {
        if (aliases == null) {
            aliases = new HashMap<>();
        }
        List<Set<String>> list = aliases.get(key);
        if (list == null) {
            aliases.put(key, list = new ArrayList<>());
        }
        // Each call appends one group. For example, "a,b,a" adds the set {a, b}, so duplicates
        // collapse and order is lost; a null value throws.
        list.add(new HashSet<>(Arrays.asList(value.split(","))));
        return this;
    }

}
