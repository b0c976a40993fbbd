package com.jalrizo.bngjtdgjjdnme;

/**
 * The cache as the screens see it: AudioCacheService implements it over its AudioCacheMap, and
 * the map implements it over its entries. Entries are keyed by the track's URI; setters create
 * the entry when it is missing.
 */
public interface CacheBinding {
  /** @return the entry for uri, or a new empty entry when there is none */
  CacheItem getItem(String uri);

  /** @return the folder the cached files go to */
  String getCachePath();

  void setListener(CacheListener listener);

  /** Stores the play position (ms) of the track. */
  void setProgress(String uri, int progress);

  void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state);

  void setStatus(String uri, CacheItem.CacheState state);

  void setPath(String uri, String path);

  void setFinished(String uri, boolean finished);

  boolean contains(String uri);

  /** @return true if the entry exists and its download has finished */
  boolean isCached(String uri);

  CacheItem.CacheState getStatus(String uri);

  String getPath(String uri);

  /** @return the file name part of the entry's path */
  String getFileName(String uri);

  /** @return a path in the cache folder for the track's file (the entry is not changed) */
  String createPath(String uri);
}
