package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.prirotia.holyrics.fragment.MusicFragment;
import com.prirotia.holyrics.webservice.AppAccess;
import com.prirotia.host.Host;
import com.prirotia.host.online.OnlineServices;
import com.prirotia.host.pc.PcStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start-up tasks, seen from the launcher's start of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void startOpensSongsScreenAndRunsStartUpTasks() throws Exception {
        MainActivity activity = Host.start();

        // the songs screen is open, with the drawer and its items
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_layout_main) instanceof MusicFragment);
        assertEquals(activity.getString(R.string.word_musics), activity.getSupportActionBar().getTitle());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_remote_control_bible).isVisible());
        assertTrue(menu.findItem(R.id.nav_remove_ads).isVisible());

        // the start-up count reached the online service, the chat poll reached the PC, the ID exists
        Host.waitFor(() -> !OnlineServices.received("count_app_v2").isEmpty(), 10000);
        Host.waitFor(() -> !PcStandIn.received("appMessage").isEmpty(), 10000);
        assertNotNull(AppAccess.getID(activity));
    }
}
