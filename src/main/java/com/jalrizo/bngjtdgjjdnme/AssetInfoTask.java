package com.jalrizo.bngjtdgjjdnme;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, opened by the screen as an AssetFileDescriptor, with
 * MediaMetadataRetriever. Answers TrackInfoCallback.onTrackInfo with the tags, or with null when
 * the file cannot be read. Closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        if ((params == null) || (params.length == 0) || (params[0] == null)) {
            return null;
        }
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            release(retriever);
            try {
                afd.close();
            }
            catch (IOException e) {
                // Already closed.
            }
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
