/*
 * Runs every screen's playlist manager, each found by class name from AppHost.screens(), under the
 * parameterized runner. Helpers reach a manager's static accessors by their signature through
 * reflection, because their names differ between managers. Other helpers build intents from the
 * screen's action prefix and the shared extra prefix. Each request creates a service and calls its
 * onHandleIntent directly, so the work runs on the test thread. Results are read from the newest
 * broadcasts the shadow application recorded and from the stored status.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Every screen's playlist manager, as the screen drives it: LOAD, EXPAND, SAVE and CANCEL end in
 * the broadcasts and stored status the screen reads; a saved playlist older than the requested
 * maximum age is not loaded. EXPAND fetches the screen's feeds from the stub server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /** The playlist managers of the screens in the build (the manifest's). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() throws Exception
    {
        List<Object[]> managers = new ArrayList<Object[]>();

        for (Object[] screen : AppHost.screens())
        {
            // screen[0] is the screen's name, and the manager is that name plus _PlaylistManager
            // in this package. Class.forName throws for a screen without one, which fails the
            // whole parameter list.
            managers.add(new Object[] { Class.forName("com.jalrizo.bngjtdgjjdnme." + screen[0] + "_PlaylistManager") });
        }

        return managers;
    }

    /**
     * This extra prefix is shared by all managers. Actions and broadcasts use each screen's own
     * prefix instead.
     */
    private static final String EXTRA = "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.";

    private final Class<? extends IntentService> managerClass;
    private final String screen;
    private final String prefix;
    private final String file;
    private Application app;

    public PlaylistManagerTest(Class<? extends IntentService> managerClass)
    {
        this.managerClass = managerClass;
        // For example, Audio292418_PlaylistManager gives the screen Audio292418, the prefix
        // com.jalrizo.bngjtdgjjdnme.Audio292418.PlaylistManager. and the file
        // Audio292418_playlist.json.
        this.screen = managerClass.getSimpleName().replace("_PlaylistManager", "");
        this.prefix = "com.jalrizo.bngjtdgjjdnme." + screen + ".PlaylistManager.";
        this.file = screen + "_playlist.json";
    }

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
    }

    /** The manager's static member of the form, whatever the manager names it (getCurrentPlaylist, getPlaylist, ...). */
    private Object call(Class<?> returnType, Class<?> type, Object arg) throws Exception
    {
        // A null type means the method takes no parameters. Only an exact match of return type and
        // parameter list counts.
        Class<?>[] parameters = (type != null) ? new Class<?>[] { type } : new Class<?>[0];

        // The first static method that matches is called. If several match, the choice follows
        // getDeclaredMethods order, which Java leaves unspecified.
        for (Method method : managerClass.getDeclaredMethods())
        {
            if (java.lang.reflect.Modifier.isStatic(method.getModifiers()) && (method.getReturnType() == returnType)
                    && java.util.Arrays.equals(method.getParameterTypes(), parameters))
            {
                // setAccessible lets the test call accessors that are private or package-private.
                method.setAccessible(true);
                return (type != null) ? method.invoke(null, arg) : method.invoke(null);
            }
        }

        // Reached when no static method has this exact signature, for example a reader declared
        // with Context instead of ContextWrapper.
        throw new NoSuchMethodException(managerClass.getName() + ": no static " + returnType + " x(" + type + ")");
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception
    {
        call(void.class, Playlist.class, playlist);
    }

    private Playlist getCurrentPlaylist() throws Exception
    {
        return (Playlist) call(Playlist.class, null, null);
    }

    /** The manager's static status reader, whatever the manager names it (readStatus, getStatus, ...). */
    private PlaylistStatus readStatus() throws Exception
    {
        // The status reader must take exactly a ContextWrapper, such as the Application passed
        // here.
        return (PlaylistStatus) call(PlaylistStatus.class, ContextWrapper.class, app);
    }

    private Intent request(String action, long maxAge)
    {
        Intent intent = new Intent(prefix + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", file);

        // A maxAge of 0 leaves the MAX_AGE_MILLISECS extra out, so the manager applies whatever it
        // does without one.
        if (maxAge != 0)
        {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        }

        return intent;
    }

    private int array(String suffix)
    {
        // Looks up the screen's resource array by name, for example Audio292418_track_files.
        // getIdentifier returns 0 when the screen has no such array.
        return app.getResources().getIdentifier(screen + "_track_" + suffix, "array", app.getPackageName());
    }

    private Intent expandRequest()
    {
        Intent intent = request("EXPAND", 0);
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        // Because of this flag, the expand test expects a PLAYLIST_EXPANDED broadcast followed by
        // PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private IntentService manager(Intent intent)
    {
        // create runs onCreate but handles no intent. The handle helper then invokes
        // onHandleIntent itself.
        return Robolectric.buildIntentService(managerClass, intent).create().get();
    }

    private void handle(Intent intent) throws Exception
    {
        IntentService service = manager(intent);
        // onHandleIntent is protected in IntentService, so it is looked up on the manager class
        // and made accessible.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    private Intent lastBroadcast(int back)
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // back 0 is the newest broadcast and back 1 the one before it. Asking beyond the recorded
        // count throws IndexOutOfBoundsException.
        return sent.get(sent.size() - 1 - back);
    }

    /**
     * Three tracks of three types, one with an artist, plus repeat ALL_TRACKS and index 2, so the
     * load test can check that each of these survives a save.
     */
    private static Playlist sample()
    {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        AudioItem first = new AudioItem("http://localhost/a.mp3", "A", "first", AudioItem.Type.FILE);
        first.artist = "Artist";
        tracks.add(first);
        tracks.add(new AudioItem("b.mp3", "B", "", AudioItem.Type.ASSET));
        tracks.add(new AudioItem("http://localhost/live", "C", "", AudioItem.Type.LIVE_STREAM));
        Playlist playlist = new Playlist("playlist", "Audio", tracks);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        return playlist;
    }

    /** The empty playlist with the screen's modes that the screen hands over before EXPAND. */
    private static Playlist source()
    {
        // Sets only the path and repeat mode. Expansion later fills in the tracks from the
        // screen's arrays, and the last test checks these modes are kept.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.path = "playlist";
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        return expander.build();
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception
    {
        setCurrentPlaylist(sample());
        handle(request("SAVE", 0));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", lastBroadcast(0).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus());

        // Clearing the current playlist before LOAD means the later read can only pass if LOAD
        // installed the playlist it read.
        setCurrentPlaylist(null);
        handle(request("LOAD", 60000L));

        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", lastBroadcast(0).getAction());
        assertEquals(PlaylistStatus.FRESH, readStatus());
        Playlist loaded = getCurrentPlaylist();
        assertNotNull(loaded);
        assertTrue(loaded.matches(sample()));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Artist", loaded.getItem(0).artist);
        assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getItem(2).type);
    }

    @Test
    public void playlistOlderThanMaxAgeIsStale() throws Exception
    {
        setCurrentPlaylist(sample());
        handle(request("SAVE", 0));
        // The 20 ms pause makes the saved timestamp at least 20 ms old, past the 5 ms limit of the
        // LOAD below, so the result must be STALE.
        Thread.sleep(20);

        handle(request("LOAD", 5L));

        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast(0).getAction());
        assertEquals("STALE", lastBroadcast(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingPlaylistIsNotFound() throws Exception
    {
        handle(request("LOAD", 60000L));

        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast(0).getAction());
        assertEquals("NOT_FOUND", lastBroadcast(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreadablePlaylistIsAnErrorLoading() throws Exception
    {
        // A saved playlist whose stamp reads but whose tracks do not.
        java.io.FileWriter writer = new java.io.FileWriter(new java.io.File(app.getFilesDir(), file));
        writer.write("{\"timestamp\":" + System.currentTimeMillis() + "}");
        writer.close();

        handle(request("LOAD", 60000L));

        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast(0).getAction());
        assertEquals("ERROR_LOADING", lastBroadcast(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus());
    }

    @Test
    public void expandFetchesTheFeedsThenSaves() throws Exception
    {
        Resources res = app.getResources();
        String[] types = res.getStringArray(array("types"));
        int plain = 0;

        for (String type : types)
        {
            // plain counts the entries that are not expandable. The assertion below requires at
            // least one feed, so that expansion has something to do.
            plain += AudioItem.Type.parse(type).isExpandable() ? 0 : 1;
        }

        assertTrue(screen + " has no feed to expand", plain < types.length);
        String oldPort = System.getProperty(StubServer.PORT_PROPERTY);
        String oldUrl = System.getProperty(StubServer.URL_PROPERTY);
        System.setProperty(StubServer.PORT_PROPERTY, "0");
        StubServer server = StubServer.start();

        try
        {
            // The manager expands into the current playlist, so source must be installed before
            // EXPAND is handled.
            setCurrentPlaylist(source());
            handle(expandRequest());
        }
        finally
        {
            server.stop();
            PlaylistExpanderTest.restore(StubServer.PORT_PROPERTY, oldPort);
            PlaylistExpanderTest.restore(StubServer.URL_PROPERTY, oldUrl);
        }

        // lastBroadcast(1) is the broadcast just before SAVED, which must be the expansion result.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", lastBroadcast(1).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", lastBroadcast(0).getAction());
        Playlist expanded = getCurrentPlaylist();
        // The feeds are replaced by the tracks they list, all at the stub server.
        assertTrue(expanded.size() > plain);

        for (int i = 0; i < expanded.size(); i++)
        {
            assertFalse(expanded.getItem(i).type.isExpandable());
            // No entry may keep a stubs: URI, so every entry must point at the running server.
            assertFalse(expanded.getUri(i).startsWith(Playlist.STUBS_PREFIX));
        }

        // The repeat mode and id come from source, not from the screen's resources.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
        assertEquals("playlist", expanded.id);
    }

    @Test
    public void cancelEndsTheNextExpand() throws Exception
    {
        Intent cancel = new Intent(prefix + "action.CANCEL");
        IntentService service = manager(cancel);
        // CANCEL goes through onStartCommand, and the same service instance then handles EXPAND.
        // The expected CANCELLED_EXPANDING broadcast shows that the cancel made on that instance
        // ends its next expansion.
        service.onStartCommand(cancel, 0, 1);
        setCurrentPlaylist(source());

        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, expandRequest());

        assertEquals(prefix + "broadcast.ERROR", lastBroadcast(0).getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast(0).getStringExtra(EXTRA + "STATUS"));
    }
}
