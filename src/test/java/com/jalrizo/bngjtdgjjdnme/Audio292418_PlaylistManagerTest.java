package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's SAVE and LOAD requests end in the broadcasts and stored status the screen
 * reads; a saved playlist older than the requested maximum age is not loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio292418_PlaylistManagerTest
{
    private static final String PREFIX = "com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager.";
    private static final String EXTRA = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.";
    private static final String FILE = "Audio292418_playlist.json";

    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
    }

    private Intent request(String action, long maxAge)
    {
        Intent intent = new Intent(PREFIX + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", FILE);

        if (maxAge != 0)
        {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }

        return intent;
    }

    private void handle(Intent intent)
    {
        Robolectric.buildIntentService(Audio292418_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
    }

    private Intent lastBroadcast()
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static Playlist sample()
    {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        AudioItem first = new AudioItem("http://localhost/a.mp3", "A", "first", AudioItem.Type.FILE);
        first.artist = "Artist";
        tracks.add(first);
        tracks.add(new AudioItem("Audio292418/b.mp3", "B", "", AudioItem.Type.ASSET));
        tracks.add(new AudioItem("http://localhost/live", "C", "", AudioItem.Type.LIVE_STREAM));
        Playlist playlist = new Playlist("Audio292418/playlist", "Audio 1", tracks);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void savedPlaylistLoadsBack()
    {
        Audio292418_PlaylistManager.setCurrentPlaylist(sample());
        handle(request("SAVE", 0));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio292418_PlaylistManager.readStatus(app));

        Audio292418_PlaylistManager.setCurrentPlaylist(null);
        handle(request("LOAD", 60000L));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio292418_PlaylistManager.readStatus(app));
        Playlist loaded = Audio292418_PlaylistManager.getCurrentPlaylist();
        assertNotNull(loaded);
        assertEquals(true, loaded.matches(sample()));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Artist", loaded.getItem(0).artist);
        assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getItem(2).type);
    }

    @Test
    public void playlistOlderThanMaxAgeIsStale() throws InterruptedException
    {
        Audio292418_PlaylistManager.setCurrentPlaylist(sample());
        handle(request("SAVE", 0));
        Thread.sleep(20);

        handle(request("LOAD", 5L));

        Intent reply = lastBroadcast();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("STALE", reply.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingPlaylistIsNotFound()
    {
        handle(request("LOAD", 60000L));

        Intent reply = lastBroadcast();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("NOT_FOUND", reply.getStringExtra(EXTRA + "STATUS"));
    }
}
