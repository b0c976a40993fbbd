package com.jalrizo.bngjtdgjjdnme;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, how it is shown and what kind of source it is.
 * Parcelable, so screens can put it in bundles and intents.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kinds of entries a playlist's track_types array names. The resource strings are the
     * constant names in any case ("asset", "file", "live_stream", "m3u", "pls", "podcast").
     */
    public enum Type
    {
        /** A file packaged in the app's assets. */
        ASSET,
        /** A remote audio file, fetched over HTTP. */
        FILE,
        /** An Icecast/Shoutcast-style live stream. */
        LIVE_STREAM,
        /** An M3U list; expanding it gives its entries as tracks. */
        M3U,
        /** A PLS list; expanding it gives its entries as tracks. */
        PLS,
        /** A podcast RSS feed; expanding it gives its enclosures as tracks. */
        PODCAST;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** True for entries that stand for a list of tracks to be fetched. */
        public boolean isExpandable()
        {
            return this == M3U || this == PLS || this == PODCAST;
        }

        /** Parses a track_types entry; an unknown or empty entry counts as a remote FILE. */
        public static Type parse(String name)
        {
            if (name != null)
            {
                String key = name.trim().toUpperCase(java.util.Locale.US);

                for (Type t : values())
                {
                    if (t.name().equals(key))
                    {
                        return t;
                    }
                }
            }

            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = (uri != null) ? uri : "";
        this.title = (title != null) ? title : "";
        this.description = (description != null) ? description : "";
        this.type = (type != null) ? type : Type.FILE;
    }

    protected AudioItem(Parcel in)
    {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /** The item that stands for "no track": empty location, title and description. */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", Type.FILE);
    }

    /**
     * The same-track test: both null, or both with the same location. Titles and descriptions
     * may differ between two loads of one playlist.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        if (a == b)
        {
            return true;
        }

        if (a == null || b == null)
        {
            return false;
        }

        return a.uri.equals(b.uri);
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /**
     * The location is a web (http or https) address: the track is fetched over the network, and
     * sharing it can include its location.
     */
    public boolean isRemote()
    {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** A remote file that can be saved to the device; assets and live streams cannot. */
    public boolean isDownloadable()
    {
        return type == Type.FILE && isRemote();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
