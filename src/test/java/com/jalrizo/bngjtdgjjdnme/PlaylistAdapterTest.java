/*
 * Builds a three-track playlist and answers any bind to AudioCacheService with a binder over an
 * AudioCacheMap in which track b is downloaded and track c is playing. It then lays the
 * RecyclerView out in a fixed 400 by 800 frame and reads the rows. Row 1 should show the
 * downloaded label, and only row 2 should be activated as the track being played. A click on row 1
 * should reach the item listener with position 1, while the context menu listener is left empty.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist row shows its track and the track's cache state, marks the track being played and
 * hands a tap to the click listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
    @Test
    public void rowsShowTracksWithTheirCacheStateAndPassTaps()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The theme is set on the application before the adapter inflates any row from the row
        // layout.
        app.setTheme(R.style.AppTheme);
        AudioCacheMap cache = new AudioCacheMap("");
        cache.setStatus("http://host/b.mp3", CacheItem.CacheState.DOWNLOADED);
        cache.setStatus("http://host/c.mp3", CacheItem.CacheState.PLAYING);
        // Any bindService with this intent is answered with the given binder, so the adapter sees
        // this cache map without a running service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<CacheBinding>(cache));

        Playlist playlist = new Playlist("id", "name", Arrays.asList(
                new AudioItem("http://host/a.mp3", "A", "first", AudioItem.Type.FILE),
                new AudioItem("http://host/b.mp3", "B", "", AudioItem.Type.FILE),
                new AudioItem("http://host/c.mp3", "C", "", AudioItem.Type.FILE)));
        final List<Integer> clicks = new ArrayList<Integer>();
        PlaylistAdapter adapter = new PlaylistAdapter(app, new PlaylistAdapter.ItemClickListener()
        {
            @Override
            public void onItemClick(int position)
            {
                clicks.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener()
        {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position)
            {
            }
        }, playlist, R.layout.audio_list_row_audio292418);

        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(adapter);
        FrameLayout root = new FrameLayout(app);
        root.addView(list, new FrameLayout.LayoutParams(400, 800));
        // Runs what is queued on the main looper, such as the service connection callback, before
        // the first layout binds the rows.
        ShadowLooper.idleMainLooper();
        // The raw numbers act as MeasureSpecs with mode UNSPECIFIED, because their top bits are
        // zero. The list's own layout params of 400 by 800 give it room for all three rows.
        root.measure(400, 800);
        root.layout(0, 0, 400, 800);

        // RecyclerView only creates children for rows that fit, so three children means every row
        // was laid out and bound.
        assertEquals(3, list.getChildCount());
        assertEquals("A", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("first", ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString());
        assertEquals(app.getString(R.string.cache_state_downloaded),
                ((TextView) list.getChildAt(1).findViewById(R.id.cache_state)).getText().toString());
        assertFalse(list.getChildAt(0).isActivated());
        // Row 2 is activated because its URI has the PLAYING status in the cache. Row 0 has no
        // status at all.
        assertTrue(list.getChildAt(2).isActivated());

        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList(1), clicks);
    }
}
