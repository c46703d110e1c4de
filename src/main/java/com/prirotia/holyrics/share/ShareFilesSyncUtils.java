/*
 * Applies a parsed sync response to local data, lyrics first and then schedules. Unknown lyrics
 * are added, and known ones are overwritten only when the web copy is strictly newer. Schedules
 * are only updated, never added: each web schedule whose id matches a local one is synced into
 * that object. The schedule list is then saved once if anything matched.
 */
package com.prirotia.holyrics.share;

import android.content.Context;

import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.control.ScheduleController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Schedule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareFilesSyncUtils {

    public static void update(Context context, ShareFilesSync filesSync) {
        if(filesSync == null) {
            return;
        }
        updateLyrics(context, filesSync);
        updateSchedule(context, filesSync);
    }

    private static void updateLyrics(Context context, ShareFilesSync filesSync) {
        List<Music> musics = filesSync.getMusics();
        for(Music music : musics) {
            Music localMusic = MusicController.get(music.getId());
            if(localMusic == null) {
                MusicController.add(context, music);
                continue;
            }
            long localModified = localMusic.getModifiedTime();
            long webModified = music.getModifiedTime();
            // Equal times keep the local copy; for example, local 1000 and web 1000 is skipped.
            if(localModified >= webModified) {
                continue;
            }
            localMusic.sync(music);
            MusicController.set(context, localMusic);

        }
    }

    private static void updateSchedule(Context context, ShareFilesSync filesSync) {
        boolean save = false;
        Map<String, Schedule> localSchedulesMap = new HashMap<>();
        for(Schedule schedule : ScheduleController.SCHEDULES) {
            localSchedulesMap.put(schedule.id, schedule);
        }
        List<Schedule> webSchedules = filesSync.getSchedules();
        for(Schedule webSchedule : webSchedules) {
            Schedule localSchedule = localSchedulesMap.get(webSchedule.id);
            if(localSchedule == null) {
                continue;
            }
            localSchedule.sync(webSchedule);
            save = true;
        }
        if(save) {
            // A single save after the loop covers every matched schedule.
            ScheduleController.save(null);
        }
    }

}
