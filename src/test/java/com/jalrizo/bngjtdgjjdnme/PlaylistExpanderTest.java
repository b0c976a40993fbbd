/*
 * Exercises Playlist.PlaylistExpander in three cases. A podcast feed and a pls list, both served
 * by the stub server, expand in place into five tracks. A missing feed makes build return null
 * with the expander neither cancelled nor running. A cancel from another thread stops a slow
 * expansion. Each test starts its own server, and both server properties are saved before and
 * restored after, so other test classes see them as they were.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Expansion fetches the expandable entries from the stub server and puts their tracks in their
 * place; a feed the server does not have makes the expansion fail.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest
{
    private StubServer server;
    private String oldPort;
    private String oldUrl;

    @Before
    public void setUp() throws Exception
    {
        oldPort = System.getProperty(StubServer.PORT_PROPERTY);
        oldUrl = System.getProperty(StubServer.URL_PROPERTY);
        System.setProperty(StubServer.PORT_PROPERTY, "0");
        server = StubServer.start();
    }

    @After
    public void tearDown()
    {
        server.stop();
        restore(StubServer.PORT_PROPERTY, oldPort);
        restore(StubServer.URL_PROPERTY, oldUrl);
    }

    /**
     * An unset property is cleared rather than set to null, because System.setProperty throws on a
     * null value.
     */
    static void restore(String name, String value)
    {
        if (value != null)
        {
            System.setProperty(name, value);
        }
        else
        {
            System.clearProperty(name);
        }
    }

    /**
     * The four arrays run in parallel, one index per entry: a plain file, the feed under test and
     * a pls list. They must keep the same length. The stubs: URIs name paths on the stub server.
     */
    private static Playlist.PlaylistExpander expand(String feed, String type)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio292418/playlist", "Audio 1");
        return expander.expand(
                new String[] { "stubs:/audio/track1.mp3", feed, "stubs:/feeds/list.pls" },
                new String[] { "One", "Feed", "List" },
                new String[] { "first", "", "" },
                new String[] { "file", type, "pls" });
    }

    @Test
    public void feedsExpandIntoTheirTracks()
    {
        Playlist playlist = expand("stubs:/feeds/podcast.rss", "podcast").build();

        // Five tracks result from the one plain file plus whatever the feed and the list hold,
        // each expanded where its entry stood.
        assertEquals(5, playlist.size());
        // The plain file keeps index 0, with its stubs: prefix turned into the running server's
        // URL.
        assertEquals(server.getUrl() + "/audio/track1.mp3", playlist.getUri(0));
        AudioItem episode = playlist.getItem(2);
        assertEquals(server.getUrl() + "/feeds/episode2.mp3", episode.uri);
        assertEquals("Episode Two", episode.title);
        assertEquals("Stub Podcaster", episode.artist);
        assertEquals("Stub Podcast", episode.album);
        assertEquals("2019", episode.year);
        assertTrue(playlist.getItem(4).type.isLiveStream());
        assertEquals("Stub Radio", playlist.getItem(4).title);
    }

    @Test
    public void missingFeedFailsTheExpansion()
    {
        Playlist.PlaylistExpander expander = expand("stubs:/feeds/missing.rss", "podcast");

        assertNull(expander.build());
        // A failed expansion is told apart from a cancelled one by isCancelled staying false.
        assertTrue(!expander.isCancelled() && !expander.isRunning());
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception
    {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio292418/playlist", "Audio 1");
        Thread worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The slow path takes over a second to serve.
                expander.expand(new String[] { "stubs:/slow/feeds/episode1.mp3" }, new String[] { "" },
                        new String[] { "" }, new String[] { "m3u" });
            }
        });
        worker.start();
        // The pause lets the worker get inside the slow request. Per the note above, that path
        // takes over a second, so the 500 ms join below only ends the worker if cancel cuts the
        // request short.
        Thread.sleep(200);

        expander.cancel();
        worker.join(500);

        // A worker still alive here means cancel did not interrupt the request under way.
        assertTrue(!worker.isAlive());
        assertTrue(expander.isCancelled());
        assertNull(expander.build());
    }
}
