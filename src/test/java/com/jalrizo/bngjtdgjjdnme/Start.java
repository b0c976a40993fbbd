package com.jalrizo.bngjtdgjjdnme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app under Robolectric as its Android host, with the
 * stubs/ server as the hosts its playlists name. Opens the launcher, prints the screens it lists
 * and, with -Dscreen=N, opens the N-th and prints its title.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
            ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("Launcher (" + launcher.getTitle() + "), stubs at " + server.getUrl() + ":");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  " + i + ": " + list.getAdapter().getItem(i));
            }
            String screen = System.getProperty("screen");
            if (screen != null) {
                shadowOf(list).performItemClick(Integer.parseInt(screen));
                Intent intent = shadowOf(launcher).getNextStartedActivity();
                Activity opened = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                System.out.println("Opened " + opened.getClass().getSimpleName() + ": " + opened.getTitle());
            }
        } finally {
            server.stop();
        }
    }
}
