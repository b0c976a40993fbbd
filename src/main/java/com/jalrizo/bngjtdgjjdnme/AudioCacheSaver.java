package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of extra AUDIO_CACHE to a file of the app's storage (extra FILENAME) and
 * answers with the broadcast SAVED, CANCELLED or ERROR, naming the file in extra FILENAME. The
 * map goes to a temporary file first, which then replaces the old one, so a failed save leaves
 * the last good file in place.
 */
public class AudioCacheSaver extends IntentService {
  private static final String PREFIX = "com.jalrizo.bngjtdgjjdnme.AudioCacheSaver.broadcast.";

  private volatile boolean stopped;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME");
    AudioCacheMap map = intent.getParcelableExtra("com.jalrizo.bngjtdgjjdnme.extra.AUDIO_CACHE");
    if (filename == null || filename.length() == 0 || map == null) {
      reply("ERROR", filename);
      return;
    }

    File file = getFileStreamPath(filename);
    File temp = new File(file.getPath() + ".tmp");
    DataOutputStream out = null;
    try {
      out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
      map.writeTo(out);
      out.close();
      out = null;

      // A saver stopped while it wrote keeps the old file.
      if (stopped) {
        temp.delete();
        reply("CANCELLED", filename);
        return;
      }
      if (!temp.renameTo(file)) throw new IOException("Unable to replace " + file);
      reply("SAVED", filename);
    }
    catch (IOException e) {
      temp.delete();
      reply("ERROR", filename);
    }
    finally {
      if (out != null) {
        try { out.close(); } catch (IOException e) { }
      }
    }
  }

  private void reply(String what, String filename) {
    Intent broadcast = new Intent(PREFIX + what);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.setPackage(getPackageName());
    broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME", filename);
    sendBroadcast(broadcast);
  }

  @Override
  public void onDestroy() {
    stopped = true;
    super.onDestroy();
  }
}
