/*
 * Robolectric tests pin down rules of the model and utility code: search text normalisation, song
 * identity by id, typed settings with defaults, a persisted access key, sealed storage, list
 * reordering and an RSA round trip. Tests that touch app storage call Host.prepare first. The
 * settings test also hands the Robolectric application to App before reading any Sets value.
 */
package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.pojo.Pair;
import com.prirotia.holyrics.modelinterface.ListViewReorder;
import com.prirotia.holyrics.util.SecureData;
import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.Sets;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The rules the song, settings, access, sealing and reordering jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void searchTextIsLowerCaseWithoutAccentsPunctuationOrLineBreaks() {
        // The comma and two spaces between "É" and "a" must end up as one space, because only the
        // ends are trimmed before comparing.
        assertEquals("e a graca so", StringUtils.toSearch("É,  a\nGraça? Só!").trim());
        Music music = Music.create(7).setTitle("Graça, Eterna");
        // The title's search form follows the same rule: "Graça, Eterna" becomes "graca eterna".
        assertEquals("graca eterna", music.getToSearch().getTitle());
    }

    @Test
    public void songsAreTheSameByIdAlone() {
        Set<Music> set = new HashSet<>();
        set.add(Music.create(3).setTitle("One"));
        set.add(Music.create(3).setTitle("Other"));
        set.add(Music.create(4).setTitle("One"));
        // The two songs with id 3 count once even though their titles differ, so equality and
        // hashing use only the id: 3 and 4 leave two entries.
        assertEquals(2, set.size());
        // The search copy of a song still equals a song with the same id.
        assertEquals(Music.create(3), Music.create(3).getToSearch());
        assertNotEquals(Music.create(3), Music.create(4));
    }

    @Test
    public void settingsReadBackWhatWasStoredElseTheirDefault() throws Exception {
        Host.prepare();
        com.prirotia.holyrics.util.App.setApp(RuntimeEnvironment.getApplication());
        // On fresh storage each setting reads back its default: 16 and false.
        assertEquals(16, Sets.VIEW_EDIT_LYRICS_FONT_SIZE.getInt());
        assertFalse(Sets.UPDATE_ON_START.is());

        Sets.VIEW_EDIT_LYRICS_FONT_SIZE.set(20);
        Sets.UPDATE_ON_START.set(true);
        assertEquals(20, Sets.VIEW_EDIT_LYRICS_FONT_SIZE.getInt());
        assertTrue(Sets.UPDATE_ON_START.is());

        // A non-numeric value stored under an int setting reads back as the default 16, not the
        // earlier 20 and not an error.
        Sets.VIEW_EDIT_LYRICS_FONT_SIZE.set("large");
        assertEquals(16, Sets.VIEW_EDIT_LYRICS_FONT_SIZE.getInt());
    }

    @Test
    public void accessKeyIsKeptSealedAcrossStarts() throws Exception {
        Host.prepare();
        String key = AppAccess.getKey(RuntimeEnvironment.getApplication());
        assertEquals(32, key.length());
        // A second Host.prepare between the two reads must not change the 32-character key.
        Host.prepare();
        assertEquals(key, AppAccess.getKey(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void sealedValuesNeverShareAnIv() throws Exception {
        Host.prepare();
        Context context = RuntimeEnvironment.getApplication();
        SecureData.getInstance(context).set(context, "first", "same");
        SecureData.getInstance(context).set(context, "second", "same");
        // The same plaintext stored under two names gives different stored strings under
        // "SecureData:" plus the name.
        assertNotEquals(Utils.EnumKeyList.getKey(context, "SecureData:first", ""), Utils.EnumKeyList.getKey(context, "SecureData:second", ""));
        assertEquals("same", SecureData.getInstance(context).get(context, "first"));
    }

    @Test
    public void reorderingPastTheEndLosesNoItem() {
        ListViewReorder adapter = new ListViewReorder(RuntimeEnvironment.getApplication(),
                Arrays.asList(ListViewReorder.Item.create("A"), ListViewReorder.Item.create("B"), ListViewReorder.Item.create("C")));
        // A move to index 3, one past the last of three items, must keep all three.
        adapter.change(0, 3);
        assertEquals(3, adapter.getCount());
        // Moving item 0 to index 2 puts "A" last.
        adapter.change(0, 2);
        assertEquals("A", ((ListViewReorder.Item) adapter.getItem(2)).getText1());
    }

    @Test
    public void rsaKeyPairsOpenWhatTheySeal() throws Exception {
        Pair<String, String> keys = Security.RSA.generateStr();
        // The private half (getKey) seals and the public half (getVal) opens.
        byte[] sealed = Security.RSA.encryptWithPrivateKey("amen".getBytes(StandardCharsets.UTF_8), keys.getKey());
        assertEquals("amen", new String(Security.RSA.decryptWithPublicKey(sealed, keys.getVal()), StandardCharsets.UTF_8));
    }
}
