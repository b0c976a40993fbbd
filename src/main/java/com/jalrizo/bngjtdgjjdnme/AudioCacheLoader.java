package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache map from a file of the app's storage (extra FILENAME) and answers with the
 * broadcast LOADED, which carries the map in extra AUDIO_CACHE, or with CANCELLED or ERROR; each
 * names the file in extra FILENAME. A file that does not exist yet loads as an empty map, so a
 * screen's first start begins with an empty cache that is saved under that name later.
 */
public class AudioCacheLoader extends IntentService {
  private static final String PREFIX = "com.jalrizo.bngjtdgjjdnme.AudioCacheLoader.broadcast.";

  private volatile boolean stopped;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME");
    if (filename == null || filename.length() == 0) {
      reply("ERROR", filename, null);
      return;
    }

    AudioCacheMap map;
    File file = getFileStreamPath(filename);
    if (!file.exists()) {
      map = new AudioCacheMap(AudioCacheMap.getCacheFolder(this));
    }
    else {
      DataInputStream in = null;
      try {
        in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        map = AudioCacheMap.readFrom(in, AudioCacheMap.getCacheFolder(this));
      }
      catch (IOException e) {
        reply("ERROR", filename, null);
        return;
      }
      finally {
        if (in != null) {
          try { in.close(); } catch (IOException e) { }
        }
      }
    }

    // A loader stopped while it read gives no map.
    if (stopped) reply("CANCELLED", filename, null);
    else reply("LOADED", filename, map);
  }

  private void reply(String what, String filename, AudioCacheMap map) {
    Intent broadcast = new Intent(PREFIX + what);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.setPackage(getPackageName());
    broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME", filename);
    if (map != null) broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUDIO_CACHE", map);
    sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }
}
