package com.jalrizo.bngjtdgjjdnme;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The base of every screen. onCreate builds the screen's content through setContentView(), puts
 * the toolbar above it when isToolbarEnabled() (themed by R.attr.toolbar_theme and coloured with
 * R.attr.colorPrimary), shows Up when the parent named by getParentClassNamesArray() is reachable,
 * and hands the toolbar's colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";

    /** The toolbar, or null when the screen has none. */
    private Toolbar toolbar;

    /** The toolbar's text colour, or -1 if unknown. */
    private int toolbarTextColor = -1;

    /** The toolbar's background colour, or -1 if unknown. */
    private int toolbarColor = -1;

    /** @return the class names of the screens Up may return to, the first reachable one wins */
    public abstract String[] getParentClassNamesArray();

    /** @return true if Up leads to one of the parent screens */
    protected abstract boolean isParentReachable();

    /** @return true if the screen shows the toolbar */
    protected abstract boolean isToolbarEnabled();

    /** @return true if the screen is a detail screen, which always offers Up */
    protected abstract boolean isDetailActivity();

    /** @return true if the screen sets the window's status bar colour from the toolbar */
    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    /** @return the screen's title as the analytics stand-in logs it */
    protected abstract String getActivityTitleForAnalytics();

    /** @return the screen's type as the analytics stand-in logs it */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the toolbar's colours are known, after the screen's onCreate.
     * @param swatchColor The toolbar's background colour, or -1 if none
     * @param textColor The toolbar's text colour, or -1 to take it from the toolbar theme
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            addToolbar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stand-in for the analytics service: the screen view is logged.
        Log.i(TAG, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    /**
     * Puts a toolbar above the content view and makes it the action bar.
     */
    private void addToolbar() {
        int themeResId = resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId == 0) {
            themeResId = R.style.ThemeOverlay_AppCompat_Dark_ActionBar;
        }
        Context themed = new ContextThemeWrapper(this, themeResId);
        toolbar = new Toolbar(themed);
        toolbar.setId(R.id.toolbar);
        int backgroundColor = resolveColor(this, R.attr.colorPrimary, -1);
        if (backgroundColor != -1) {
            toolbar.setBackgroundColor(backgroundColor);
        }
        int textColor = resolveColor(themed, android.R.attr.textColorPrimary, -1);
        if (textColor != -1) {
            toolbar.setTitleTextColor(textColor);
        }
        toolbarTextColor = textColor;

        // The screen's own root moves below the toolbar, in a vertical column.
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(toolbar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (root != null) {
            content.removeView(root);
            column.addView(root, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        content.addView(column);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        if (getHandleCustomWindowColor() && (backgroundColor != -1)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            getWindow().setStatusBarColor(backgroundColor);
        }
        toolbarColor = backgroundColor;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has built its views by now, so they can take the colours.
        if (toolbar != null) {
            onToolbarSwatchReady(toolbarColor, toolbarTextColor);
        }
    }

    /**
     * Sets the toolbar's title.
     * @param titleResId The title's string resource
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        if (toolbar != null) {
            toolbar.setTitle(titleResId);
        }
    }

    /**
     * Finishes a screen's options menu: the item icons take the toolbar's text colour.
     * @param inflater The inflater the screen used
     * @param menu The menu
     * @param createActions true to make every item a toolbar action (shown if there is room)
     * @return true, so that the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu,
                                          boolean createActions) {
        int textColor = toolbarTextColor;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (createActions) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            Drawable icon = item.getIcon();
            if ((icon != null) && (textColor != -1)) {
                icon = icon.mutate();
                icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                item.setIcon(icon);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ActivityHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    private static int resolveColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        }
        finally {
            a.recycle();
        }
    }

    /**
     * Tells whether a screen's parent can be reached by Up.
     */
    public static class ActivityHelper {
        /**
         * @param activity The screen
         * @param themeFamily The screen's theme family; only "material" screens have the toolbar
         *                    that carries Up
         * @return true if one of the screen's parent classes is in the app
         */
        public boolean isReachable(AndromoActivity activity, String themeFamily) {
            return "material".equals(themeFamily) && (findParent(activity) != null);
        }

        static Class<?> findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        return Class.forName(name);
                    }
                    catch (ClassNotFoundException e) {
                        // Not in this build; try the next one
                    }
                }
            }
            return null;
        }
    }
}
