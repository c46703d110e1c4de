/*
 * Describes a named slide label with an optional background id, keyboard shortcut, alias set,
 * short name and midi value. Equality, hashing and ordering go by name alone, so aliases widen
 * lookups through isNameOrAlias without affecting equality. The short name is generated lazily
 * from the name, and when set explicitly it is cut to SHORT_NAME_MAX_LENGTH. clone returns a
 * renamed copy without shortcut, midi or short name. Two shared SlideLabelSafeNull instances serve
 * as placeholders whose name can't change.
 */
package com.prirotia.holyrics.model;

import com.prirotia.holyrics.util.RWObj;
import com.prirotia.holyrics.util.SlideLabelUtils;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class SlideLabel implements Serializable, Comparable<SlideLabel> {

    private static final long serialVersionUID = 1L;
    public static final int SHORT_NAME_MAX_LENGTH = 3;
    /**
     * Two distinct placeholder instances with the same empty name, so equals treats them as equal
     * to each other.
     */
    public static final SlideLabel DEFAULT_INDEX = new SlideLabelSafeNull();
    public static final SlideLabel DEFAULT = new SlideLabelSafeNull();

    private long version = 1;
    private String name;
    private Long background;
    private int shortcut;
    private Set<String> aliases; //Nome alternativo
    private String shortName;
    
    private String midi;

    private transient String transientID;

    public SlideLabel(String name) {
        // When StrUtils.accept rejects the name, an id from Utils.generateMillisecondId is used as
        // the name instead.
        this.name = !StrUtils.accept(name) ? String.valueOf(Utils.generateMillisecondId()) : name;
        background = null;
        // -1 means no shortcut; removeShortcut restores this value.
        shortcut = -1;
        aliases = new HashSet<>();
        shortName = null;
    }

    /**
     *
     * @return Nome
     */
    public String getName() {
        return name;
    }

    public SlideLabel setName(String name) {
        // A null name is ignored and the current name is kept.
        if (name != null) {
            this.name = name;
        }
        return this;
    }

    public Long getBackground() {
        return background;
    }

    public SlideLabel setBackground(Long background) {
        this.background = background;
        return this;
    }

    public int getShortcut() {
        return shortcut;
    }

    public SlideLabel setShortcut(int shortcut) {
        this.shortcut = shortcut;
        return this;
    }

    public boolean isBackgroundEnabled() {
        return background != null;
    }

    public SlideLabel removeBackground() {
        this.background = null;
        return this;
    }

    public SlideLabel removeShortcut() {
        this.shortcut = -1;
        return this;
    }

    public boolean containsAlias() {
        return aliases != null && !aliases.isEmpty();
    }

    public Set<String> getAliases() {
        // aliases can be null, as the null checks here and in addAlias and removeAlias allow. In
        // that case readers get an empty set, and addAlias creates the set.
        return aliases == null ? new HashSet<>(0) : new HashSet<>(aliases);
    }

    public SlideLabel addAlias(String alias) {
        if (aliases == null) {
            aliases = new HashSet<>();
        }
        aliases.add(alias);
        return this;
    }

    public SlideLabel removeAlias(String alias) {
        if (aliases != null) {
            aliases.remove(alias);
        }
        return this;
    }

    public boolean isNameOrAlias(String str) {
        // True when str equals the name or is in aliases. A null str matches only a null name or a
        // null alias.
        if (!Objects.equals(str, this.name) && !(aliases != null && aliases.contains(str))) {
            return false;
        }
        return true;
    }

    public String getShortName() {
        // Generated once from the name at that moment and cached; a later setName does not refresh
        // it.
        if (shortName == null) {
            this.shortName = SlideLabelUtils.generateShortName(this.name);
        }
        return shortName;
    }

    public SlideLabel setShortName(String shortName) {
        // A null value becomes non-null through StrUtils.notNull, then is limited by
        // StrUtils.maxLength to SHORT_NAME_MAX_LENGTH (3).
        this.shortName = StrUtils.maxLength(StrUtils.notNull(shortName), SlideLabel.SHORT_NAME_MAX_LENGTH, false, false);
        return this;
    }

    public SlideLabel clone(String newName) {
        SlideLabel label = RWObj.clone(this);
        // If RWObj.clone returns null, a fresh label carrying only the new name is returned, so
        // background and aliases are not kept.
        if (label == null) {
            return new SlideLabel(newName);
        }
        label.setName(newName).removeShortcut();
        label.midi = null;
        label.shortName = null;
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SlideLabel ? Objects.equals(((SlideLabel) obj).name, this.name) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.name) + 305;
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // Caps a stored version above 1 back down to 1.
        if (this.version > 1) {
            this.version = 1;
        }
    }

    @Override
    public int compareTo(SlideLabel label) {
        // Compares names case-insensitively, treating null names as empty through notNull. A null
        // argument returns 1.
        return label != null ? StrUtils.notNull(name).compareToIgnoreCase(StrUtils.notNull(label.getName())) : 1;
    }

    public String getTransientID() {
        if (transientID == null) {
            // A random UUID made on first call and kept for this instance. The field is transient,
            // so a deserialized copy gets a new one.
            transientID = UUID.randomUUID().toString();
        }
        return transientID;
    }
    
    @Override
    public String toString() {
        return name;
    }
}
