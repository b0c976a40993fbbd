package com.jalrizo.bngjtdgjjdnme;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current position, a shuffle order and the repeat and shuffle
 * modes that decide where next and previous go.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /** How the expandable entries of a playlist are expanded. */
    public enum ExpandMode
    {
        /** Only when asked for (the refresh action). */
        MANUAL,
        /** When the screen first loads the playlist. */
        AUTOMATIC
    }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason
    {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The setting that tells where the stand-in hosts are. A location in the resource arrays that
     * starts with STUBS_PREFIX is resolved against the system property STUBS_URL_PROPERTY.
     */
    static final String STUBS_PREFIX = "stubs:";
    static final String STUBS_URL_PROPERTY = "stubs.url";
    static final String STUBS_URL_DEFAULT = "http://localhost:8089";

    private static Random random = new Random();

    /** Identifies a playlist across loads: two instances with the same id are the same list. */
    public String id;
    public String name;
    public String description;
    /** The screen (activity class name) the playlist belongs to. */
    public String className;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    /** The player's state while this playlist is the service's; screens copy it across reloads. */
    public AudioService.PlaybackState playerState;
    /** The asset folder that asset tracks' locations are relative to, or null. */
    public String folder;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** order[i] is the item index played at shuffle position i. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    public Playlist(String id, String name, List<AudioItem> tracks)
    {
        this.id = id;
        this.name = name;

        if (tracks != null)
        {
            items.addAll(tracks);
        }

        order = new int[items.size()];

        for (int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }

        if (!items.isEmpty())
        {
            currentIndex = 0;
        }
    }

    /**
     * True when the screen's track_types name at least one entry (M3U, PLS, podcast feed) that
     * must be fetched and expanded into tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);

        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Type.parse(types[i]).isExpandable())
            {
                return true;
            }
        }

        return false;
    }

    /** Starts the shuffle order's random numbers afresh. */
    public static void reset()
    {
        random = new Random();
    }

    /** Resolves a "stubs:/path" location against the stubs.url setting. */
    static String resolveLocation(String location)
    {
        if (location != null && location.startsWith(STUBS_PREFIX))
        {
            String base = System.getProperty(STUBS_URL_PROPERTY, STUBS_URL_DEFAULT);

            if (base.endsWith("/"))
            {
                base = base.substring(0, base.length() - 1);
            }

            String path = location.substring(STUBS_PREFIX.length());

            return base + (path.startsWith("/") ? path : "/" + path);
        }

        return location;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null for an index out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The track at the current index, or null when there is none. */
    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** The location of the track at index, or null for an index out of range. */
    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An index out of range is ignored. */
    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of the first track that is the same track as item (AudioItem.areSame), or -1. */
    public int indexOf(AudioItem item)
    {
        if (item != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                if (AudioItem.areSame(items.get(i), item))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /** The index of the first track at this location, or -1. */
    public int indexOfUri(String uri)
    {
        if (uri != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                if (uri.equals(items.get(i).uri))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Draws a new shuffle order. The current track goes first, so a shuffle that starts now
     * plays every other track once before the order ends.
     */
    public void shuffle()
    {
        List<Integer> indexes = new ArrayList<Integer>();

        for (int i = 0; i < items.size(); i++)
        {
            if (i != currentIndex)
            {
                indexes.add(i);
            }
        }

        Collections.shuffle(indexes, random);

        if (isValidIndex(currentIndex))
        {
            indexes.add(0, currentIndex);
        }

        order = new int[indexes.size()];

        for (int i = 0; i < order.length; i++)
        {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track as the modes say. ONE_TRACK repeats the current track when it ends
     * by itself (AUTOMATIC), but a MANUAL next moves on. At the end of the order, OFF stays where
     * it is; the repeat modes start again from the first.
     * @return true when there is a track to play after the move
     */
    public boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }

        if (!isValidIndex(currentIndex))
        {
            currentIndex = itemAt(0);
            return true;
        }

        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC)
        {
            return true;
        }

        int position = positionOf(currentIndex) + 1;

        if (position >= items.size())
        {
            if (repeatMode == RepeatMode.OFF)
            {
                return false;
            }

            position = 0;
        }

        currentIndex = itemAt(position);
        return true;
    }

    /**
     * Moves to the previous track in the order. Before the first track, OFF stays on the first;
     * the repeat modes go to the last one.
     * @return true when the position moved
     */
    public boolean previous()
    {
        if (items.isEmpty() || !isValidIndex(currentIndex))
        {
            return false;
        }

        int position = positionOf(currentIndex) - 1;

        if (position < 0)
        {
            if (repeatMode == RepeatMode.OFF)
            {
                return false;
            }

            position = items.size() - 1;
        }

        currentIndex = itemAt(position);
        return true;
    }

    /** The item index at an order position; the shuffle order only counts in SHUFFLE mode. */
    private int itemAt(int position)
    {
        if (shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size())
        {
            return order[position];
        }

        return position;
    }

    private int positionOf(int index)
    {
        if (shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size())
        {
            for (int i = 0; i < order.length; i++)
            {
                if (order[i] == index)
                {
                    return i;
                }
            }
        }

        return index;
    }

    /** True for the same playlist (same id), possibly another instance of it. */
    public boolean isSameAs(Playlist other)
    {
        if (other == null)
        {
            return false;
        }

        if (other == this)
        {
            return true;
        }

        return id != null && id.equals(other.id);
    }

    /** True when other is this playlist or an equal one: same id and the same tracks in order. */
    public boolean matches(Object other)
    {
        if (other == this)
        {
            return true;
        }

        if (!(other instanceof Playlist))
        {
            return false;
        }

        Playlist that = (Playlist) other;

        if (!isSameAs(that) || that.items.size() != items.size())
        {
            return false;
        }

        for (int i = 0; i < items.size(); i++)
        {
            if (!AudioItem.areSame(items.get(i), that.items.get(i)))
            {
                return false;
            }
        }

        return true;
    }

    /** True when other plays the same tracks in the same shuffle order as this one. */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == this)
        {
            return true;
        }

        return matches(other) && java.util.Arrays.equals(order, other.order);
    }

    /**
     * Reads a playlist from a file in the app's storage and writes one to it. The file starts with
     * the time it was written (timestamp), so a caller can open it, check its age and only then
     * read the tracks. CANCEL sets state to CANCELLED from another thread; a read in progress
     * then stops and returns null.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was written (ms since the epoch), set by load. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject content;

        /** A loader that loads. */
        public PlaylistLoader()
        {
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        private static File fileOf(Context context, String filename)
        {
            return new File(context.getFilesDir(), filename);
        }

        /**
         * Opens the file and reads its timestamp. A missing file throws FileNotFoundException; a
         * file that cannot be parsed sets FAILED and throws IOException. Does nothing once
         * cancelled.
         */
        public void load(Context context, String filename) throws IOException
        {
            if (!begin())
            {
                return;
            }

            File file = fileOf(context, filename);

            if (!file.isFile())
            {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }

            try
            {
                content = new JSONObject(readAll(new FileInputStream(file)));
                timestamp = content.getLong("timestamp");
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            }

        }

        /** The playlist of the loaded file, or null if cancelled, failed or nothing was loaded. */
        public Playlist read(Context context)
        {
            if (content == null || !begin())
            {
                return null;
            }

            try
            {
                JSONArray tracks = content.getJSONArray("items");
                List<AudioItem> list = new ArrayList<AudioItem>();

                for (int i = 0; i < tracks.length(); i++)
                {
                    if (state == LoaderState.CANCELLED)
                    {
                        return null;
                    }

                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                            t.optString("description"), AudioItem.Type.parse(t.optString("type")));
                    item.artist = t.has("artist") ? t.getString("artist") : null;
                    item.album = t.has("album") ? t.getString("album") : null;
                    item.year = t.has("year") ? t.getString("year") : null;
                    list.add(item);
                }

                Playlist result = new Playlist(content.has("id") ? content.getString("id") : null,
                        content.has("name") ? content.getString("name") : null, list);
                result.description = content.has("description") ? content.getString("description") : null;
                result.className = content.has("className") ? content.getString("className") : null;
                result.folder = content.has("folder") ? content.getString("folder") : null;
                result.shuffleMode = ShuffleMode.valueOf(content.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(content.getString("repeatMode"));
                result.expandMode = ExpandMode.valueOf(content.getString("expandMode"));
                result.setCurrentIndex(content.getInt("currentIndex"));

                JSONArray order = content.getJSONArray("order");

                if (order.length() == list.size())
                {
                    result.order = new int[order.length()];

                    for (int i = 0; i < order.length(); i++)
                    {
                        result.order[i] = order.getInt(i);
                    }
                }

                return finish(result);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = LoaderState.FAILED;
                return null;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException
        {
            if (playlist == null)
            {
                throw new IOException("No playlist to save");
            }

            if (!begin())
            {
                return;
            }

            File file = fileOf(context, filename);
            File parent = file.getParentFile();

            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            {
                state = LoaderState.FAILED;
                throw new IOException("Cannot create " + parent);
            }

            String text;

            try
            {
                text = toJson(playlist, System.currentTimeMillis()).toString();
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }

            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");

            try
            {
                writer.write(text);
            }
            catch (IOException e)
            {
                state = LoaderState.FAILED;
                throw e;
            }
            finally
            {
                writer.close();
            }

            finish(playlist);
        }

        private boolean begin()
        {
            if (state == LoaderState.CANCELLED)
            {
                return false;
            }

            state = LoaderState.RUNNING;
            return true;
        }

        private Playlist finish(Playlist result)
        {
            synchronized (this)
            {
                if (state == LoaderState.CANCELLED)
                {
                    return null;
                }

                state = LoaderState.FINISHED;
            }

            return result;
        }

        private static JSONObject toJson(Playlist p, long time) throws JSONException
        {
            JSONObject o = new JSONObject();
            o.put("timestamp", time);
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("description", p.description);
            o.put("className", p.className);
            o.put("folder", p.folder);
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("expandMode", p.expandMode.name());
            o.put("currentIndex", p.currentIndex);

            JSONArray order = new JSONArray();

            for (int index : p.order)
            {
                order.put(index);
            }

            o.put("order", order);

            JSONArray tracks = new JSONArray();

            for (AudioItem item : p.items)
            {
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("type", item.type.name());
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                tracks.put(t);
            }

            o.put("items", tracks);
            return o;
        }
    }

    /**
     * Builds a playlist from a screen's track arrays. expand fetches the expandable entries (M3U,
     * PLS, podcast RSS) over HTTP and puts their tracks in their place; withResources takes the
     * arrays as they are and leaves the expandable entries out. build gives the playlist, or null
     * when expanding failed or was cancelled.
     */
    public static class PlaylistExpander
    {
        /** The id of the playlist to build (Playlist.id). */
        public String path;
        public String name;
        public String description;
        public String className;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandMode expandMode = ExpandMode.MANUAL;

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String name)
        {
            this.path = id;
            this.name = name;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops an expansion in progress, from any thread; build then gives null. */
        public void cancel()
        {
            synchronized (this)
            {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }

            HttpURLConnection c = connection;

            if (c != null)
            {
                c.disconnect();
            }
        }

        /** Adds the tracks of the screen's arrays, leaving out the entries that need expanding. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId)
        {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesResId);
            String[] titles = r.getStringArray(titlesResId);
            String[] descriptions = r.getStringArray(descriptionsResId);
            String[] types = r.getStringArray(typesResId);

            for (int i = 0; i < files.length; i++)
            {
                AudioItem.Type type = AudioItem.Type.parse(at(types, i));

                if (!type.isExpandable())
                {
                    tracks.add(new AudioItem(resolveLocation(files[i]), at(titles, i),
                            at(descriptions, i), type));
                }
            }

            return this;
        }

        /**
         * Adds the tracks of the arrays, fetching each expandable entry and adding the tracks it
         * lists. A failed fetch sets the failed state (build gives null); cancel stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types)
        {
            synchronized (this)
            {
                if (state == PlaylistLoader.LoaderState.CANCELLED)
                {
                    return this;
                }

                state = PlaylistLoader.LoaderState.RUNNING;
            }

            for (int i = 0; i < files.length; i++)
            {
                if (state != PlaylistLoader.LoaderState.RUNNING)
                {
                    return this;
                }

                AudioItem.Type type = AudioItem.Type.parse(at(types, i));
                String location = resolveLocation(files[i]);

                if (!type.isExpandable())
                {
                    tracks.add(new AudioItem(location, at(titles, i), at(descriptions, i), type));
                    continue;
                }

                try
                {
                    tracks.addAll(PlaylistParser.parse(type, fetch(location), location));
                }
                catch (IOException e)
                {
                    synchronized (this)
                    {
                        if (state == PlaylistLoader.LoaderState.RUNNING)
                        {
                            state = PlaylistLoader.LoaderState.FAILED;
                        }
                    }

                    return this;
                }
            }

            synchronized (this)
            {
                if (state == PlaylistLoader.LoaderState.RUNNING)
                {
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            }

            return this;
        }

        /** The playlist, or null after a failed or cancelled expansion. */
        public Playlist build()
        {
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED)
            {
                return null;
            }

            Playlist playlist = new Playlist(path, name, tracks);
            playlist.description = description;
            playlist.className = className;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandMode = expandMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }

            return playlist;
        }

        private String fetch(String location) throws IOException
        {
            HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            connection = c;

            try
            {
                if (state != PlaylistLoader.LoaderState.RUNNING)
                {
                    throw new IOException("Cancelled");
                }

                int code = c.getResponseCode();

                if (code != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + code + " for " + location);
                }

                // Read in pieces, so a cancel that came before the connection was made still stops
                // the transfer at the next piece.
                InputStream in = c.getInputStream();
                java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;

                try
                {
                    while ((n = in.read(buffer)) != -1)
                    {
                        if (state != PlaylistLoader.LoaderState.RUNNING)
                        {
                            throw new IOException("Cancelled");
                        }

                        body.write(buffer, 0, n);
                    }
                }
                finally
                {
                    in.close();
                }

                return body.toString("UTF-8");
            }
            finally
            {
                connection = null;
                c.disconnect();
            }
        }

        private static String at(String[] values, int i)
        {
            return (values != null && i < values.length) ? values[i] : "";
        }
    }

    static String readAll(InputStream in) throws IOException
    {
        Reader reader = new InputStreamReader(in, "UTF-8");

        try
        {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            int n;

            while ((n = reader.read(buffer)) != -1)
            {
                sb.append(buffer, 0, n);
            }

            return sb.toString();
        }
        finally
        {
            reader.close();
        }
    }
}
