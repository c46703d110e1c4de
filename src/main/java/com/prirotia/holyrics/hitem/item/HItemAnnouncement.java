/*
 * Favorite entry for announcements, identified by a numeric id that may be one of two flag values
 * meaning all or custom announcements. The chosen announcement ids are kept as one
 * separator-joined string. That string is parsed on demand into a cached set, which addID and
 * removeID rewrite. The entry also carries automatic-play settings that createAutomaticSettings
 * copies into a new AutomaticSettings object.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.AutomaticSettings;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Favorite Item - announcements.
 *
 */
public class HItemAnnouncement extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public final long id;

    private String ids;
    private boolean automatic;
    private boolean repeat;
    private int duration;
    /**
     * Parsed form of ids. It is transient so serialization skips it, and it is cleared whenever
     * ids is rewritten so the next getIDs call parses again.
     */
    private transient Set<Long> idsCache;
    public static final long ALL_FLAG = -7777777;
    public static final long CUSTOM_FLAG = -77777777;
    public static final String IDS_SEPARATOR = ",";
    /**
     * The singular and plural names are fetched from resources on first use and then shared by
     * every instance.
     */
    private static String NAME;
    private static String NAME_PLURAL;

    public HItemAnnouncement(long id) {
        this.id = id;
    }

    private Set<Long> getIDs() {
        Set<Long> set = idsCache;
        if (set == null) {
            set = new HashSet<>();
            // A null ids, or a piece that is not a number, ends parsing through the caught
            // exception and leaves the set with whatever numbers came before it; for example
            // "4,x,9" yields only 4.
            try {
                String[] splits = ids.split(IDS_SEPARATOR);
                for (String split : splits) {
                    set.add(Long.parseLong(split));
                }
            } catch (Exception e) {
            }
            idsCache = set;
        }
        return set;
    }

    public HItemAnnouncement addID(long id) {
        Set<Long> set = getIDs();
        set.add(id);
        // The set's members and IDS_SEPARATOR are passed to StringUtils.join2 to rebuild ids, and
        // because the source is a hash set the original order of ids is not kept.
        ids = StringUtils.join2(IDS_SEPARATOR, new ArrayList<>(set));
        // The cache is dropped even though the set already holds the change, so the next read
        // comes from the rewritten string.
        idsCache = null;
        return this;
    }

    public HItemAnnouncement removeID(long id) {
        Set<Long> set = getIDs();
        set.remove(id);
        ids = StringUtils.join2(IDS_SEPARATOR, new ArrayList<>(set));
        idsCache = null;
        return this;
    }

    public boolean containsID(long id) {
        return getIDs().contains(id);
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public HItemAnnouncement setAutomatic(boolean automatic) {
        this.automatic = automatic;
        return this;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public HItemAnnouncement setRepeat(boolean repeat) {
        this.repeat = repeat;
        return this;
    }

    public int getAutomaticDuration() {
        return duration;
    }

    public HItemAnnouncement setAutomaticDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public AutomaticSettings createAutomaticSettings() {
        return new AutomaticSettings().setAutomatic(automatic).setRepeat(repeat).setDuration(duration);
    }

    @Override
    public String getId() {
        return String.valueOf(id);
    }

    @Override
    public String getName() {
        // The all and custom flags both stand for several announcements, so they take the plural
        // word.
        return getName(isAllAnnouncement() || isCustomAnnouncement());
    }

    public static String getName(boolean plural) {
        String name;
        if (plural) {
            name = NAME_PLURAL;
        } else {
            name = NAME;
        }
        if (name == null) {
            if (plural) {
                name = App.getString(R.string.word_announcements);
                NAME_PLURAL = name;
            } else {
                name = App.getString(R.string.word_announcement);
                NAME = name;
            }
        }
        return name;
    }

    public boolean isAllAnnouncement() {
        return id == ALL_FLAG;
    }

    public boolean isCustomAnnouncement() {
        return id == CUSTOM_FLAG;
    }

    @Override
    public String getWSType() {
        return "fav-announcement";
    }

}
