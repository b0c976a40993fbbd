package com.jalrizo.bngjtdgjjdnme;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads a URI (extra FROM_URI) over HTTP to a file (extra TO_PATH), one request after the
 * other. Each request is answered with the broadcasts DOWNLOADING and then DOWNLOADED, CANCELLED
 * or ERROR (with extra ERROR_MESSAGE), carrying FROM_URI, TO_PATH and the request's AUTOPLAY.
 * Extras of a request: ACCEPT_HEADER (the Accept header sent), UNACCEPTABLE_MIME_TYPES (content
 * types refused as an error, e.g. an HTML error page), OVERWRITE (false keeps a file that is
 * already at TO_PATH and reports it DOWNLOADED). The data goes to TO_PATH + ".part" first and is
 * renamed when complete, so TO_PATH only ever holds a whole file.
 * The action CANCEL with FROM_URI stops that URI's running download or drops it from the queue.
 */
public class FileDownloader extends Service {
  private static final String ACTION_CANCEL = "com.jalrizo.bngjtdgjjdnme.FileDownloader.action.CANCEL";
  private static final String PREFIX = "com.jalrizo.bngjtdgjjdnme.FileDownloader.broadcast.";

  private HandlerThread thread;
  private Handler worker;
  private final Handler handler = new Handler();

  /** URIs handed to the worker and not done yet; a cancel only counts for these. */
  private final List<String> waiting = Collections.synchronizedList(new ArrayList<String>());
  private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
  private volatile boolean destroyed;

  private int pending, lastStartId;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    thread = new HandlerThread("FileDownloader");
    thread.start();
    worker = new Handler(thread.getLooper());
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    lastStartId = startId;
    if (intent == null) {
      if (pending == 0) stopSelf(startId);
      return START_NOT_STICKY;
    }

    if (ACTION_CANCEL.equals(intent.getAction())) {
      String uri = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI");
      if (uri != null && waiting.contains(uri)) cancelled.add(uri);
      if (pending == 0) stopSelf(startId);
      return START_NOT_STICKY;
    }

    pending++;
    final String uri = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI");
    waiting.add(uri);
    worker.post(new Runnable() {
      @Override
      public void run() {
        try {
          download(intent);
        }
        finally {
          waiting.remove(uri);
          // A cancel that came after the end of the download is dropped.
          if (uri != null && !waiting.contains(uri)) cancelled.remove(uri);
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (--pending == 0) stopSelf(lastStartId);
            }
          });
        }
      }
    });
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Requests still queued run out quickly as CANCELLED; a running download stops at its next
    // block.
    destroyed = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) thread.quitSafely();
    else thread.quit();
  }

  private boolean isCancelled(String uri) {
    return destroyed || cancelled.contains(uri);
  }

  private void download(Intent intent) {
    String from = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI");
    String to = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.TO_PATH");
    boolean autoplay = intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
    boolean overwrite = intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.extra.OVERWRITE", false);
    String accept = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.jalrizo.bngjtdgjjdnme.extra.UNACCEPTABLE_MIME_TYPES");

    if (from == null || from.length() == 0 || to == null || to.length() == 0) {
      reply("ERROR", from, to, autoplay, getString(R.string.download_failed, from, getString(R.string.download_no_location)));
      return;
    }
    if (isCancelled(from)) {
      reply("CANCELLED", from, to, autoplay, null);
      return;
    }

    File target = new File(to);
    if (!overwrite && target.exists()) {
      reply("DOWNLOADED", from, to, autoplay, null);
      return;
    }

    reply("DOWNLOADING", from, to, autoplay, null);

    File folder = target.getParentFile();
    if (folder != null) folder.mkdirs();
    File part = new File(to + ".part");

    HttpURLConnection connection = null;
    InputStream in = null;
    OutputStream out = null;
    try {
      URLConnection urlConnection = new URL(from).openConnection();
      if (!(urlConnection instanceof HttpURLConnection)) {
        reply("ERROR", from, to, autoplay, getString(R.string.download_failed, from, getString(R.string.download_not_http)));
        return;
      }
      connection = (HttpURLConnection)urlConnection;
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      connection.setInstanceFollowRedirects(true);
      if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);

      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        String reason = connection.getResponseMessage();
        reply("ERROR", from, to, autoplay, getString(R.string.download_http_error, from, code, (reason != null) ? reason : ""));
        return;
      }

      String type = connection.getContentType();
      if (isUnacceptable(type, unacceptable)) {
        reply("ERROR", from, to, autoplay, getString(R.string.download_unacceptable_type, from, type));
        return;
      }

      long length = connection.getContentLength();
      in = connection.getInputStream();
      out = new FileOutputStream(part);
      byte[] buffer = new byte[16 * 1024];
      long total = 0;
      int count;
      while ((count = in.read(buffer)) != -1) {
        if (isCancelled(from)) {
          out.close();
          out = null;
          part.delete();
          reply("CANCELLED", from, to, autoplay, null);
          return;
        }
        out.write(buffer, 0, count);
        total += count;
      }
      out.close();
      out = null;

      if (length >= 0 && total != length) {
        part.delete();
        reply("ERROR", from, to, autoplay, getString(R.string.download_failed, from, getString(R.string.download_incomplete)));
        return;
      }
      if (target.exists() && !target.delete()) {
        part.delete();
        reply("ERROR", from, to, autoplay, getString(R.string.download_failed, from, getString(R.string.download_not_replaced)));
        return;
      }
      if (!part.renameTo(target)) {
        part.delete();
        reply("ERROR", from, to, autoplay, getString(R.string.download_failed, from, getString(R.string.download_not_replaced)));
        return;
      }
      reply("DOWNLOADED", from, to, autoplay, null);
    }
    catch (IOException e) {
      if (out != null) {
        try { out.close(); } catch (IOException ignored) { }
        out = null;
      }
      part.delete();
      String reason = e.getMessage();
      reply("ERROR", from, to, autoplay, getString(R.string.download_failed, from, (reason != null) ? reason : e.toString()));
    }
    finally {
      if (out != null) {
        try { out.close(); } catch (IOException ignored) { }
      }
      if (in != null) {
        try { in.close(); } catch (IOException ignored) { }
      }
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * @return true if the content type (its parameters left out) is one of the refused ones; an
   * entry "type/*" refuses every subtype
   */
  private static boolean isUnacceptable(String type, List<String> unacceptable) {
    if (type == null || unacceptable == null) return false;
    int semicolon = type.indexOf(';');
    String mime = ((semicolon >= 0) ? type.substring(0, semicolon) : type).trim();
    for (String refused : unacceptable) {
      if (refused == null) continue;
      if (refused.endsWith("/*")) {
        if (mime.regionMatches(true, 0, refused, 0, refused.length() - 1)) return true;
      }
      else if (mime.equalsIgnoreCase(refused)) return true;
    }
    return false;
  }

  private void reply(String what, String from, String to, boolean autoplay, String message) {
    Intent broadcast = new Intent(PREFIX + what);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.setPackage(getPackageName());
    broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", from);
    broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TO_PATH", to);
    broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", autoplay);
    if (message != null) broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE", message);
    sendBroadcast(broadcast);
  }
}
