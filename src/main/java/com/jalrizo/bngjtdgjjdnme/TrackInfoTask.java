package com.jalrizo.bngjtdgjjdnme;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track info lookups a screen runs for its info dialog and may cancel:
 * MetadataFetchTask (a live stream's status page), AssetInfoTask and StreamMetadataTask (a file's
 * tags). Each answers its listener on the main thread, and not at all once cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Reads artist, album and year from a retriever whose data source is set. Artist falls back
     * to the album artist, year to the date's first four characters.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (isBlank(artist)) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (isBlank(year)) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if ((date != null) && (date.length() >= 4)) {
                year = date.substring(0, 4);
            }
        }
        return new TrackInfo(trim(artist), trim(album), trim(year));
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try {
            retriever.release();
        }
        catch (Exception e) {
            // Nothing more to free.
        }
    }

    private static boolean isBlank(String s)
    {
        return (s == null) || (s.trim().length() == 0);
    }

    private static String trim(String s)
    {
        return (s != null) ? s.trim() : "";
    }
}
