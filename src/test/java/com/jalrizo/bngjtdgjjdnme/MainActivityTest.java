/*
 * Checks that the launcher lists the screens and that tapping the first row starts that screen's
 * activity. Under Robolectric no activity really starts, so the test reads the intent that the
 * shadow recorded.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheScreensAndOpensTheOneTapped() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The list is taken as the first child of the content frame, so this only works while the
        // launcher sets the ListView itself as its content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(launcher.getString(R.string.Audio292418_activity_title),
                list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.jalrizo.bngjtdgjjdnme.Audio292418", started.getComponent().getClassName());
    }
}
