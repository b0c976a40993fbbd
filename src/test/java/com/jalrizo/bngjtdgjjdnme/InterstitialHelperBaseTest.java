/*
 * Connects InterstitialHelperBase's static receiver to a real AudioService under Robolectric. With
 * awaitingItem set, it plays track 1 and then pauses it. currentItem must then hold that track and
 * awaitingItem must be cleared. tearDown unregisters the receiver and nulls currentItem, since
 * both are static and would otherwise carry into other tests.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * InterstitialHelperBase's receiver keeps the item that AudioService's first pause names.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        InterstitialHelperBase.unregisterAudioReceiver(app);
        InterstitialHelperBase.currentItem = null;
    }

    @Test
    public void thePausedItemIsKeptFromTheStateBroadcast() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // A duration of 10 s and a preparation delay of 100 ms, so idling 150 ms after the
                // play command reaches Playing before the pause is sent.
                return new ShadowMediaPlayer.MediaInfo(10000, 100);
            }
        });
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        service.setPlaylist(new Playlist("ad", "Ad", Arrays.asList(
                new AudioItem("http://localhost:8089/audio/a.mp3", "A", "", AudioItem.Type.FILE),
                new AudioItem("http://localhost:8089/audio/b.mp3", "B", "", AudioItem.Type.FILE))));
        InterstitialHelperBase.registerAudioReceiver(app);
        // Set before any command is sent, so the receiver is already waiting when the state
        // broadcasts arrive.
        InterstitialHelperBase.awaitingItem = true;

        controller.withIntent(new Intent(service.getPlayAction())
                .putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", 1)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // Start id 2 marks a second command; the following idle() runs what is already due on the
        // main looper, which delivers the pause's broadcasts to the receiver.
        controller.withIntent(new Intent(service.getPauseAction())).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // The expected URI is that of index 1, not the list's first item, so the kept item is the
        // track that was playing when paused.
        assertEquals("http://localhost:8089/audio/b.mp3", InterstitialHelperBase.currentItem.uri);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }
}
