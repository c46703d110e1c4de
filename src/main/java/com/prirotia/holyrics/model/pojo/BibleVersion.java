/*
 * Describes a Bible version parsed from strings of the form "[version]label", tagged as either a
 * default or a shortcut entry; the tag decides what toString shows. Instances are built only
 * through the two factories, and the display string is computed once in the constructor. Equality
 * compares the type, the version ignoring case, and the label.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.util.BibleUtils;
import com.prirotia.holyrics.util.StringUtils;
import java.util.Objects;

public class BibleVersion {

    public final String version;
    public final String label;
    public final String type;
    /**
     * Precomputed display text returned by toString.
     */
    public final String toString;
    public static final String TYPE_DEFAULT = "default";
    public static final String TYPE_SHORTCUT = "shortcut";

    private BibleVersion(String version, String label, String type) {
        this.version = version;
        this.label = label;
        this.type = type;
        this.toString = createToString();
    }

    private static BibleVersion create(String version, String type) {
        return new BibleVersion(extractVersion(version), extractLabel(version), type);
    }

    public static BibleVersion createDefault(String version) {
        return create(version, TYPE_DEFAULT);
    }

    public static BibleVersion createShortcut(String version) {
        return create(version, TYPE_SHORTCUT);
    }

    public boolean isTypeShortcut() {
        return TYPE_SHORTCUT.equals(type);
    }

    public boolean isTypeDefault() {
        return TYPE_DEFAULT.equals(type);
    }

    /**
     * Returns the text between the first '[' and the first ']', so "[abc]Label" gives "abc".
     * Without '[' the start index is 0. A null value, a missing ']' or a ']' before '[' throws,
     * and the fixed fallback is returned instead.
     */
    public static String extractVersion(String value) {
        try {
            return value.substring(value.indexOf('[') + 1, value.indexOf(']'));
        } catch (Exception ex) {
            return "pt_acf";
        }
    }

    /**
     * Returns everything after the first ']', so "[abc]Label" gives "Label". Without ']' the index
     * becomes 0 and the whole string is returned, so the fallback applies only when substring
     * throws, as it does on null.
     */
    public static String extractLabel(String value) {
        try {
            return value.substring(value.indexOf(']') + 1);
        } catch (Exception ex) {
            return "Almeida Corrigida Fiel";
        }
    }

    /**
     * Shortcuts show their label; default and any other type show the version through BibleUtils.
     * Any exception yields an empty string.
     */
    private String createToString() {
        try {
            switch (type) {
                case TYPE_DEFAULT:
                    return BibleUtils.getVersionUpperCaseWithoutLang(version);
                case TYPE_SHORTCUT:
                    return label;
                default:
                    return BibleUtils.getVersionUpperCaseWithoutLang(version);
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * If a field of either object is null, the exception is swallowed and the comparison falls
     * back to identity.
     */
    @Override
    public boolean equals(Object object) {
        try {
            if (object instanceof BibleVersion) {
                BibleVersion version2 = (BibleVersion) object;
                return version2.type.equals(type)
                        && version2.version.equalsIgnoreCase(version)
                        && version2.label.equals(label);
            }
        } catch (Exception ex) {
        }
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        // Version is hashed ignoring case, matching equals.
        return Objects.hash(type, StringUtils.hashIgnoreCase(version), label);
    }

    @Override
    public String toString() {
        return toString;
    }

}
