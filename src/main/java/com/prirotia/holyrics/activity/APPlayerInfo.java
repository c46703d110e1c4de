/*
 * Holds the last known state of the presentation player, read from a Pack, and converts its play
 * time into a seek-bar position.
 */
package com.prirotia.holyrics.activity;

import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.Pack;

class APPlayerInfo {

    protected String name;
    protected boolean playing;
    protected int time_ms;
    protected int duration_ms;
    protected int volume;
    protected boolean mute;

    public void fill(Pack pack) {
        // Packs without the player name key leave every field unchanged, so replies without player
        // state do not reset it.
        if (!pack.map.containsKey("ap_player_name")) {
            return;
        }
        this.name = pack.getString("ap_player_name", "");
        this.playing = pack.getBoolean("ap_player_playing");
        this.time_ms = pack.getInt("ap_player_time_ms", 0);
        this.duration_ms = pack.getInt("ap_player_duration_ms", 0);
        this.volume = pack.getInt("ap_player_volume", 0);
        this.mute = pack.getBoolean("ap_player_mute");
    }
    
    public int getPosition(int seekResolution) {
        if (duration_ms <= 0) {
            return 0;
        }
        // Example: time 30000 ms, duration 120000 ms and resolution 1000 give 0.25, so position
        // 250. A zero or negative duration returns 0 earlier, which avoids a division by zero.
        float percent = Utils.range(time_ms, 0, duration_ms) / (float) duration_ms;
        return Utils.range(Math.round(seekResolution * percent), 0, seekResolution);
    }
}
