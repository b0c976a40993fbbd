package com.jalrizo.bngjtdgjjdnme;

/**
 * Answers a tag reader (AssetInfoTask, StreamMetadataTask) on the main thread.
 */
public interface TrackInfoCallback
{
    /**
     * @param trackInfo the track's tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
