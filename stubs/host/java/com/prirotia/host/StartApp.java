// The start: the host's part of launching the app on a phone, here under Robolectric (SDK 35). It starts the
// stand-ins, starts MainActivity as the launcher does, lets the start-up run, optionally taps a drawer item
// (system property "nav", e.g. nav_settings), then writes the screen to target/screen.png and prints its texts.
// Run by the README's start command (JUnitCore, in a network namespace of its own).
package com.prirotia.host;

import com.prirotia.holyrics.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = Host.start();
        android.app.Activity activity = main;
        String nav = System.getProperty("nav", "");
        if (!nav.isEmpty()) {
            int id = activity.getResources().getIdentifier(nav, "id", activity.getPackageName());
            Host.openDrawerItem(main, id);
            Host.idle(1500);
            // a drawer item that opens a screen of its own
            android.app.Activity started = Host.startNext(main);
            if (started != null) {
                activity = started;
                Host.idle(1500);
            }
        }
        android.view.View root = activity.getWindow().getDecorView();
        Host.writePng(root, new File("target/screen.png"));
        System.out.println("Screen written to target/screen.png. Texts shown:");
        for (String text : Host.texts(root)) {
            System.out.println("  " + text);
        }
    }
}
