/*
 * Profile meaning every song: both contains methods always return true, filterMusics returns its
 * input unchanged, and the display name comes from a string resource.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Profile;

import java.util.List;

public class ProfileAll extends Profile {
    
    public ProfileAll(Context context) {
        super(context.getString(R.string.word_all_m_plural));
    }
    
    @Override
    public boolean contains(long id) {
        return true;
    }
    
    @Override
    public boolean contains(Music music) {
        return true;
    }
    
    @Override
    public List<Music> filterMusics(List<Music> musics) {
        // Returns the same list instance, so the caller and the input share changes.
        return musics;
    }
    
}
