/*
 * Checks that AppInfo gives the app_name string, both for the resource id that
 * AppInfo.getAppNameResId finds and when asked with an id of -1.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    @Test
    public void appNameComesFromTheLabelResource() {
        Context app = RuntimeEnvironment.getApplication();
        int resId = AppInfo.getAppNameResId(app);
        assertEquals(app.getString(R.string.app_name), AppInfo.getAppName(app, resId));
        assertEquals(app.getString(R.string.app_name), AppInfo.getAppName(app, -1));
    }
}
