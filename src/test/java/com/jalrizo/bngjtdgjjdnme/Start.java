package com.jalrizo.bngjtdgjjdnme;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app under Robolectric as its Android host (AppHost),
 * with the stubs/ server as the hosts its playlists name. Opens the launcher, prints the screens it
 * lists and, with -Dscreen=N, opens the N-th and prints the text it shows and its whole playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            ListView list = AppHost.launcherList(Robolectric.setupActivity(MainActivity.class));
            System.out.println("Launcher, stubs at " + host.server.getUrl() + ":");
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("  " + i + ": " + list.getAdapter().getItem(i));
            }
            String screen = System.getProperty("screen");
            if (screen != null) {
                Activity opened = host.open(Integer.parseInt(screen)).get();
                // Lets the screen load and expand its playlist
                for (int i = 0; i < 10; i++) {
                    host.run();
                }
                System.out.println("Opened " + opened.getTitle() + ":");
                print(opened.getWindow().getDecorView());
                PlaylistAdapter playlist = (PlaylistAdapter)
                        ((RecyclerView) opened.findViewById(R.id.recycler)).getAdapter();
                System.out.println("Playlist:");
                for (int i = 0; i < playlist.getItemCount(); i++) {
                    System.out.println("  " + playlist.getItem(i).title);
                }
            }
        } finally {
            host.stop();
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
