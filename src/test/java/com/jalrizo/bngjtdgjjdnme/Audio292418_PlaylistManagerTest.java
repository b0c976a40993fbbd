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
 * The playlist manager's LOAD, EXPAND, SAVE and CANCEL requests end in the broadcasts and stored
 * status the screen reads; a saved playlist older than the requested maximum age is not loaded.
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

    private Intent expandRequest()
    {
        Intent intent = request("EXPAND", 0);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio292418_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio292418_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio292418_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio292418_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Playlist source()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.path = "Audio292418/playlist";
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        return expander.build();
    }

    @Test
    public void expandFetchesTheFeedThenSaves() throws Exception
    {
        System.setProperty(StubServer.PORT_PROPERTY, "0");
        StubServer server = StubServer.start();

        try
        {
            Audio292418_PlaylistManager.setCurrentPlaylist(source());
            handle(expandRequest());
        }
        finally
        {
            server.stop();
        }

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", sent.get(sent.size() - 1).getAction());
        Playlist expanded = Audio292418_PlaylistManager.getCurrentPlaylist();
        // the asset, the remote file and the live stream, then the feed's two episodes
        assertEquals(5, expanded.size());
        assertEquals("Episode One", expanded.getItem(3).title);
        assertEquals(server.getUrl() + "/feeds/episode1.mp3", expanded.getUri(3));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
        assertEquals("Audio292418/playlist", expanded.id);
    }

    @Test
    public void cancelEndsTheNextExpand()
    {
        Intent cancel = new Intent(PREFIX + "action.CANCEL");
        Audio292418_PlaylistManager manager =
                Robolectric.buildIntentService(Audio292418_PlaylistManager.class, cancel).create().get();
        manager.onStartCommand(cancel, 0, 1);
        Audio292418_PlaylistManager.setCurrentPlaylist(source());

        manager.onHandleIntent(expandRequest());

        Intent reply = lastBroadcast();
        assertEquals(PREFIX + "broadcast.ERROR", reply.getAction());
        assertEquals("CANCELLED_EXPANDING", reply.getStringExtra(EXTRA + "STATUS"));
    }
}
