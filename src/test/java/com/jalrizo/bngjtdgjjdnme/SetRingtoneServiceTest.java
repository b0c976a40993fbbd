/*
 * Starts SetRingtoneService with the three extras the screens put in its intent and runs its
 * handler once through Robolectric. The run helper returns the action of the newest broadcast. An
 * asset track should become the default ringtone: the settings value must point at a media store
 * entry whose bytes equal the asset and whose row carries the title and IS_RINGTONE. A remote
 * track missing from the cache should end in the ERROR broadcast and leave the notification sound
 * unset.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * SetRingtoneService started as the screens start it, checked in the system settings, in
 * Robolectric's media store and in its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private String run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs onHandleIntent on the test thread, so the broadcast and settings are
        // in place when the call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException if the service sent no broadcast at all.
        return sent.get(sent.size() - 1).getAction();
    }

    /**
     * Copies the whole stream into memory in 4096-byte chunks and closes it even when a read
     * throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        finally {
            in.close();
        }
    }

    @Test
    public void setsAnAssetTrackAsTheDefaultRingtone() throws Exception {
        String action = run(new AudioItem("sample.mp3", "Asset Tune", "", AudioItem.Type.ASSET), "",
                RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET", action);
        // The ringtone setting holds a content URI as text, which is parsed here so the stored
        // audio can be opened and queried.
        Uri ringtone = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        // The bytes stored behind the ringtone URI must equal the asset file's bytes exactly.
        assertArrayEquals(read(app.getAssets().open("sample.mp3")),
                read(app.getContentResolver().openInputStream(ringtone)));
        Cursor c = app.getContentResolver().query(ringtone, new String[] {
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals("Asset Tune", c.getString(0));
            // IS_RINGTONE is stored as the integer 1 for true.
            assertEquals(1, c.getInt(1));
        }
        finally {
            c.close();
        }
    }

    @Test
    public void broadcastsAnErrorForARemoteTrackNotInTheCache() {
        // Here the folder is null and the type is the notification sound, unlike the asset test.
        String action = run(new AudioItem("http://localhost:1/audio/none.mp3", "Remote", "", AudioItem.Type.FILE),
                null, RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR", action);
        // A null setting means the service never wrote the notification sound.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }
}
