/*
 * Runs MetadataFetchTask against a stub server that each test starts and stops, and checks which
 * listener callback fires. A status page gives a StreamInfo holding the page's counts, bitrate and
 * song title. Any other page gives ERROR_NOT_STATUS_PAGE and that page's HTML as the message. The
 * fetch helper waits for the background work and then drains the main looper, so the callbacks
 * have run before any assertion reads the fields they set.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * A live stream's metadata read from the status page of the stubs/ server.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    private StubServer server;
    private StreamInfo result;
    private String errorMessage;
    private int errorCode;

    @Before
    public void setUp() throws Exception {
        // The tests never build the server address themselves; they read it back from getUrl once
        // the server has started on this port setting.
        System.setProperty(StubServer.PORT_PROPERTY, "0");
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void fetch(String path) throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Listener() {
            @Override
            public void onResult(StreamInfo streamInfo) {
                result = streamInfo;
            }

            @Override
            public void onError(String message, int code) {
                errorMessage = message;
                errorCode = code;
            }
        });
        task.execute(server.getUrl() + path);
        // Waits at most 10 seconds for the background part. A hung request fails the test with a
        // timeout instead of blocking it.
        task.get(10, TimeUnit.SECONDS);
        // Idling the main looper runs whatever the task posted there. Without it, result and
        // errorMessage would still be unset when the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsesTheStatusPageOfTheStream() throws Exception {
        fetch("/live/stream.mp3");

        assertNull(errorMessage);
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(7, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Stub Artist - Stub Song", result.getSongTitle());
    }

    @Test
    public void answersAPageThatIsNoStatusPageWithItsHtml() throws Exception {
        fetch("/live/bad/stream.mp3");

        assertNull(result);
        assertEquals(MetadataFetchTask.ERROR_NOT_STATUS_PAGE, errorCode);
        // The expected message is the raw HTML of stubs/live/bad/7.html read as UTF-8 from a path
        // relative to the working directory, so the test must run from the project root.
        assertEquals(new String(Files.readAllBytes(new File("stubs/live/bad/7.html").toPath()), "UTF-8"),
                errorMessage);
    }
}
