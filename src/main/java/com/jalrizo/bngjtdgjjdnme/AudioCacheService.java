/*
 * Keeps a map of audio cache entries (URI to local path and state) inside an Android service, and
 * exposes its read and update calls to bound clients. It starts downloader, saver and loader
 * services by intent, listens for their reply broadcasts, updates the map, and re-broadcasts the
 * result under its own action names. Status changes in the map go out as STATUS_CHANGE broadcasts
 * and also go to an optional bound listener. The loadedFile, pendingFile, savingFile and
 * loadingFile fields order cache-file work, so a new cache file is loaded only after the current
 * one has been saved. onCreate must run before the receivers exist, and onDestroy saves the loaded
 * file and drops the map.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheBinding {
  /**
   * Handles replies from the cache loader, but only a reply whose FILENAME matches loadingFile;
   * replies for other files are ignored.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.jalrizo.bngjtdgjjdnme.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME");

        if (filename != null && filename.equals(loadingFile)) {
          loadedFile = filename;
          // The whole map is replaced by the one carried in the reply, so every entry known before
          // the load is dropped.
          cache = (AudioCacheMap)intent.getParcelableExtra("com.jalrizo.bngjtdgjjdnme.extra.AUDIO_CACHE");

          // The pending file has now been loaded, so it is cleared; otherwise a later save reply
          // would load it again.
          if (filename.equals(pendingFile)) pendingFile = "";

          // The listener is set on the newly assigned map so status changes keep reaching
          // broadcastStatus and the bound listener, as in onCreate.
          cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheState state) {
              broadcastStatus(uri, state);

              if (listener != null)
                listener.onStatusChanged(uri, state);
            }
          });

          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME", filename);
          sendBroadcast(broadcast);

          // Clearing loadingFile lets loadCache accept this same filename again later.
          loading = false;
          loadingFile = "";
        }
      }
      else if ("com.jalrizo.bngjtdgjjdnme.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME");

        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);

          loading = false;
          loadingFile = "";
        }
      }
      else if ("com.jalrizo.bngjtdgjjdnme.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME");

        if (filename != null && filename.equals(loadingFile)) {
          broadcastError();

          loading = false;
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Handles replies from the cache saver for the file in savingFile; SAVED, CANCELLED and ERROR
   * all end the save and then start any load queued by queueLoad.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.jalrizo.bngjtdgjjdnme.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME");

        if (filename != null && filename.equals(savingFile)) {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME", filename);
          sendBroadcast(broadcast);

          saving = false;
          savingFile = "";

          // This is the second half of queueLoad: the file it queued is loaded only once the
          // previous cache file has finished saving. loadCache also clears pendingFile; it is
          // cleared again here.
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      }
      else if ("com.jalrizo.bngjtdgjjdnme.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME");

        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);

          saving = false;
          savingFile = "";

          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      }
      else if ("com.jalrizo.bngjtdgjjdnme.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME");

        if (filename != null && filename.equals(savingFile)) {
          broadcastError();

          saving = false;
          savingFile = "";

          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Mirrors downloader progress into the map for URIs the map already contains; replies for other
   * URIs are dropped.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.jalrizo.bngjtdgjjdnme.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI");

        if (uri != null && uri.length() > 0 && cache.contains(uri)) {
          String path = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.TO_PATH");

          cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_DOWNLOADING);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", uri);
          broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TO_PATH", path);
          sendBroadcast(broadcast);
        }
      }

      if ("com.jalrizo.bngjtdgjjdnme.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI");
        
        if (uri != null && uri.length() > 0 && cache.contains(uri)) {
          String path = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.TO_PATH");

          // The entry is marked finished before its state becomes DOWNLOADED.
          cache.setFinished(uri, true);
          cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

          // AUTOPLAY is passed through from the downloader reply so receivers know whether to
          // start playback.
          boolean autoplay = intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);

          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_DOWNLOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", uri);
          broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TO_PATH", path);
          broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", autoplay);
          sendBroadcast(broadcast);
        }
      }
      else if ("com.jalrizo.bngjtdgjjdnme.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI");

        // A cancelled download only changes the entry state; no broadcast is sent here beyond the
        // status-change broadcast from the map listener.
        if (uri != null && uri.length() > 0 && cache.contains(uri))
          cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
      }
      else if ("com.jalrizo.bngjtdgjjdnme.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI");

        if (uri != null && uri.length() > 0 && cache.contains(uri)) {
          cache.setStatus(uri, CacheItem.CacheState.ERROR);

          // A non-empty downloader message is sent in the FILE extra; with no message,
          // broadcastError sends an empty FILE instead.
          String message = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FILE", message);
            sendBroadcast(broadcast);
          }
          else
            broadcastError();
        }
      }
    }
  }

  /**
   * Actions accepted by onStartCommand; START and SET_ITEM are accepted but do nothing.
   */
  public static final String 
    ACTION_DOWNLOAD = "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
    ACTION_START = "com.jalrizo.bngjtdgjjdnme.AudioCache.action.START",
    ACTION_SET_ITEM = "com.jalrizo.bngjtdgjjdnme.AudioCache.action.SET_ITEM",
    ACTION_SAVE_CACHE = "com.jalrizo.bngjtdgjjdnme.AudioCache.action.SAVE_CACHE",
    ACTION_LOAD_CACHE = "com.jalrizo.bngjtdgjjdnme.AudioCache.action.LOAD_CACHE",
    ACTION_DELETE = "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE";

  /**
   * Actions this service broadcasts; each is sent with CATEGORY_DEFAULT.
   */
  public static final String 
    BROADCAST_DOWNLOADING = "com.jalrizo.bngjtdgjjdnme.AudioCache.broadcast.DOWNLOADING",
    BROADCAST_DOWNLOADED = "com.jalrizo.bngjtdgjjdnme.AudioCache.broadcast.DOWNLOADED",
    BROADCAST_ALREADY_IN_CACHE = "com.jalrizo.bngjtdgjjdnme.AudioCache.broadcast.ALREADY_IN_CACHE",
    BROADCAST_STATUS_CHANGE = "com.jalrizo.bngjtdgjjdnme.AudioCache.broadcast.STATUS_CHANGE",
    BROADCAST_CANCELLED = "com.jalrizo.bngjtdgjjdnme.AudioCache.broadcast.CANCELLED",
    BROADCAST_ERROR = "com.jalrizo.bngjtdgjjdnme.AudioCache.broadcast.ERROR",
    BROADCAST_LOADED = "com.jalrizo.bngjtdgjjdnme.AudioCache.broadcast.LOADED",
    BROADCAST_SAVED = "com.jalrizo.bngjtdgjjdnme.AudioCache.broadcast.SAVED",
    BROADCAST_DELETED = "com.jalrizo.bngjtdgjjdnme.AudioCache.broadcast.DELETED";

  private final Handler handler = new Handler();

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Starts as the shared EMPTY map until onCreate replaces it, and is null after onDestroy, which
   * is why the delegating methods below check for null.
   */
  private CacheBinding cache = AudioCacheMap.EMPTY;

  private CacheListener listener;

  /**
   * loadedFile names the cache file now in memory; pendingFile names a file waiting for a save to
   * finish before it is loaded.
   */
  private String loadedFile = "", pendingFile = "";
  private boolean saving, loading;
  /**
   * savingFile and loadingFile name the file with a save or load in flight; replies are matched
   * against them, and a second request for the same file is refused while they hold it.
   */
  private String savingFile, loadingFile;

  /**
   * Actually run the process of saving the cache.
   * @param filename 	filename to save to
   */
  private void saveCache(String filename) {
    // A save already running for the same filename is not started twice. The map must be an
    // AudioCacheMap because it is sent as a parcelable extra.
    if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile)) return;
    Intent intent = new Intent(this, AudioCacheSaver.class);
    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUDIO_CACHE", (AudioCacheMap)cache);
    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME", filename);

    saving = true;
    savingFile = filename;
    startService(intent);
  }

  @Override
  public final CacheItem getItem(String uri) {
    // The delegating methods from here on forward to the map and return empty defaults once
    // onDestroy has set it to null.
    return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
  }

  @Override
  public final String getCachePath() {
    return (cache != null) ? cache.getCachePath(): "";
  }

  @Override
  public final void setListener(CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public final void setProgress(String uri, int progress) {
    if (cache != null) cache.setProgress(uri, progress);
  }

  @Override
  public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
    if (cache != null) cache.setProgressAndStatus(uri, progress, state);
  }

  @Override
  public final void setStatus(String uri, CacheItem.CacheState state) {
    if (cache != null) cache.setStatus(uri, state);
  }

  @Override
  public final void setPath(String uri, String path) {
    if (cache != null) cache.setPath(uri, path);
  }

  @Override
  public final void setFinished(String uri, boolean finished) {
    if (cache != null) cache.setFinished(uri, finished);
  }

  /**
   * Returns true when the file is already present or a download was started, and false on bad
   * input or with no network. For example, with overwrite false and a cached entry whose file
   * exists, it sets READY, sends ALREADY_IN_CACHE and returns true. If the file is missing, it
   * falls through to a fresh download.
   */
  public final boolean download(String uri, boolean overwrite, final boolean autoplay) {
    if (cache == null || uri == null || uri.length() <= 0) return false;

    if (!overwrite && cache.isCached(uri)) {
      String path = cache.getPath(uri);
      if (new File(path).exists()) {

        cache.setStatus(uri, CacheItem.CacheState.READY);
        
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", uri);
        broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TO_PATH", path);
        broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);

        return true;
      }
    }

    // The network is checked only after the cache check, so cached files can be served offline.
    if (!NetworkUtils.isAvailable()) return false;

    // The entry becomes QUEUED before the downloader starts; the downloader's DOWNLOADING reply
    // moves it on.
    cache.setStatus(uri, CacheItem.CacheState.QUEUED); 

    // The cache folder is created first so the downloader can write into it.
    new File(cache.getCachePath()).mkdirs();
    
    String path = cache.createPath(uri);
    
    cache.setPath(uri, path);

    Intent downloader = new Intent(this, FileDownloader.class);
    downloader.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", uri);
    // The target path is read back from the map after setPath, so the downloader gets the path the
    // map stored.
    downloader.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TO_PATH", cache.getPath(uri));
    downloader.putExtra("com.jalrizo.bngjtdgjjdnme.extra.ACCEPT_HEADER", "audio/*");
    downloader.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", autoplay);
    // The downloader is always told not to overwrite; the overwrite argument here only decides
    // whether the cache check is skipped.
    downloader.putExtra("com.jalrizo.bngjtdgjjdnme.extra.OVERWRITE", false);
    ArrayList<String> unacceptable = new ArrayList<String>();
    unacceptable.add("text/html");
    downloader.putStringArrayListExtra("com.jalrizo.bngjtdgjjdnme.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
    startService(downloader);

    return true;
  }

  final void broadcastError() {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // FILE is sent empty here; the other error broadcasts put a message or URI there.
    broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FILE", "");
    sendBroadcast(broadcast);
  }	

  final void broadcastStatus(String file, CacheItem.CacheState state) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_STATUS_CHANGE);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The state is sent as its enum constant name, together with the URI in the FILE extra.
    broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.STATUS", state.name());
    broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FILE", file);
    sendBroadcast(broadcast);
  }	

  @Override
  public final boolean contains(String uri) { 
    return (cache != null) ? cache.contains(uri) : false; 
  }

  @Override
  public final boolean isCached(String uri) { 
    return (cache != null) ? cache.isCached(uri) : false; 
  }

  @Override
  public final CacheItem.CacheState getStatus(String uri) { 
    return (cache != null) ? cache.getStatus(uri) : CacheItem.CacheState.NONE; 
  }

  @Override
  public final String getPath(String uri) { 
    return (cache != null) ? cache.getPath(uri) : "";
  }

  @Override
  public final String getFileName(String uri) { 
    return (cache != null) ? cache.getFileName(uri) : "";
  }

  @Override
  public final String createPath(String uri) {
    return (cache != null) ? cache.createPath(uri) : "";
  }

  /**
   * Starts the loader service for filename unless that same file is already loading. The reply
   * comes back through AudioCacheLoaderReceiver, which swaps in the loaded map.
   */
  final void loadCache(String filename) {
    if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile)) return;

    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME", filename);

    loading = true;
    loadingFile = filename;
    startService(intent);

    // If this load was the queued one, it is no longer pending.
    if (filename.equals(pendingFile)) pendingFile = "";
  }

  /**
   * Loads the given cache file; a different cache that is already loaded is saved first
   * and the new one is loaded once saving has finished.
   */
  public final void queueLoad(String filename) {
    // filename must not be null. An empty name is ignored.
    if (filename.length() <= 0) return;

    // Nothing is loaded yet, so the file loads at once. For example, if loadedFile is "a.dat" and
    // queueLoad("b.dat") is called, pendingFile becomes "b.dat" and "a.dat" is saved; the saver
    // reply then loads "b.dat". Calling queueLoad("a.dat") would just clear pendingFile.
    if (loadedFile == null || loadedFile.length() == 0)
      loadCache(filename);
    else if (!filename.equals(loadedFile)) {
      pendingFile = filename;
      saveCache(loadedFile);
    }
    else pendingFile = "";
  }

  public final void cancelDownload(String uri) {
    if (cache == null || uri == null || uri.length() <= 0) return;

    CacheItem.CacheState status = cache.getStatus(uri);

    // The condition comes down to DOWNLOADING alone, so an entry that is only QUEUED gets no
    // cancel request.
    if (status != CacheItem.CacheState.QUEUED && status == CacheItem.CacheState.DOWNLOADING) {
      Intent cancel = new Intent("com.jalrizo.bngjtdgjjdnme.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
      cancel.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", uri);
      startService(cancel);
    }
  }

  public final boolean deleteCachedFile(final String uri) {
    // Deletion needs an available network and an entry the map reports as cached; otherwise
    // nothing happens and false is returned.
    if (cache == null || uri == null || uri.length() <= 0 || !NetworkUtils.isAvailable() || !cache.isCached(uri))
      return false;

    final String path = cache.getPath(uri);

    // Returns true whether deletion runs in the background, is skipped because the file is already
    // gone, or the path is empty. The real outcome arrives only as a DELETED or ERROR broadcast.
    if (path != null && path.length() > 0) {
      if (new File(path).exists()) {
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
          @Override
          public final void onComplete(boolean complete) {
            if (complete) {
              // These calls go through the service's own methods, so they are skipped if the map
              // was dropped before the task finished.
              setFinished(uri, false);
              setStatus(uri, CacheItem.CacheState.READY);

              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_DELETED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", uri);
              broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TO_PATH", path);
              sendBroadcast(broadcast);
            }
            else {
              // The error text is built from a string resource with the path, and the URI goes in
              // FILE, unlike the other error broadcasts.
              String message = getString(R.string.unable_to_delete_file, path);
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_ERROR);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE", message);
              broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FILE", uri);
              sendBroadcast(broadcast);
            }
          }
        });
        
        task.execute(path);
      } 
      else {
        // The file is already gone, so the entry is reset right away and no DELETED broadcast is
        // sent.
        cache.setFinished(uri, false);
        cache.setStatus(uri, CacheItem.CacheState.READY);
      }
    }
    
    return true;
  }

  /**
   * From Android 13 on, a receiver must say whether it is exported; RECEIVER_NOT_EXPORTED stops
   * other apps from sending to it.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(receiver, filter);
  }

  final void broadcastCancelled(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_CANCELLED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME", filename);
    sendBroadcast(broadcast);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new binder wrapping this service, so clients call the CacheBinding
    // methods directly.
    return new ServiceBinder<CacheBinding>(this);
  }

  @Override
  public void onCreate() {
    // The shared EMPTY map is replaced by a real map rooted at the app's cache folder.
    if (cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap(AudioCacheMap.getCacheFolder(this));

    cache.setListener(new CacheListener() {
      @Override
      public final void onStatusChanged(String uri, CacheItem.CacheState state) {
        broadcastStatus(uri, state);
        if (listener != null) listener.onStatusChanged(uri, state);
      }
    });

    // Each receiver is created and registered only once, and the save and load state is reset when
    // its receiver is registered.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, filter);
        saving = false;
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, filter);
        loading = false;
        loadingFile = "";
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so no saver reply for the save below is handled by this
    // instance.
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFile = "";
    }

    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }
    
    // Saving must run before the map is nulled, because saveCache returns early when the map is
    // null. savingFile was just cleared, so the duplicate check does not block it. An empty
    // loadedFile saves nothing.
    saveCache(loadedFile);

    if (cache != null) {
      cache.setListener(null);
    }
    
    // From here the delegating methods return their empty defaults.
    cache = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent and its action must not be null.
    final String action = intent.getAction();

    if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
      String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME");
      // A save or load without a filename uses a fixed default cache file name.
      if (filename == null || filename.length() == 0) filename = "com.jalrizo.bngjtdgjjdnme_cache.dat";
      saveCache(filename);
    }
    else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
      String filename = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FILENAME");
      if (filename == null || filename.length() == 0) filename = "com.jalrizo.bngjtdgjjdnme_cache.dat";
      loadCache(filename);
    }
    else if (action.equals(AudioCacheService.ACTION_START)) return START_NOT_STICKY;
    else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) return START_NOT_STICKY;
    else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
      // OVERWRITE and AUTOPLAY default to false when absent.
      download(
          intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI"),
          intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false));
    }
    else if (action.equals(AudioCacheService.ACTION_DELETE)) {
      deleteCachedFile(intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI"));
    }

    // Every action returns START_NOT_STICKY, so the system does not recreate the service after
    // killing it.
    return START_NOT_STICKY;	
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when a client binds again.
    return true;
  }
}
