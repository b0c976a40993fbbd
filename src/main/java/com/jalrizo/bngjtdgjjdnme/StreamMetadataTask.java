package com.jalrizo.bngjtdgjjdnme;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset, a remote file (http/https) or a file on the
 * device (a path or file:// location), with MediaMetadataRetriever. Answers
 * TrackInfoCallback.onTrackInfo with the tags, or with null when the file cannot be read.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    public StreamMetadataTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        if ((params == null) || (params.length == 0) || (params[0] == null)
                || (params[0].length() == 0)) {
            return null;
        }
        String location = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            }
            else if (location.startsWith("file://")) {
                retriever.setDataSource(location.substring("file://".length()));
            }
            else {
                retriever.setDataSource(location);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        if (callback != null) {
            callback.onTrackInfo(trackInfo);
        }
    }
}
