/*
 * Holds mutable settings for Bible display: the known versions as name, abbreviation and object
 * lists, an index-based version number, the current version object, a displayed value and a
 * reference-only flag. The list getters hand out the live lists, so callers fill and edit them
 * directly. Several setters return this for chaining.
 */
package com.prirotia.holyrics.model;

import com.prirotia.holyrics.model.pojo.BibleVersion;

import java.util.ArrayList;
import java.util.List;

public class BibleSettings {
    private int displayed;
    private final List<String> versionsName = new ArrayList<>(8);
    private final List<String> versionsAbbrev = new ArrayList<>(8);
    private final List<BibleVersion> bibleVersions = new ArrayList<>(8);
    private int version = 1;
    /**
     * Starts from a default version, and setCurrentVersion never replaces it with null.
     */
    private BibleVersion currentVersion = BibleVersion.createDefault("[pt_acf]Almeida Corrigida Fiel");
    private boolean onlyReference;

    /**
     * Returns "" instead of throwing when the index is out of range, for example getVersion(5)
     * with three names.
     */
    public String getVersion(int i) {
        try {
            return getVersionsName().get(i);
        } catch (Exception e) {
            return "";
        }
    }

    public int getDisplayed() {
        return displayed;
    }

    public BibleSettings setDisplayed(int display) {
        this.displayed = display;
        return this;
    }

    public List<String> getVersionsName() {
        return versionsName;
    }

    public List<String> getVersionsAbbrev() {
        return versionsAbbrev;
    }

    public List<BibleVersion> getBibleVersions() {
        return bibleVersions;
    }

    public List<BibleVersion> getBibleVersionsFilterByType(String type) {
        // Works on a copy so the stored list keeps every version. After each removal i is
        // decremented so the element that slid into slot i is checked too.
        List<BibleVersion> list = new ArrayList<>(getBibleVersions());
        try {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).type.equals(type)) {
                    list.remove(i);
                    i--;
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isOnlyReference() {
        return onlyReference;
    }

    public BibleSettings setOnlyReference(boolean onlyReference) {
        this.onlyReference = onlyReference;
        return this;
    }

    public boolean isCurrentVersion(BibleVersion version) {
        // A null argument throws inside the equals call and yields false.
        try {
            return version.equals(getCurrentVersion());
        } catch (Exception e) {
            return false;
        }
    }

    public BibleVersion getCurrentVersion() {
        return currentVersion;
    }

    public BibleSettings setCurrentVersion(BibleVersion currentVersion) {
        // A null argument is ignored and the previous value is kept.
        if (currentVersion != null) {
            this.currentVersion = currentVersion;
        }
        return this;
    }
}
