/*
 * A serializable group member identified by a nanosecond-clock id, with a name, free-text skills,
 * an active flag and a list of group names. Group entries are stored as enum constant names and
 * turned into EnumGroups2 values through getOrDefault, which maps unknown or missing names to
 * OTHERS. The first entry decides the icon and the default group. Custom deserialization copies
 * the older EnumGroups set into that list, and all group reads go through a lazy getter because
 * the list can be null after an old stream is read.
 */
package com.prirotia.holyrics.model;

import android.text.TextUtils;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.App;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class Member implements Serializable {
    
    /**
     * A fixed UID keeps streams readable after compatible field changes; fields absent from a
     * stream are left at their type defaults.
     */
    private static final long serialVersionUID = 12491L;
    
    /**
     * Deserialization skips this initializer, so a stream without the field yields 0 and triggers
     * the migration in readObject.
     */
    private long version = 2;

    
    /**
     * Its constant names match four EnumGroups2 constants, so the name() strings that readObject
     * copies into groups2 resolve through getOrDefault.
     */
    private enum EnumGroups {
        VOICE(R.string.word_voice, R.drawable.ic_mic16),
        INSTRUMENT(R.string.word_instrument, R.drawable.ic_music16),
        ORCHESTRA(R.string.word_orchestra, R.drawable.ic_violin16),
        OTHERS(R.string.word_others, R.drawable.ic_others16);

        
        public final String name;
        public final int image;

        private EnumGroups(int name, int image) {
            // The label comes from App.getString using the resource id, with the constant's own
            // name also passed.
            this.name = App.getString(name, name());
            this.image = image;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Ordered by enum ordinal, so migration copies entries in the order VOICE, INSTRUMENT,
     * ORCHESTRA, OTHERS.
     */
    private final TreeSet<EnumGroups> groups;

    public enum EnumGroups2 {           
        VOICE(R.string.word_voice, R.drawable.ic_mic16),
        INSTRUMENT(R.string.word_instrument, R.drawable.ic_music16),
        ORCHESTRA(R.string.word_orchestra, R.drawable.ic_violin16),
        SOUND(R.string.word_sound, R.drawable.ic_equalizer16),
        PROJECTION(R.string.word_projection, R.drawable.ic_fullscreen16),
        MULTIMEDIA(R.string.word_multimedia, R.drawable.ic_slideshow16),
        STREAMING(R.string.word_streaming, R.drawable.ic_movie16),
        PHOTOGRAPHY(R.string.word_photography, R.drawable.ic_image16),
        CHOREOGRAPHY(R.string.word_choreography, R.drawable.ic_profile16),
        OTHERS(R.string.word_others, R.drawable.ic_others16);

        /**
         * values() returns a new array on each call; caching it spares getOrDefault that copy.
         */
        public static final EnumGroups2[] VALUES = values();
        
        public final String name;
        public final int image;

        private EnumGroups2(int name, int image) {
            this.name = App.getString(name, name());
            this.image = image;
        }

        /**
         * Only the four shared constants map to legacy ones; SOUND through CHOREOGRAPHY give
         * defaultValue, so getRelative() returns null for them.
         */
        private EnumGroups getRelative(EnumGroups defaultValue) {
            switch (this) {
                case VOICE:
                    return EnumGroups.VOICE;
                case INSTRUMENT:
                    return EnumGroups.INSTRUMENT;
                case ORCHESTRA:
                    return EnumGroups.ORCHESTRA;
                case OTHERS:
                    return EnumGroups.OTHERS;
                default:
                    return defaultValue;
            }
        }
        
        private EnumGroups getRelative() {
            return getRelative(null);
        }
        
        @Override
        public String toString() {
            return name;
        }

        /**
         * Compares with the constant name, not the localized label: "SOUND" gives SOUND, but a
         * translated label or null gives OTHERS.
         */
        public static EnumGroups2 getOrDefault(String string) {
            for (EnumGroups2 enumGroup : VALUES){
                if (enumGroup.name().equals(string)) {
                    return enumGroup;
                }
            }
            return EnumGroups2.OTHERS;               
        }        
    }
    
    /**
     * Holds EnumGroups2 constant names; it is null after reading a stream that lacks the field,
     * which is why it is not final.
     */
    private List<String> groups2;
            
    public final String name;
    public String skills;
    public final long id;
    private boolean active;
        
    public Member() {        
        // Identity rests on this value, since equals and hashCode use only id, so two members with
        // the same name stay distinct.
        id = System.nanoTime();
        name = "";
        groups = new TreeSet<>();
        skills = "";
        groups2 = new ArrayList<>();
        active = true;
    }

    @Override
    public String toString() {
        // An empty name becomes a single space, so toString never returns an empty string.
        return name.isEmpty() ? " " : name;
    }

    public boolean isActive() {
        return active;
    }
    
    public int getIcon() {
        try {
            // An empty list throws IndexOutOfBoundsException, caught below, so a member with no
            // groups shows the OTHERS icon.
            return EnumGroups2.getOrDefault(getGroups2_private().get(0)).image;
        } catch (Exception ex) {
            return EnumGroups2.OTHERS.image;
        }
    }
    
    /**
     * Synchronized so that concurrent first calls see a single lazily created list.
     */
    private synchronized List<String> getGroups2_private() {
        List<String> groups2 = this.groups2;
        if (groups2 == null) {
            this.groups2 = groups2 = new ArrayList<>();
        }
        return groups2;
    }
    
    public List<String> getGroups2() {
        // Returns a copy, so callers cannot change the member's groups through it.
        return new ArrayList<>(getGroups2_private());
    }
    
    public String groupsToString() {
        try {
            final List<String> tmp = new ArrayList<>(getGroups2_private().size());
            for (String s : getGroups2_private()) {
                // String.valueOf uses the localized label from toString; for example, ["VOICE",
                // "X"] joins to the voice label and the others label, separated by ", ".
                tmp.add(String.valueOf(EnumGroups2.getOrDefault(s)));
            }
            return TextUtils.join(", ", tmp);
        } catch (Exception ex) {
            return "";
        }
    }
    
    public EnumGroups2 getDefaultGroup() {
        try {
            return EnumGroups2.getOrDefault(getGroups2_private().get(0));
        } catch (Exception ex) {
            return EnumGroups2.OTHERS;
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Member) {
            return ((Member) obj).id == id;
        }
        // obj is not a Member here, so Object identity makes the result false.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the 64-bit id into an int by XORing its two halves; for example, id 5 gives 53*7+5
        // = 376.
        hash = 53 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }
    
    // migrates the legacy groups set into groups2 for older serialized versions
    private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Migration runs only when groups2 is empty, so an existing list is never merged with the
        // legacy set.
        stream.defaultReadObject();
        if (version <= 1) {
            if (groups != null) {
                if (getGroups2_private().isEmpty()) {
                    for (EnumGroups tmp : groups) {
                        getGroups2_private().add(tmp.name());
                    }
                }
            }
            version = 2;
        }
        if (version > 2) {
            version = 2;
        }
        // Whatever version was read, it ends at 2, so the next write records 2 and the migration
        // does not run again.
        version = 2;
    }
}
