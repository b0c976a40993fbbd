package com.jalrizo.bngjtdgjjdnme;

/**
 * The tags of a track file: artist, album and year, as TrackInfoTask's tag readers
 * (AssetInfoTask, StreamMetadataTask) find them. A missing tag is an empty string, never null.
 */
public class TrackInfo
{
    public String artist;
    public String album;
    public String year;

    public TrackInfo(String artist, String album, String year)
    {
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.year = (year != null) ? year : "";
    }
}
