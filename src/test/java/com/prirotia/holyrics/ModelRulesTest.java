package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The rules the song, settings and access jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void searchTextIsLowerCaseWithoutAccentsPunctuationOrLineBreaks() {
        assertEquals("e a graca so", StringUtils.toSearch("É,  a\nGraça? Só!").trim());
        Music music = Music.create(7).setTitle("Graça, Eterna");
        assertEquals("graca eterna", music.getToSearch().getTitle());
    }

    @Test
    public void songsAreTheSameByIdAlone() {
        Set<Music> set = new HashSet<>();
        set.add(Music.create(3).setTitle("One"));
        set.add(Music.create(3).setTitle("Other"));
        set.add(Music.create(4).setTitle("One"));
        assertEquals(2, set.size());
        assertEquals(Music.create(3), Music.create(3).getToSearch());
        assertNotEquals(Music.create(3), Music.create(4));
    }

    @Test
    public void settingsReadBackWhatWasStoredElseTheirDefault() throws Exception {
        Host.prepare();
        com.prirotia.holyrics.util.App.setApp(RuntimeEnvironment.getApplication());
        assertEquals(16, Sets.VIEW_EDIT_LYRICS_FONT_SIZE.getInt());
        assertFalse(Sets.UPDATE_ON_START.is());

        Sets.VIEW_EDIT_LYRICS_FONT_SIZE.set(20);
        Sets.UPDATE_ON_START.set(true);
        assertEquals(20, Sets.VIEW_EDIT_LYRICS_FONT_SIZE.getInt());
        assertTrue(Sets.UPDATE_ON_START.is());

        Sets.VIEW_EDIT_LYRICS_FONT_SIZE.set("large");
        assertEquals(16, Sets.VIEW_EDIT_LYRICS_FONT_SIZE.getInt());
    }

    @Test
    public void accessKeyIsKeptSealedAcrossStarts() throws Exception {
        Host.prepare();
        String key = AppAccess.getKey(RuntimeEnvironment.getApplication());
        assertEquals(32, key.length());
        Host.prepare();
        assertEquals(key, AppAccess.getKey(RuntimeEnvironment.getApplication()));
    }
}
