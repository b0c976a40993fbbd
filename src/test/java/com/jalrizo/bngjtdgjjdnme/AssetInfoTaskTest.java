/*
 * Registers artist, album and year for the bundled sample.mp3 asset, runs AssetInfoTask on the
 * asset's descriptor and checks that the callback receives exactly those tags.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/**
 * The tags of an asset track, opened as the screens open it, read through Robolectric's
 * MediaMetadataRetriever (which answers the tags registered for the file).
 */
@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest {
    private TrackInfo result;

    @Test
    public void readsTheTagsOfAnAssetFile() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("sample.mp3");
        // The shadow answers tags only for an equal data source, so it is built from the same
        // asset's descriptor, start offset and length that the task is given.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");

        AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                result = trackInfo;
            }
        });
        task.execute(afd);
        // get blocks until the background step ends, but the callback runs on the main thread, so
        // the main looper is idled before result is read.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Asset Artist", result.artist);
        assertEquals("Asset Album", result.album);
        assertEquals("2015", result.year);
    }
}
