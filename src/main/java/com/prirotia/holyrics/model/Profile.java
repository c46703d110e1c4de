/*
 * Stores a named profile as an ordered list of music ids, with a transient hash set built lazily
 * from that list for membership tests and filtering. Because transient fields come back null after
 * deserialization, every reader of the set calls loadMusicHashSet first. Equality and hashing use
 * only the name, so two profiles with different music lists but the same name are equal.
 */
package com.prirotia.holyrics.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class Profile implements Serializable {

    private static final long serialVersionUID = 12491L;

    private final List<Long> musics;
    private String name;
    private long version = 1;

    /**
     * Null until first use and after deserialization; loadMusicHashSet fills it from musics.
     */
    private transient HashSet<Long> musicsHashSet;

    public Profile(String name) {
        this.musics = new ArrayList<>();
        this.name = name;
    }

    /**
     *
     * @return Nome do perfil
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param name Nome do perfil
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * @return Cópia da lista com o id's das músicas
     */
    public List<Long> getMusicsId() {
        return new ArrayList<>(musics);
    }

    public HashSet<Long> getMusicsIdHashSet() {
        loadMusicHashSet();
        return new HashSet<>(musicsHashSet);
    }

    private void loadMusicHashSet() {
        if (musicsHashSet == null) {
            musicsHashSet = new HashSet<>();
            this.musicsHashSet.addAll(musics);
        }
    }

    public boolean contains(Music music) {
        return music != null && contains(music.getId());
    }

    public boolean contains(long idMusic) {
        loadMusicHashSet();
        return musicsHashSet.contains(idMusic);
    }
    
    public int getSize() {
        return musics.size();
    }

    public List<Music> filterMusics(List<Music> list) {
        loadMusicHashSet();
        // Capacity is twice the profile's id count. Any exception while filtering is swallowed,
        // and the matches gathered so far are returned; a null list therefore gives an empty
        // result.
        List<Music> value = new ArrayList<>(musicsHashSet.size() * 2);
        try {
            list.stream().filter((m) -> (musicsHashSet.contains(m.getId()))).forEachOrdered((m) -> {
                value.add(m);
            });
        } catch (Exception e) {
        }
        return value;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the name is compared. Two profiles named the same are equal even if their music ids
        // differ, which matches hashCode.
        return obj instanceof Profile ? ((Profile) obj).name.equals(name) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.name) + 679;
    }

    public static Comparator<Profile> sort() {
        return new Comparator<Profile>() {
            @Override
            public int compare(Profile t, Profile t1) {
                // Orders bigger profiles first. For sizes 3 and 5, comparing the 3-id profile with
                // the 5-id one returns 5 - 3 = 2, so the 5-id profile comes first. A null first
                // argument returns Integer.MIN_VALUE and a null second one returns
                // Integer.MAX_VALUE.
                return t == null ? Integer.MIN_VALUE : t1 == null ? Integer.MAX_VALUE : t1.getMusicsId().size() - t.getMusicsId().size();
            }
        };
    }
    
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // Resets version to 1 after every read, whatever value was stored.
        version = 1L;
    }

}
