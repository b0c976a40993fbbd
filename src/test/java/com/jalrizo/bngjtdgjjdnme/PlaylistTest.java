/*
 * Builds playlists of tracks t0 to tN-1 and walks next and previous under the repeat and shuffle
 * modes. Both methods return whether a track is still selected after the step. Under repeat off
 * that fails at either end of the order, and the index then stays where it was. Under ONE_TRACK an
 * AUTOMATIC advance keeps the track, while a MANUAL one moves on. Under shuffle, next and previous
 * follow the order that shuffle built, which starts at the current track.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Where next and previous go under each repeat and shuffle mode, and at the ends of the list.
 */
public class PlaylistTest
{
    private static Playlist playlist(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle)
    {
        List<AudioItem> tracks = new ArrayList<AudioItem>();

        for (int i = 0; i < size; i++)
        {
            tracks.add(new AudioItem("http://host/t" + i + ".mp3", "t" + i, "", AudioItem.Type.FILE));
        }

        Playlist p = new Playlist("id", "name", tracks);
        p.repeatMode = repeat;
        p.shuffleMode = shuffle;
        return p;
    }

    @Test
    public void sequentialRepeatOffStopsAtTheEnds()
    {
        Playlist p = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);

        // At index 0 with repeat off there is nothing before, so previous fails and the index
        // stays 0.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // From index 2, the last of three, an automatic advance fails and the index stays 2.
        assertFalse(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays()
    {
        Playlist p = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);

        // With repeat all, previous from index 0 wraps to 2, and next from 2 wraps back to 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatOneKeepsTheTrackUnlessAskedToMove()
    {
        Playlist p = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        p.setCurrentIndex(2);

        // ONE_TRACK reports success on an automatic advance but stays on index 2. A manual advance
        // moves on and wraps from 2 to 0.
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStopsOrWraps()
    {
        Playlist p = playlist(8, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        p.setCurrentIndex(5);
        // Shuffling after choosing index 5 puts 5 first in the order, which the check on
        // played.get(0) relies on.
        p.shuffle();

        List<Integer> played = new ArrayList<Integer>();
        played.add(p.getCurrentIndex());

        // With repeat off, the loop ends once next runs past the last track of the shuffled order.
        while (p.next(Playlist.AdvanceReason.AUTOMATIC))
        {
            played.add(p.getCurrentIndex());
        }

        assertEquals(8, played.size());
        // Eight entries that are all distinct means each of the eight tracks was played exactly
        // once.
        assertEquals(8, new HashSet<Integer>(played).size());
        assertEquals(5, (int) played.get(0));

        // previous walks the same order back
        assertTrue(p.previous());
        // The loop leaves the current track at played[7], so one step back must land on played[6].
        assertEquals(played.get(6), Integer.valueOf(p.getCurrentIndex()));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(played.get(7));
        // With repeat all switched on at the last shuffled track, next wraps to the first in the
        // order, which is 5.
        assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(5, p.getCurrentIndex());
    }
}
