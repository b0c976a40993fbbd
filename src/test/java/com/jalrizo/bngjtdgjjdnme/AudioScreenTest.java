package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each job of an audio screen, run on every screen in the build, opened from the launcher.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws Exception {
        return AppHost.screens();
    }

    private final String screen;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        controller = host.open(screen);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String[] array(String name) {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen + "_" + name, "array", activity.getPackageName()));
    }

    /** The titles of the playlist's rows (all of them, also those scrolled out of sight). */
    private List<String> rowTitles() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void showsThePlaylistWithTheFeedExpanded() throws Exception {
        String[] titles = array("track_titles");
        String[] types = array("track_types");
        final List<String> plain = new ArrayList<String>();
        for (int i = 0; i < titles.length; i++) {
            if (!AudioItem.Type.parse(types[i]).isExpandable()) {
                plain.add(titles[i]);
            }
        }
        // The feed's episodes join the plain tracks
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowTitles().size() > plain.size();
            }
        });
        assertTrue(rowTitles().toString(), rowTitles().containsAll(plain));
    }
}
