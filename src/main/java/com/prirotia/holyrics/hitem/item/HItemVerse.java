/*
 * Represents one or more Bible verses packed into a single id string of 8-character verse codes.
 * getVerses splits that string into Verse objects, and getName turns them into a description and
 * caches it. toStringHTML adds the chosen version label, and getId hashes the id with MD5 when it
 * holds several verses.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.model.Verse;
import com.prirotia.holyrics.util.BibleUtils;
import com.prirotia.holyrics.util.BibleVerseToDesc;
import com.prirotia.holyrics.util.FormatUtils;
import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A verse or list of verses
 *
 * <p>
 * ID:<br>
 * If the size is 8 characters, it is a single verse,<br>
 * else it is a list of verses, 8 characters each<br>
 * </p>
 */
public class HItemVerse extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public static final String KEY_DEFAULT_VERSION = "__default__";
    public final String id;
    public final boolean addedAsList;
    /**
     * Transient, so it can be null after deserialisation; getName therefore checks for null as
     * well as empty before rebuilding it.
     */
    private transient String name = "";
    private String versionKey;

    public HItemVerse(String id, boolean addedAsList) {
        this.id = id;
        this.addedAsList = addedAsList;
    }

    public HItemVerse(String id) {
        this(id, false);
    }

    /**
     * Cuts the id into 8-character pieces; for example, a 16-character id gives two verses. If a
     * piece cannot be cut, as with a 12-character id where substring(8, 16) throws, or if any
     * other exception occurs, the list holds only Verse(1, 1, 1, "").
     */
    public List<Verse> getVerses() {
        try {
            List<Verse> versesList = new ArrayList(id.length() / 8 * 3);
            int i = 0;
            while (i < id.length()) {
                versesList.add(new Verse(id.substring(i, i + 8), ""));
                i += 8;
            }
            return versesList;
        } catch (Exception e) {
            return new ArrayList<>(Arrays.asList(new Verse(1, 1, 1, "")));
        }
    }

    @Override
    public String getName() {
        try {
            if (name == null || name.isEmpty()) {
                List<Verse> versesList = getVerses();
                if (versesList.isEmpty()) {
                    return "";
                }
                // Only a non-empty description is kept. An empty verse list or an exception
                // returns "" and leaves the cache empty, so the description is rebuilt on the next
                // call.
                name = BibleVerseToDesc.getDesc(versesList, false, ", ");
            }
            return name;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String toStringHTML(boolean lightParent) {
        StringBuilder str = new StringBuilder();
        str.append(getName());
        // The label is skipped when no version is set or when the key equals __default__ ignoring
        // case. Otherwise the version name, without its language part, is upper-cased and shown in
        // gray.
        if (versionKey != null && !versionKey.isEmpty() && !KEY_DEFAULT_VERSION.equalsIgnoreCase(versionKey)) {
            str.append(" &nbsp;");
            str.append(FormatUtils.toGray("(" + BibleUtils.removeLanguageFromVersionName(versionKey).toUpperCase() + ")"));
        }
        return str.toString();
    }

    @Override
    public String getId() {
        try {
            // A multi-verse id is replaced by its MD5 digest; if hashing throws, the raw id is
            // used.
            return this.isList() ? Security.getMD5(id) : id;
        } catch (Exception e) {
            return id;
        }
    }

    public boolean isList() {
        try {
            // Any length other than 8 counts as a list, including an empty id. A null id throws
            // here and gives false.
            return id.length() != 8;
        } catch (Exception e) {
            return false;
        }
    }

    public HItemVerse setVersion(String versionKey) {
        // Null, blank or empty keys are stored as null, so toStringHTML shows no label for them.
        this.versionKey = StringUtils.isNullOrBlankOrEmptyFast(versionKey) ? null : versionKey;
        return this;
    }

    public String getVersion() {
        return versionKey;
    }

    @Override
    public String getWSType() {
        return "fav-verse";
    }
}
