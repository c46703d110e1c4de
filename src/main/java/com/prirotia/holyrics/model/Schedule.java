/*
 * Represents one scheduled event: its date, notes, responsible member id, music ids, staff flags
 * keyed by member id, and role assignments mapping role id to member id, plus serialized media
 * items and string params. Calendar is transient, so the date is also kept as longtime millis and
 * getDate rebuilds it lazily. Member and music ids are resolved through MemberController and
 * MusicController on each read. Media byte arrays are deserialized once into a transient buffer.
 * sync copies another schedule's editable content into this instance in place.
 */
package com.prirotia.holyrics.model;

import com.prirotia.holyrics.control.MemberController;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.hitem.item.HItemV2Fix;
import com.prirotia.holyrics.hitem.item.IHItem;
import com.prirotia.holyrics.model.pojo.IStrParams;
import com.prirotia.holyrics.util.RWObj;
import com.prirotia.holyrics.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Schedule implements Serializable, IStrParams {

    private static final long serialVersionUID = 12491L;

    private final List<Long> musics;
    private List<byte[]> medias;
    private final Map<Long, Boolean> staff;
    /**
     * May be null in deserialized data, so setupRole runs before every access to it.
     */
    private Map<Long, Long> role;
    public final String id;
    private transient Calendar date;
    private long longtime;
    private String notes;
    private Long responsible;
    private long modifiedTime;
    private String[] strParams;

    private transient List<IHItem> mediasBuff;

    public Schedule(String id, Calendar date, String notes, Long responsible, List<Long> musics) {
        this.musics = new ArrayList<>();
        this.medias = new ArrayList<>();
        this.staff = new HashMap<>();
        this.role = new HashMap<>();
        this.id = id;
        this.date = date;
        this.notes = notes;
        // date must be non-null here; longtime is the serialized copy that getDate uses to rebuild
        // it.
        this.longtime = this.date.getTimeInMillis();
        this.responsible = responsible;
        this.musics.addAll(musics);
    }

    @Override
    public String[] getStrParams() {
        return this.strParams;
    }

    @Override
    public void setStrParams(String[] strParams) {
        this.strParams = strParams;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Schedule ? ((Schedule) obj).id.equalsIgnoreCase(id) : super.equals(obj);
    }

    @Override
    public int hashCode() {
        return StringUtils.hashIgnoreCase(this.id) + 413;
    }

    public Calendar getDate() {
        if (this.date == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(this.longtime);
            this.date = cal;
        }
        // Returns a clone, so callers can't change the cached Calendar. setDate, by contrast,
        // keeps the instance it is passed.
        return (Calendar) date.clone();
    }

    public void setDate(Calendar date) {
        this.date = date;
        this.longtime = date.getTimeInMillis();
    }

    public Long getResponsible() {
        return responsible;
    }
    
    public Member getResponsibleAsMember() {
        return responsible == null ? null : MemberController.get(responsible);
    }

    public boolean isResponsible(Long id) {
        boolean ret = false;
        try {
            // A null id throws and is caught, giving false. A non-null id against a null
            // responsible also gives false.
            ret = id.equals(responsible);
        } catch (Exception ex) {
        }
        return ret;
    }

    public boolean isScheduled(Long id) {
        boolean ret = false;
        try {
            // staff.get returns null for unknown ids, and unboxing that null throws. So members
            // missing from staff report false, the same as members mapped to false.
            if (staff.get(id)) {
                ret = true;
            }
        } catch (Exception ex) {
        }
        return ret;
    }
    
    public boolean isScheduled(Member member) {
        try {
            return isScheduled(member.id);
        } catch (Exception e) {
            return false;
        }
    }

    public String getNotes() {
        return notes;
    }

    public List<Member> getMembers(boolean selected) {
        List<Member> members = new ArrayList<>();
        // With selected true, returns members whose staff flag is true. With false, returns every
        // other member from MemberController.getAll(false), including members absent from staff.
        MemberController.getAll(false).stream().filter((m) -> (selected == isScheduled(m))).forEachOrdered((m) -> {
            members.add(m);
        });
        return members;
    }

    public List<Music> getMusics() {
        List<Music> ms = new ArrayList<>();
        // Keeps the stored order and skips ids that MusicController no longer resolves.
        musics.stream().map((id) -> MusicController.get(id)).filter((mus) -> (mus != null)).forEachOrdered((mus) -> {
            ms.add(mus);
        });
        return ms;
    }

    /**
     * Synchronized so that concurrent first calls build the buffer only once.
     */
    private synchronized List<IHItem> getMediasBuff() {
        if (mediasBuff == null) {
            mediasBuff = new ArrayList<>();
            if (medias != null) {
                medias.forEach((b) -> {
                    IHItem hitem = null;
                    try {
                        // A failed or null read adds an HItemV2Fix placeholder instead. The buffer
                        // therefore holds one entry per stored byte array, and its indexes line up
                        // with medias.
                        hitem = RWObj.read(b, IHItem.class);
                    } catch (Throwable ex) {
                    }
                    if (hitem == null) {
                        hitem = new HItemV2Fix();
                    }
                    mediasBuff.add(hitem);
                });
            }
        }
        return mediasBuff;
    }

    public List<IHItem> getMedias() {
        return new ArrayList<>(getMediasBuff());
    }

    public boolean contains(Music music) {
        return musics.contains(music.getId());
    }

    public HashMap<Long, Long> getRole() {
        setupRole();
        return new HashMap<>(this.role);
    }
    
    public Member getMemberRole(MemberRole mRole) {
        if(mRole == null) {
            return null;
        }
        setupRole();
        // Keys are MemberRole ids and values are member ids.
        Long val = this.role.get(mRole.id);
        return val == null ? null : MemberController.get(val);
    }
    
    private synchronized void setupRole() {
        if (this.role == null) {
            this.role = new HashMap<>();
        }
    }

    public boolean isScheduledAnyRole(Long id) {
        setupRole();
        try {
            // Searches the values, so it is true when the member holds any role.
            return this.role.containsValue(id);
        } catch (Exception ex) {
        }
        return false;
    }
    
    public boolean isScheduledAnyRole(Member member) {
        try {
            return isScheduledAnyRole(member.id);
        } catch (Exception e) {
            return false;
        }
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public Schedule setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
        return this;
    }

    public void sync(Schedule sch) {
        try {
            // Copies musics, notes, responsible, staff, roles and strParams, and leaves id, date,
            // medias and modifiedTime untouched. Each field is replaced as it is reached, so an
            // exception part way leaves a partial copy.
            this.musics.clear();
            this.musics.addAll(sch.musics);
            this.notes = sch.notes;
            this.responsible = sch.responsible;
            this.staff.clear();
            this.staff.putAll(sch.staff);
            setupRole();
            this.role.clear();
            this.role.putAll(sch.getRole());
            this.strParams = sch.getStrParamsCopy();
        } catch (Exception e) {
        }
    }

}
