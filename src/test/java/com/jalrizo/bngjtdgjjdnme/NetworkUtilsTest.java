/*
 * Checks NetworkUtils' answers against two inputs: the active network reported by the shadow
 * ConnectivityManager and the switches stored in default shared preferences. A download needs a
 * network and an auto-download switch that is not turned off. When wifi-only is on, it also needs
 * a wifi connection. The cache is used unless its own switch is off. Tests that call neither
 * helper rely on Robolectric's default connectivity and empty preferences.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private Context app;
    private ConnectivityManager cm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Replaces the active network with a connected one of the given type. The 0 is the subtype and
     * true marks it available.
     */
    private void connect(int type) {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void setPref(String key, boolean value) {
        // commit finishes the write before returning, so the NetworkUtils call that follows reads
        // the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    @Test
    public void networkIsAvailableOnlyWhileConnected() {
        // Nothing is set up before this line, so it relies on Robolectric's default active network
        // counting as available.
        assertTrue(NetworkUtils.isAvailable());
        // A null active network stands for having no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isAvailable());
    }

    @Test
    public void downloadIsAllowedOnAnyNetworkByDefault() {
        connect(ConnectivityManager.TYPE_MOBILE);
        assertTrue(NetworkUtils.isDownloadAllowed());
    }

    @Test
    public void noDownloadWithoutNetwork() {
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isDownloadAllowed());
    }

    @Test
    public void noDownloadWhenSwitchedOff() {
        connect(ConnectivityManager.TYPE_WIFI);
        setPref(NetworkUtils.KEY_AUTO_DOWNLOAD, false);
        assertFalse(NetworkUtils.isDownloadAllowed());
    }

    @Test
    public void wifiOnlyRefusesMobileDataAndAllowsWifi() {
        // The preference is set once. The two connect calls then swap only the network type, so
        // the two answers differ by network alone.
        setPref(NetworkUtils.KEY_WIFI_ONLY, true);
        connect(ConnectivityManager.TYPE_MOBILE);
        assertFalse(NetworkUtils.isDownloadAllowed());
        connect(ConnectivityManager.TYPE_WIFI);
        assertTrue(NetworkUtils.isDownloadAllowed());
    }

    @Test
    public void cacheIsUsedUnlessSwitchedOff() {
        assertTrue(NetworkUtils.isCacheEnabled());
        setPref(NetworkUtils.KEY_CACHE_ENABLED, false);
        assertFalse(NetworkUtils.isCacheEnabled());
    }
}
