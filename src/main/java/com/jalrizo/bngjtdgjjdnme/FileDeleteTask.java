package com.jalrizo.bngjtdgjjdnme;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback, on the main thread, whether every
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onComplete(boolean complete);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean complete = true;
    for (String path : paths) {
      if (path == null || path.length() == 0) continue;
      File file = new File(path);
      // A file that is already gone counts as deleted.
      if (file.exists() && !file.delete()) complete = false;
    }
    return Boolean.valueOf(complete);
  }

  @Override
  protected void onPostExecute(Boolean complete) {
    if (callback != null) callback.onComplete(complete.booleanValue());
  }
}
