/*
 * Immutable team role: id, name and active flag are fixed by the constructor, and getName and
 * toString shield callers from a null name.
 */
package com.prirotia.holyrics.model;

import java.io.Serializable;

/**
 * A role in the team schedule (e.g. "Vocal"), read from the PC's Java-serialized file.
 */
public class MemberRole implements Serializable {

    /**
     * Must equal the value used when the PC wrote the file, or Java deserialization rejects it.
     */
    private static final long serialVersionUID = 12491L;

    public final long id;
    private final String name;
    private final boolean active;

    public MemberRole(long id, String name, boolean active) {
        this.id = id;
        this.name = name;
        this.active = active;
    }

    @Override
    public String toString() {
        return name == null || name.isEmpty() ? " " : name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public boolean isActive() {
        return active;
    }
}
