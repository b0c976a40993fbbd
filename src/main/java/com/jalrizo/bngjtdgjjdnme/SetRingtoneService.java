package com.jalrizo.bngjtdgjjdnme;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound.
 * <p>
 * Started with the extras AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder,
 * may be empty) and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM). It copies the track, an asset or a remote file already in the audio cache, into
 * the shared Ringtones, Notifications or Alarms folder, adds it to the media store, makes it the
 * default sound of that type and broadcasts RINGTONE_SET; when any step fails (a live stream, a
 * track not on the device, no permission to write the settings) it broadcasts ERROR. Both
 * broadcasts carry the RINGTONE_TYPE extra.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            action = BROADCAST_RINGTONE_SET;
        }
        catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        catch (RuntimeException e) {
            // SecurityException without the write-settings permission, a media store refusal ...
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        sendBroadcast(broadcast);
    }

    /** Copies the track, adds it to the media store and makes it the default sound of the type. */
    private void setSound(AudioItem item, String folder, int type) throws IOException
    {
        String directory = getDirectory(type);
        if (item == null) {
            throw new IOException("No track");
        }
        if (item.type.isLiveStream()) {
            throw new IOException("A live stream cannot be a sound: " + item.uri);
        }
        String fileName = getFileName(item.uri);
        String title = (item.title != null) && (item.title.length() > 0)
                ? item.title : fileName.substring(0, fileName.lastIndexOf('.'));
        String mimeType = getMimeType(fileName);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if ((item.artist != null) && (item.artist.length() > 0)) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }

        InputStream in = openTrack(item, folder);
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = addToMediaStore(in, directory, values);
            }
            else {
                uri = copyToFolder(in, directory, values);
            }
        }
        finally {
            in.close();
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Opens the track: an asset under the playlist's folder, or the audio cache's copy of a remote
     * file, or a file on the device.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset()) {
            String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (item.isRemote()) {
            String path = new AudioCacheMap(AudioCacheMap.getCacheFolder(this)).createPath(item.uri);
            if ((path != null) && new File(path).isFile()) {
                return new FileInputStream(path);
            }
            throw new FileNotFoundException("Not in the audio cache: " + item.uri);
        }
        String path = item.uri.startsWith("file://") ? item.uri.substring("file://".length()) : item.uri;
        return new FileInputStream(path);
    }

    /** Android 10 and later: a new media store entry in the shared folder, written through it. */
    private Uri addToMediaStore(InputStream in, String directory, ContentValues values) throws IOException
    {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        String relativePath = directory + "/";
        // An earlier copy of the same track is replaced. The media store refuses with a
        // SecurityException when there is none, or when it is not this app's; the new entry then
        // gets a name of its own.
        try {
            resolver.delete(collection,
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[] { relativePath, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) });
        }
        catch (SecurityException e) {
            // Nothing of ours to replace.
        }
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("The media store refused " + values);
        }
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("Cannot write " + uri);
            }
            try {
                copy(in, out);
            }
            finally {
                out.close();
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
        }
        catch (IOException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /** Before Android 10: a file in the shared folder, then its media store entry. */
    @SuppressWarnings("deprecation")
    private Uri copyToFolder(InputStream in, String directory, ContentValues values) throws IOException
    {
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot make " + folder);
        }
        File file = new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        }
        finally {
            out.close();
        }
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?",
                new String[] { file.getAbsolutePath() });
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("The media store refused " + file);
        }
        return uri;
    }

    private static String getDirectory(int type) throws IOException
    {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IOException("Not a sound type: " + type);
        }
    }

    /** The last part of the location, without a query, with an extension (.mp3 when it has none). */
    static String getFileName(String location)
    {
        String name = location;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._ -]", "_");
        if (name.length() == 0) {
            name = "sound";
        }
        if (name.lastIndexOf('.') <= 0) {
            name += ".mp3";
        }
        return name;
    }

    private static String getMimeType(String fileName)
    {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return (mimeType != null) ? mimeType : "audio/mpeg";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
