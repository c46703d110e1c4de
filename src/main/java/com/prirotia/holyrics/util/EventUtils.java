/*
 * Builds the HTML summary shown for an event: its description, song and media lists with optional
 * music: links, playlist-creation links for services that support them, the schedule's people and
 * the notes, with newlines turned into <br> at the end. Each private fill method appends one
 * section to a shared StringBuilder. generateHTMLInfo compares the builder's length before and
 * after those calls to decide on placeholder text and spacing. The class also formats event dates
 * in two styles, finds the next upcoming schedule or event in a list, and builds a title block for
 * a song.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MemberController;
import com.prirotia.holyrics.control.MemberRoleController;
import com.prirotia.holyrics.control.ScheduleController;
import com.prirotia.holyrics.hitem.item.HItemMusic;
import com.prirotia.holyrics.hitem.item.IHItem;
import com.prirotia.holyrics.hitem.uri.URISongSaveData;
import com.prirotia.holyrics.hitem.uri.URIType;
import com.prirotia.holyrics.model.Event;
import com.prirotia.holyrics.model.Member;
import com.prirotia.holyrics.model.MemberRole;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Schedule;
import com.prirotia.holyrics.model.ScheduleSettings;
import com.prirotia.holyrics.modelinterface.InterfaceUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EventUtils {

    /**
     * Selects the layout used by getDateString.
     */
    public enum EnumEventDateFormat {
        DAY_OF_MONTH__DAY_OF_WEEK__TIME, DATE_TIME
    }
       
    /**
     *
     * @param context Context
     * @param event Event
     * @param addLink if true, songs are rendered as links
     * @return HTML String
     */
    public static String generateHTMLInfo(Context context, Event event, boolean addLink) {
        StringBuilder sb = new StringBuilder();
        sb.append(event.desc);
        // The blank separator is only added after a non-empty description.
        if (!sb.toString().isEmpty()) {
            sb.append("\n\n");
        }
        Schedule schedule = ScheduleController.get(event);
        // The length snapshot detects whether either the song or the media section wrote anything.
        // If neither did, a no-music heading is shown instead.
        int oldSize = sb.length();
        fillMusics(context, schedule.getMusics(), sb, addLink);        
        fillMedias(context, schedule.getMedias(), sb, addLink);
        if (sb.length() == oldSize) {
            sb.append(InterfaceUtils.formatChildTitleHTML(context, R.string.msg_no_music));
            sb.append('\n');
        }
        // Same length check for the schedule: the extra newline is added only if fillSchedule
        // produced output.
        oldSize = sb.length();
        fillSchedule(context, schedule, sb);
        if (sb.length() != oldSize) {
            sb.append("\n");
        }
        fillNotes(context, schedule.getNotes(), sb);
        // Sections use \n line breaks, including the %n in item formats, which is \n on Android,
        // and all of them become <br> here.
        return sb.toString().replace("\n", "<br>");
    }
    
    private static void fillMusics(Context context, List<Music> musics, StringBuilder value, boolean addLink) {
        if (!musics.isEmpty()) {
            // The format arguments are positional: %1$s is the escaped title, %2$s the escaped
            // artist and %3$s the song id. With links on, the title and the artist both point to
            // the same music:<id>.
            final String itemFormat = addLink ? "<p>&nbsp;&nbsp;&nbsp;<a href=\"music:%3$s\">%1$s</a>%n&nbsp;&nbsp;&nbsp;<a href=\"music:%3$s\">(%2$s)</a></p>" : "<p>&nbsp;&nbsp;&nbsp;%1$s%n&nbsp;&nbsp;&nbsp;(%2$s)</p>";
            value.append(InterfaceUtils.formatChildTitleHTML(context, R.string.word_musics));
            for (Music music : musics) {
                value.append(String.format(itemFormat, StringUtils.escapeHTML(music.getTitle()), StringUtils.escapeHTML(music.getArtist()), music.getId()));
            }
            
            // Playlist links are only built for two or more songs; a single-song schedule gets
            // none.
            if (musics.size() > 1) {
                value.append("<b>" + context.getString(R.string.word_playlist) + "</b>\n");
                JsonArray songArray = new JsonArray();
                for (int i = 0; i < musics.size(); i++) {
                    songArray.add(musics.get(i).getId());
                }
                
                for (URIType uriType : URIType.values()) {
                    // Only URI types whose model supports both songs and playlist creation get
                    // links. Each gets two, without and with backing track, followed by a blank
                    // line.
                    if (uriType.model.isAvailableToSong() && uriType.model.isAvailableCreatePlaylist()) {
                        
                        for (boolean backingTrack : new boolean[]{false, true}) {
                            JsonObject jsonData = new JsonObject();
                            jsonData.addProperty("type", uriType.name());
                            jsonData.addProperty("backing_track", backingTrack);
                            jsonData.add("songs", songArray);
                            
                            // The payload is the JSON object with type, backing_track and songs,
                            // where songs holds the ids in schedule order, encoded as UTF-8 and
                            // then base64.
                            String serializedData = Utils.bytesToBase64(jsonData.toString().getBytes(StandardCharsets.UTF_8));
                            // URLEncoder.encode with a charset name declares
                            // UnsupportedEncodingException. If it is thrown, this catch skips only
                            // that one link.
                            try {
                                String typeName = uriType.model.getName() + " (" + URISongSaveData.getVoiceOrInstrumentalLabel(backingTrack) + ")";
                                // Base64 text can contain +, / and =, so it is URL-encoded before
                                // going into the streaming_create_playlist: href. Spaces in the
                                // label become no-break spaces so one label does not wrap across
                                // lines.
                                String url = "<a href=\"streaming_create_playlist:" + URLEncoder.encode(serializedData, "utf-8") + "\">" + typeName.replace(' ', '\u00A0') + "</a> &nbsp; &nbsp; ";
                                value.append(url);
                            } catch (Exception ex) {
                            }
                        }
                        value.append("\n \n");
                    }
                }
                value.append("\n");
            }
            
            value.append("\n");
        }
    }
    
    private static void fillMedias(Context context, List<IHItem> medias, StringBuilder value, boolean addLink) {
        if (!medias.isEmpty()) {
            final String itemFormat = addLink ? "<p>&nbsp;&nbsp;&nbsp;<a href=\"music:%3$s\">%1$s&nbsp;(%2$s)</a></p>" : "<p>&nbsp;&nbsp;&nbsp;%1$s&nbsp;(%2$s)</p>";
            value.append(InterfaceUtils.formatChildTitleHTML(context, R.string.word_medias));
            for (IHItem media : medias) {
                // Song media use the song format with a music: link, and an HItemMusic with no
                // song is skipped. Other media render through toStringHTML(false).
                if (media instanceof HItemMusic) {
                    Music music = ((HItemMusic) media).getMusic();
                    if (music == null) {
                        continue;
                    }
                    value.append(String.format(itemFormat, StringUtils.escapeHTML(music.getTitle()), StringUtils.escapeHTML(music.getArtist()), music.getId()));
                } else {
                    value.append(String.format("<p>&nbsp;&nbsp;&nbsp;%1$s</p>", media.toStringHTML(false)));
                }
            }
            value.append("\n");
        }
    }   
    
    private static void fillSchedule(Context context, Schedule schedule, StringBuilder value) {
        // The responsible member, if any, opens the section under the schedule heading. Later
        // branches add that heading only if it is still missing.
        Member responsible = schedule.getResponsibleAsMember();
        boolean createdTitle = false;
        if (responsible != null) {
            createdTitle = true;
            value.append(InterfaceUtils.formatChildTitleHTML(context, R.string.word_schedule));
            value.append(context.getString(R.string.word_responsible));
            value.append(": ");
            value.append(StringUtils.escapeHTML(responsible.name));
            value.append('\n');
        }
        switch (ScheduleSettings.getInstance(context).getViewMode()) {
            case ROLE:
                // Role view lists each entry of role id to member id as Role: Member. Entries
                // whose role or member no longer resolves are skipped.
                for (Map.Entry<Long, Long> record : schedule.getRole().entrySet()) {
                    MemberRole memberRole = MemberRoleController.get(record.getKey());
                    Member member = MemberController.get(record.getValue());
                    if (memberRole != null && member != null) {
                        if (!createdTitle) {
                            value.append(InterfaceUtils.formatChildTitleHTML(context, R.string.word_schedule));
                            createdTitle = true;
                        }
                        value.append(StringUtils.escapeHTML(memberRole.getName()));
                        value.append(": ");
                        value.append(StringUtils.escapeHTML(member.name));
                        value.append('\n');
                    }
                }               
                break;                
                
            default:           
                // Other view modes list the members from getMembers(true), skipping the
                // responsible one printed above, matched with equals.
                List<Member> members = schedule.getMembers(true);
                if (!members.isEmpty()) {
                    if (!createdTitle) {
                        value.append(InterfaceUtils.formatChildTitleHTML(context, R.string.word_schedule));
                    }
                    for (Member member : members) {
                        if (member.equals(responsible)) {
                            continue;
                        }
                        value.append(StringUtils.escapeHTML(member.name));
                        value.append('\n');
                    }
                }               
        }
        
    }
    
    private static void fillNotes(Context context, String notes, StringBuilder value) {
        // An empty notes string adds nothing, not even the heading.
        if (!notes.isEmpty()) {
            value.append(InterfaceUtils.formatChildTitleHTML(context, R.string.word_notes));
            value.append(notes);
            value.append("\n");
        }
    }

    /**
     *
     * @param dateFormat Date format
     * @param event Event
     * @return Formatted date as String
     */
    public static String getDateString(EnumEventDateFormat dateFormat, Event event) {
        switch (dateFormat) {
            case DAY_OF_MONTH__DAY_OF_WEEK__TIME:
                // Locale.US only fixes the zero-padded day digits, while the weekday name and the
                // short time use the device default. Day 5 on a Sunday in an English locale reads
                // 05 - (Sunday) followed by the time.
                return String.format(Locale.US, "%02d - (%s) %s",
                        event.getDate().get(Calendar.DAY_OF_MONTH),
                        event.getDate().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()),
                        SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(event.getDate().getTime())
                );
            case DATE_TIME:
                // Short date and short time in the default locale, joined by a dash.
                return String.format("%s - %s",
                        SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(event.getDate().getTime()),
                        SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(event.getDate().getTime())
                );
            default:
                return "";
        }
    }
    
    /**
     *
     * @param now current date
     * @param schedules Schedules
     * @return the index of the first schedule after now, or the last index if
     * there is none
     */
    public static int getNextScheduleIndex(Calendar now, List<Schedule> schedules) {
        // Returns the first schedule strictly after now in list order, which is the nearest
        // upcoming one when the list is sorted by date; one starting exactly at now is not chosen.
        // If none is later, the last index is returned, and an empty list gives -1.
        for (int i = 0; i < schedules.size(); i++) {
            Schedule schedule = schedules.get(i);
            if (schedule.getDate().after(now)) {
                return i;
            }
        }
        return schedules.size() - 1;
    }
    
    /**
     *
     * @param now current date
     * @param events Events
     * @return the index of the first event after now, or the last index if
     * there is none
     */
    public static int getNextEventIndex(Calendar now, List<Event> events) {
        // Same rule as getNextScheduleIndex: with events an hour ago, in one hour and tomorrow,
        // index 1 is returned, and with all events in the past, the last index.
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            if (event.getDate().after(now)) {
                return i;
            }
        }
        return events.size() - 1;
    }

    /**
     *
     * @param context Context
     * @param music Music
     * @param extra if true, the extra data of the music is appended
     * @return title, artist and optional extra data
     */
    public static CharSequence generateHTMLTitleInfo(Context context, Music music, boolean extra) {
        String artist = music.getArtist();
        String title = music.getTitle();
        // The artist line is added only when the artist is non-empty, so a song without an artist
        // yields just its title.
        if (!music.getArtist().isEmpty()) {
            title = title + "\n" + artist;
        }
        if (!extra) {
            return title;
        }
        // FormatUtils.fillExtra supplies the extra text. An empty result returns the title alone,
        // without trailing newlines.
        CharSequence extraData = FormatUtils.fillExtra(music, context, true, true);
        if (extraData.length() == 0) {
            return title;
        }
        // TextUtils.concat keeps the styling spans of any Spanned part, and the CharSequence
        // return type carries them to the caller.
        return TextUtils.concat(title, "\n", extraData, "\n\n");
    }

}
