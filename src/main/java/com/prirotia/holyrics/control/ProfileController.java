/*
 * Holds the stored Profile list in a static list and looks profiles up by exact or
 * case-insensitive name.
 */
package com.prirotia.holyrics.control;

import android.content.Context;

import com.prirotia.holyrics.model.Profile;
import com.prirotia.holyrics.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProfileController implements Serializable {

    private static final long serialVersionUID = 12491L;
    private static final List<Profile> PROFILES = new ArrayList<>();

    public static void load(Context context) {
        PROFILES.clear();
        PROFILES.addAll(ControlFactory.load(context, Utils.EnumKeyList.PROFILE_FILE.key, Profile.class));
    }

    /**
     * Returns a copy, so callers cannot change PROFILES through it.
     */
    public static List<Profile> getAll() {
        return new ArrayList<>(PROFILES);
    }

    /**
     * Uses Objects.equals, so a null name matches a profile whose name is null; returns the first
     * match or null.
     */
    public static Profile get(String name) {
        for (Profile profile : PROFILES) {
            if (Objects.equals(name, profile.getName())) {
                return profile;
            }
        }
        return null;
    }

    public static boolean isEmpty() {
        return PROFILES.isEmpty();
    }

    /**
     * A null name throws inside the loop; the exception is caught and the method returns null.
     */
    public static Profile getCaseInsensitive(String name) {
        try {
            for (Profile profile : PROFILES) {
                if (name.equalsIgnoreCase(profile.getName())) {
                    return profile;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }
}
