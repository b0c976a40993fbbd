package com.jalrizo.bngjtdgjjdnme;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of one screen: a map from a track's URI to its CacheItem, with the folder
 * the files go to. It travels as a Parcelable between AudioCacheService and the services that
 * load and save it (AudioCacheLoader, AudioCacheSaver), which keep it in a file through
 * readFrom / writeTo. Every method is synchronized, as the saver reads the map on its own thread.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {
  /** The map that stands for no cache; AudioCacheService holds it until it is created. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap("");

  private static final String CACHE_FOLDER = "audio_cache";
  private static final int FILE_VERSION = 1;

  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
  private final String cachePath;
  private CacheListener listener;

  /**
   * @param cachePath the folder the cached files go to
   */
  public AudioCacheMap(String cachePath) {
    this.cachePath = (cachePath != null) ? cachePath : "";
  }

  /**
   * @return the folder, in the app's own storage, that the cached files of every screen go to
   */
  public static String getCacheFolder(Context context) {
    return new File(context.getFilesDir(), CACHE_FOLDER).getPath();
  }

  private CacheItem obtain(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  private void changeStatus(String uri, CacheItem item, CacheItem.CacheState state) {
    // Only a real change is reported, so that a state set again on every pass stays quiet.
    if (item.state == state) return;
    item.state = state;
    if (listener != null) listener.onStatusChanged(uri, state);
  }

  @Override
  public synchronized CacheItem getItem(String uri) {
    CacheItem item = items.get(uri);
    return (item != null) ? item : CacheItem.empty();
  }

  @Override
  public String getCachePath() {
    return cachePath;
  }

  @Override
  public synchronized void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public synchronized void setProgress(String uri, int progress) {
    if (uri == null) return;
    obtain(uri).progress = progress;
  }

  @Override
  public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
    if (uri == null) return;
    CacheItem item = obtain(uri);
    item.progress = progress;
    changeStatus(uri, item, state);
  }

  @Override
  public synchronized void setStatus(String uri, CacheItem.CacheState state) {
    if (uri == null) return;
    changeStatus(uri, obtain(uri), state);
  }

  @Override
  public synchronized void setPath(String uri, String path) {
    if (uri == null) return;
    obtain(uri).path = (path != null) ? path : "";
  }

  @Override
  public synchronized void setFinished(String uri, boolean finished) {
    if (uri == null) return;
    obtain(uri).finished = finished;
  }

  @Override
  public synchronized boolean contains(String uri) {
    return uri != null && items.containsKey(uri);
  }

  @Override
  public synchronized boolean isCached(String uri) {
    CacheItem item = (uri != null) ? items.get(uri) : null;
    return item != null && item.finished;
  }

  @Override
  public synchronized CacheItem.CacheState getStatus(String uri) {
    CacheItem item = (uri != null) ? items.get(uri) : null;
    return (item != null) ? item.state : CacheItem.CacheState.NONE;
  }

  @Override
  public synchronized String getPath(String uri) {
    CacheItem item = (uri != null) ? items.get(uri) : null;
    return (item != null) ? item.path : "";
  }

  @Override
  public synchronized String getFileName(String uri) {
    String path = getPath(uri);
    return (path.length() > 0) ? new File(path).getName() : "";
  }

  @Override
  public String createPath(String uri) {
    if (uri == null || uri.length() == 0) return "";
    // The last segment of the URI keeps the file's extension; the hash of the whole URI keeps
    // files of the same name from different places apart.
    String name = uri;
    int end = name.length();
    int query = name.indexOf('?');
    if (query >= 0) end = query;
    int fragment = name.indexOf('#');
    if (fragment >= 0 && fragment < end) end = fragment;
    name = name.substring(0, end);
    name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
    if (name.length() > 64) name = name.substring(name.length() - 64);
    return new File(cachePath, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
  }

  /**
   * Writes the entries (not the listener, not the folder) to a cache file.
   */
  public synchronized void writeTo(DataOutputStream out) throws IOException {
    out.writeInt(FILE_VERSION);
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.path);
      out.writeUTF(item.state.name());
      out.writeBoolean(item.finished);
      out.writeInt(item.progress);
    }
  }

  /**
   * Reads a map written by writeTo.
   * @param cachePath the folder of the new map
   * @throws IOException when the file is cut short or of another format
   */
  public static AudioCacheMap readFrom(DataInputStream in, String cachePath) throws IOException {
    if (in.readInt() != FILE_VERSION) throw new IOException("Unknown cache file version");
    AudioCacheMap map = new AudioCacheMap(cachePath);
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      String uri = in.readUTF();
      CacheItem item = new CacheItem();
      item.path = in.readUTF();
      try {
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
      }
      catch (IllegalArgumentException e) {
        throw new IOException("Unknown cache state", e);
      }
      item.finished = in.readBoolean();
      item.progress = in.readInt();
      map.items.put(uri, item);
    }
    return map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public synchronized void writeToParcel(Parcel dest, int flags) {
    dest.writeString(cachePath);
    dest.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      dest.writeString(entry.getKey());
      dest.writeString(item.path);
      dest.writeString(item.state.name());
      dest.writeInt(item.finished ? 1 : 0);
      dest.writeInt(item.progress);
    }
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(Parcel source) {
      AudioCacheMap map = new AudioCacheMap(source.readString());
      int count = source.readInt();
      for (int i = 0; i < count; i++) {
        String uri = source.readString();
        CacheItem item = new CacheItem();
        item.path = source.readString();
        item.state = CacheItem.CacheState.valueOf(source.readString());
        item.finished = source.readInt() != 0;
        item.progress = source.readInt();
        map.items.put(uri, item);
      }
      return map;
    }

    @Override
    public AudioCacheMap[] newArray(int size) {
      return new AudioCacheMap[size];
    }
  };
}
