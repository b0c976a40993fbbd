package com.jalrizo.bngjtdgjjdnme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes for the player controls. A screen looks up its toolbar theme
 * (R.attr.toolbar_theme) in its own theme, wraps itself in that theme, and takes from it the
 * active colour (the toolbar's text colour) and the inactive colour for shuffle and repeat when
 * they are off; it also reads single colour attributes such as R.attr.colorPrimary.
 */
public final class ThemeUtils {

    /** Alpha factor for the inactive colour when the theme gives no android:disabledAlpha. */
    static final float DEFAULT_DISABLED_ALPHA = 0.5f;

    private ThemeUtils() {
    }

    /**
     * The resource id that a reference attribute (such as R.attr.toolbar_theme) holds in the
     * context's theme; 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context wrapped in a theme, for reading that theme's attributes. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour a colour attribute (such as R.attr.colorPrimary) holds in the context's theme,
     * whether given as a colour value or as a colour resource; 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return 0;
    }

    /**
     * The theme's primary text colour (android:textColorPrimary, its default state): the active
     * colour of the controls in a themed context from {@link #getThemedContext}. White when the
     * theme sets none.
     */
    public static int getTextColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * The inactive form of the active colour: the same colour with its alpha scaled by the
     * theme's android:disabledAlpha (0.5 when the theme sets none).
     */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float factor;
        try {
            factor = a.getFloat(0, DEFAULT_DISABLED_ALPHA);
        } finally {
            a.recycle();
        }
        int alpha = Math.round(Color.alpha(activeColor) * factor);
        return (alpha << 24) | (activeColor & 0x00FFFFFF);
    }
}
