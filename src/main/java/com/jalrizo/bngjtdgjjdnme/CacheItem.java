package com.jalrizo.bngjtdgjjdnme;

/**
 * One entry of the download cache: where the track's file is kept, what is happening to it and
 * whether its download has finished. The map of entries is AudioCacheMap, keyed by track URI.
 */
public class CacheItem {
  /**
   * The states a cache entry goes through. The download states come from the downloader through
   * AudioCacheService; PLAYING, STREAMING, PAUSED and STOPPED are set by the screens from the
   * audio service's state.
   */
  public enum CacheState {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED
  }

  /** The file the track is (or will be) downloaded to; empty until a download is set up. */
  public String path = "";

  public CacheState state = CacheState.NONE;

  /** True once the whole file is on disk. */
  public boolean finished;

  /** The stored play position of the track, in milliseconds. */
  public int progress;

  /**
   * @return a new entry that stands for no track: NONE, no path, not finished
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
