package com.jalrizo.bngjtdgjjdnme;

/**
 * Told of each change of an entry's state in a cache map.
 */
public interface CacheListener {
  void onStatusChanged(String uri, CacheItem.CacheState state);
}
