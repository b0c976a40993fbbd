package com.jalrizo.bngjtdgjjdnme;

/**
 * The metadata of a live stream as its server's status page gives it (MetadataFetchTask):
 * listener counts, whether the stream is up, the bitrate and the song playing now.
 * <p>
 * {@link #empty()} is one shared instance that stands for "no stream data"; screens compare
 * with it by identity.
 */
public class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    /** Nonzero when the stream is up (the status page's stream status). */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String songTitle;

    public StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /** The song playing now; empty when the server names none. */
    public String getSongTitle()
    {
        return songTitle;
    }

    /** The shared instance that stands for "no stream data". */
    public static StreamInfo empty()
    {
        return EMPTY;
    }
}
