/*
 * Exercises AudioService end to end under Robolectric. Each test sends command intents through the
 * service controller and advances the main looper's fake clock so the shadowed MediaPlayer
 * finishes preparing or reaches a track's end. It then compares the broadcasts collected since the
 * last check with the expected sequence. setUp gives every data source a duration of 10 000 ms and
 * a preparation delay of 100 ms. So idling 150 ms takes a track from Preparing to Playing, and
 * idling DURATION + 150 ms carries it past its end and through the next track's preparation.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven through its intents, observed through its broadcasts, on Robolectric's
 * MediaPlayer shadow: every track is 10 s long and takes 100 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BASE = "http://localhost:8089/audio/";
    /**
     * Track length in milliseconds that the shadow reports for every data source; end-of-track
     * checks idle this plus 150 ms so that one track ends and the next is prepared.
     */
    private static final int DURATION = 10000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before the service exists so each MediaPlayer it creates gets these values;
        // the second argument is the preparation delay in milliseconds, which is why tests idle
        // 150 ms after a play command.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 100);
            }
        });
        playlist = new Playlist("test", "Test", Arrays.asList(
                new AudioItem(BASE + "a.mp3", "Track A", "", AudioItem.Type.FILE),
                new AudioItem(BASE + "b.mp3", "Track B", "", AudioItem.Type.FILE),
                new AudioItem(BASE + "c.mp3", "Track C", "", AudioItem.Type.FILE)));
        // create() runs onCreate only; commands reach onStartCommand through send().
        controller = Robolectric.buildService(AudioService.class,
                new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START")).create();
        service = controller.get();
        service.setPlaylist(playlist);
    }

    /**
     * A negative trackIndex leaves the extra out, as the pause, stop, next and previous commands
     * do here.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        if (trackIndex >= 0) {
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Moves the main looper's clock forward by millis and runs everything that becomes due on it,
     * including the shadow player's preparation and completion callbacks.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts sent since the last call, as "ACTION:extra" lines. */
    private List<String> broadcasts() {
        List<String> result = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only the part after the prefix is kept, so a state broadcast with extra "Playing"
            // becomes "STATE_CHANGED:Playing"; actions other than these three are dropped.
            String action = intent.getAction().replace("com.jalrizo.bngjtdgjjdnme.broadcast.", "");
            if ("STATE_CHANGED".equals(action)) {
                result.add(action + ":" + intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE"));
            }
            else if ("TRACK_CHANGED".equals(action)) {
                // A broadcast without the index shows as -1.
                result.add(action + ":" + intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", -1));
            }
            else if ("ERROR".equals(action)) {
                result.add(action + ":" + intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE"));
            }
        }
        // Clearing makes the next call return only newer broadcasts, which is why some tests call
        // broadcasts() just to discard the start-up sequence.
        shadowOf(app).clearBroadcastIntents();
        return result;
    }

    @Test
    public void playPauseResumeAndStopMoveTheStateAndBroadcastIt() {
        // Playing index 1 announces the track first, then Preparing; Playing arrives only once the
        // 100 ms preparation delay has passed inside idle(150).
        send(service.getPlayAction(), 1);
        idle(150);
        assertEquals(Arrays.asList("TRACK_CHANGED:1", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"),
                broadcasts());
        assertTrue(service.isPlaying());
        assertEquals("Track B", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());

        idle(2000);
        send(service.getPauseAction(), -1);
        // After 2 000 ms of playback the position is at least 2 000, and another 2 000 ms while
        // paused must leave it unchanged.
        int pausedAt = service.getPosition();
        idle(2000);
        assertEquals(pausedAt, service.getPosition());
        assertTrue(pausedAt >= 2000);

        // Playing the same index again resumes: the expected list has Playing with no
        // TRACK_CHANGED or Preparing, and it still holds the Paused broadcast from the pause
        // above.
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing", "STATE_CHANGED:Stopped"),
                broadcasts());
        // Once stopped, the service reports -1 as its position.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        send(service.getPlayAction(), 0);
        idle(150);
        // Discards the start-up broadcasts so the next assertion sees only what the next command
        // causes.
        broadcasts();

        send(service.getNextAction(), -1);
        idle(150);
        assertEquals(Arrays.asList("TRACK_CHANGED:1", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"),
                broadcasts());
        assertEquals(BASE + "b.mp3", service.getCurrentItem().uri);

        send(service.getPreviousAction(), -1);
        idle(150);
        assertEquals(Arrays.asList("TRACK_CHANGED:0", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"),
                broadcasts());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        send(service.getPlayAction(), 1);
        idle(150);
        broadcasts();
        // The first two repeat steps expect the same three broadcasts, since track 2 follows track
        // 1 and ONE_TRACK then replays track 2.
        List<String> nextTrackStarts = Arrays.asList("TRACK_CHANGED:2", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing");

        // OFF: the next track follows
        idle(DURATION + 150);
        assertEquals(nextTrackStarts, broadcasts());

        // ONE_TRACK: the same track again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(DURATION + 150);
        assertEquals(nextTrackStarts, broadcasts());

        // ALL_TRACKS: from the last track back to the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(DURATION + 150);
        assertEquals(Arrays.asList("TRACK_CHANGED:0", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"),
                broadcasts());

        // OFF at the last track: playback stops there
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Restarts at the last track under OFF; after its end only Stopped is broadcast and the
        // index stays at 2 instead of wrapping to 0.
        send(service.getPlayAction(), 2);
        idle(150);
        broadcasts();
        idle(DURATION + 150);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), broadcasts());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatFailsToPrepareSendsErrorAndIsRetried() {
        // The shadow throws this IOException when b.mp3 is set as the data source, so the failure
        // shows without any idling and the error text joins the track title with the exception
        // message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BASE + "b.mp3"),
                new IOException("404 Not Found"));
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("TRACK_CHANGED:1", "STATE_CHANGED:Preparing", "STATE_CHANGED:Stopped",
                "ERROR:Unable to play Track B: 404 Not Found"), broadcasts());
        assertEquals(1, service.startIndex);

        // Tried again after the delay, until MAX_RETRIES failures in a row
        idle(AudioService.RETRY_DELAY_MILLIS * (AudioService.MAX_RETRIES + 2));
        assertEquals(AudioService.MAX_RETRIES + 1, service.startIndex);
        assertTrue(service.isStopped());
    }

    @Test
    public void eachTrackPlaysFromWhereItLives() throws IOException {
        // An asset's descriptor is known by its offset in the APK
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // Describes an asset descriptor by its offset alone, so the expected asset source
                // below can match the one the service builds from its own descriptor.
                return "fd@" + offset;
            }
        });
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects each shadow in creation order; the loop below reads players.get(i) for the i-th
        // play command, which assumes one new player per play.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        // Track B is a finished download of AudioCacheService
        File file = new File(app.getFilesDir(), "b.mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        // The cache service records a finished local copy of b.mp3, and binding to
        // AudioCacheService from the app returns this service's binder, so the audio service built
        // next can find the file.
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        cacheService.setPath(BASE + "b.mp3", file.getPath());
        cacheService.setFinished(BASE + "b.mp3", true);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
        // A fresh AudioService replaces the one from setUp so that its onCreate runs after the
        // binding is in place; idle(0) runs tasks already due on the main looper before the
        // playlist is set.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        idle(0);
        service.setPlaylist(new Playlist("where", "Where", Arrays.asList(
                new AudioItem("sample.mp3", "Sample", "", AudioItem.Type.ASSET),
                new AudioItem(BASE + "b.mp3", "Track B", "", AudioItem.Type.FILE),
                new AudioItem(BASE + "live", "Live", "", AudioItem.Type.LIVE_STREAM))));

        AssetFileDescriptor afd = app.getAssets().openFd("sample.mp3");
        // In playlist order: the asset by descriptor, offset and length; track B by the local file
        // path instead of its URL; the live stream by its URL.
        DataSource[] expected = {
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                DataSource.toDataSource(file.getPath()),
                DataSource.toDataSource(BASE + "live") };

        for (int i = 0; i < expected.length; i++) {
            send(service.getPlayAction(), i);
            idle(150);
            assertTrue(service.isPlaying());
            assertEquals(expected[i], players.get(i).getDataSource());
            // Only the live stream item reports isStreaming.
            assertEquals(i == 2, service.isStreaming());
        }
        // Clears the static descriptor transform so it does not carry into later tests in the same
        // process.
        DataSource.reset();
    }

    @Test
    public void aLiveStreamsSongBecomesTheNowPlayingText() throws Exception {
        System.setProperty(StubServer.PORT_PROPERTY, "0");
        StubServer server = StubServer.start();
        try {
            // The stream URL comes from server.getUrl(), so it follows whatever port the server
            // actually took.
            service.setPlaylist(new Playlist("live", "Live", Arrays.asList(new AudioItem(
                    server.getUrl() + "/live/stream.mp3", "Live", "", AudioItem.Type.LIVE_STREAM))));
            send(service.getPlayAction(), 0);
            idle(150);

            // The status page is read in the background; its answer arrives on the main thread
            long end = System.currentTimeMillis() + 10000;
            // Real time must pass because the background read runs on its own thread; the loop
            // sleeps 20 ms between main looper drains and gives up after 10 s, leaving the
            // assertion to report the failure.
            while (!"Stub Artist - Stub Song".equals(service.getNowPlayingText())
                    && (System.currentTimeMillis() < end)) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // First the track's title, then the song
            List<String> sent = new ArrayList<String>();
            // Reads the broadcast list directly, because broadcasts() drops
            // NOW_PLAYING_TEXT_CHANGED.
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intent.getAction())) {
                    sent.add(intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT"));
                }
            }
            assertEquals(Arrays.asList("Live", "Stub Artist - Stub Song"), sent);
        }
        finally {
            server.stop();
        }
    }
}
