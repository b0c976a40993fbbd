/*
 * Checks ThemeUtils against real theme resources under Robolectric: finding the toolbar overlay
 * named by the screen theme, reading its active and inactive text colours, getting 0 for an
 * attribute a theme leaves unset, and reading a colour attribute.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens' theme: AppTheme (a light AppCompat theme, disabledAlpha 0.26) whose toolbar_theme
 * is AppCompat's dark action bar overlay (white primary text).
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {
    /**
     * Wrapping the application in AppTheme makes attributes resolve through that theme, as on a
     * screen.
     */
    private final Context screen = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void toolbarThemeGivesActiveAndInactiveColours() {
        int toolbarTheme = ThemeUtils.resolveResourceId(screen, R.attr.toolbar_theme);
        Context toolbar = ThemeUtils.getThemedContext(screen, toolbarTheme);
        int active = ThemeUtils.getTextColor(toolbar);
        assertEquals(Color.WHITE, active);
        // White with alpha 0x42: 0.26 × 255 ≈ 66 = 0x42, so the theme's disabledAlpha is applied
        // to the active colour.
        assertEquals(0x42FFFFFF, ThemeUtils.getInactiveColor(toolbar, active));
    }

    @Test
    public void unsetThemeAttributeResolvesToZero() {
        Context plain = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.appcompat.R.style.Theme_AppCompat);
        // Theme_AppCompat does not define toolbar_theme, so the lookup gives 0.
        assertEquals(0, ThemeUtils.resolveResourceId(plain, R.attr.toolbar_theme));
    }

    @Test
    public void colourAttributeResolvesFromTheme() {
        assertEquals(0xFF3F51B5, ThemeUtils.resolveColor(screen, R.attr.colorPrimary));
    }
}
