/*
 * Runs one set of end-to-end tests for each audio screen the manifest declares, each test in a new
 * AppHost that opens the screen from the launcher. The tests act as a user does, through the
 * playlist rows and their context menus, the buttons and the toolbar menu. After each action they
 * let the app run with host.run or host.runUntil, then check both the views and the AudioService
 * or AudioCacheService behind them. Row positions are found by track type at run time, because
 * each screen builds its playlist from its own string arrays.
 */
package com.jalrizo.bngjtdgjjdnme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each job of an audio screen, run on every screen in the build, opened from the launcher.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * One parameter per screen name from AppHost.screens; the name also labels each run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws Exception {
        return AppHost.screens();
    }

    private final String screen;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a new host, so the services, the stub server and the copy of stubs/ all
        // start fresh.
        host = new AppHost();
        controller = host.open(screen);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Stops the stub server and clears the system properties the host set.
        host.stop();
    }

    private String[] array(String name) {
        // Looks up a resource named after the screen; for screen Audio1 and name track_titles this
        // is the array Audio1_track_titles.
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen + "_" + name, "array", activity.getPackageName()));
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /** The titles of the playlist's rows (all of them, also those scrolled out of sight). */
    private List<String> rowTitles() {
        PlaylistAdapter adapter = adapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** The titles of the tracks that need no expanding. */
    private List<String> plainTitles() {
        // track_titles and track_types are parallel arrays: entry i of each describes the same
        // configured track.
        String[] titles = array("track_titles");
        String[] types = array("track_types");
        List<String> plain = new ArrayList<String>();
        for (int i = 0; i < titles.length; i++) {
            // Expandable entries, such as a feed, turn into other rows, so only the rest are
            // expected by their configured titles.
            if (!AudioItem.Type.parse(types[i]).isExpandable()) {
                plain.add(titles[i]);
            }
        }
        return plain;
    }

    /** Runs the app until the playlist shows with its feeds expanded. */
    private void waitForPlaylist() throws Exception {
        // More rows than plain tracks means that an expandable entry has added its items; for
        // example, 3 plain tracks and a feed that adds 2 episodes give 5 rows, which is more than
        // 3.
        final int plain = plainTitles().size();
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowTitles().size() > plain;
            }
        });
    }

    /** The position of the first row whose track is of the type, or -1. */
    private int rowOfType(AudioItem.Type type) {
        PlaylistAdapter adapter = adapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    private View row(int position) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A view holder exists only for a row that has been laid out, so the list is scrolled to
        // the row and the app is run before the lookup.
        list.scrollToPosition(position);
        host.run();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int position, int entry) throws Exception {
        pick(position, entry);
        host.run();
    }

    /** Long-presses a row and picks an entry of its context menu; the app runs no further. */
    private void pick(int position, int entry) throws Exception {
        // The long press shows the context menu as an AlertDialog, which is taken as the latest
        // dialog.
        assertTrue(row(position).performLongClick());
        host.run();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched by their text; when no entry matches, nothing is clicked.
            if (activity.getString(entry).equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(entries).performItemClick(i);
            }
        }
    }

    /** Runs the app until the track info dialog shows the track. */
    private Dialog trackInfoDialog(final String title) throws Exception {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest dialog may still be an earlier one, or may not carry the title view
                // yet, so each pass checks both; startsWith allows text after the title.
                Dialog dialog = ShadowDialog.getLatestDialog();
                TextView titleText = (TextView) dialog.findViewById(R.id.title_text);
                return dialog.isShowing() && (titleText != null)
                        && titleText.getText().toString().startsWith(title);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private void click(int viewId) throws Exception {
        assertTrue(activity.findViewById(viewId).performClick());
        host.run();
    }

    private void menu(int itemId) throws Exception {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        host.run();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private boolean shown(int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** Whether a view shows and hides within a second of the app's time. */
    private boolean blinks(View view) throws Exception {
        int visibility = view.getVisibility();
        // Five runs of 200 ms each make one second of the app's time, compared against the
        // visibility at the start.
        for (int i = 0; i < 5; i++) {
            host.run();
            if (view.getVisibility() != visibility) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsThePlaylistWithTheFeedExpanded() throws Exception {
        // The feed's episodes join the plain tracks
        waitForPlaylist();
        assertTrue(rowTitles().toString(), rowTitles().containsAll(plainTitles()));
    }

    @Test
    public void controlsDriveThePlayerAndShowItsState() throws Exception {
        waitForPlaylist();
        int file = rowOfType(AudioItem.Type.FILE);
        // Tapping a FILE row plays that track on the host's single AudioService.
        assertTrue(row(file).performClick());
        host.run();
        final AudioService player = host.player();
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(rowTitles().get(file), player.getCurrentItem().title);
        assertEquals(player.getNowPlayingText(), text(R.id.track_title));
        // AppHost's media shadow makes every track 10 s long, which shows as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag of the bar to 5000 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.run();
        assertTrue(player.getPosition() >= 5000);
        assertTrue(text(R.id.time_current), text(R.id.time_current).startsWith("0:05"));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // The time blinks as before when the screen comes back, and no more once it is left
        boolean blinking = blinks(activity.findViewById(R.id.time_current));
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        View time = activity.findViewById(R.id.time_current);
        // The blinking is recorded rather than assumed, so this check holds whether or not the
        // screen blinks its time while paused.
        assertEquals("blinks when back", blinking, blinks(time));
        controller.pause().stop().destroy();
        // time belongs to the destroyed screen; its visibility must no longer change.
        assertTrue("blinks once left", !blinks(time));
        // A new instance opened from the launcher must pick up the player, which is still paused.
        controller = host.open(screen);
        activity = controller.get();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        click(R.id.next);
        // Next and prev move the playlist index one step each way from the FILE row, so a row must
        // exist after it.
        assertEquals(file + 1, player.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(file, player.getPlaylist().getCurrentIndex());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuKeptAcrossARestart() throws Exception {
        waitForPlaylist();
        // Each indicator tap shows a toast with the new mode; the first repeat tap selects
        // repeating the current track.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player().getRepeatMode());
        // The menu's repeat item then replaces the mode chosen with the button.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player().getRepeatMode());

        // The modes live in the player, so a new screen instance must show them checked in its
        // menu, and one more shuffle tap turns shuffle off.
        controller.pause().stop().destroy();
        activity = host.open(screen).get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoForAFileAndALiveStreamOrTellsItCannot() throws Exception {
        waitForPlaylist();
        int file = rowOfType(AudioItem.Type.FILE);
        final String uri = adapter().getItem(file).uri;
        // Tags are registered for the row's URI with an empty header map; the artist shows only if
        // the lookup uses an equal data source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        contextMenu(file, R.string.audio_context_menu_track_info);
        Dialog info = trackInfoDialog(rowTitles().get(file));
        assertEquals("Stub Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        int live = rowOfType(AudioItem.Type.LIVE_STREAM);
        contextMenu(live, R.string.audio_context_menu_track_info);
        info = trackInfoDialog(rowTitles().get(live));
        // The live stream's info comes from its status page on the stub server, and its text
        // starts with the online status.
        String stream = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stream, stream.startsWith(activity.getString(R.string.metadata_status_online)));
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // With the server stopped, the live lookup fails and the screen shows the
        // unable_to_get_track_info toast.
        host.server.stop();
        contextMenu(live, R.string.audio_context_menu_track_info);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Asked for just before the screen turns, an asset's info shows once it has turned
        int asset = rowOfType(AudioItem.Type.ASSET);
        String title = rowTitles().get(asset);
        // pick does not run the app, so the lookup is still pending when AppHost.turn recreates
        // the screen.
        pick(asset, R.string.audio_context_menu_track_info);
        host.turn(controller);
        trackInfoDialog(title);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundsButNoLiveStream() throws Exception {
        // Setting sounds needs mounted external storage and the write permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        waitForPlaylist();
        int asset = rowOfType(AudioItem.Type.ASSET);
        // entries and types are parallel arrays: each menu entry must set the default sound of the
        // matching type.
        int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < entries.length; i++) {
            contextMenu(asset, entries[i]);
            assertTrue(activity.getString(entries[i]),
                    RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]) != null);
        }
        // A live stream cannot become a sound; the toast names the kind it was asked for, here the
        // ringtone.
        contextMenu(rowOfType(AudioItem.Type.LIVE_STREAM), R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    private String sharedText() {
        // Sharing starts an ACTION_SEND activity whose text extra is returned.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesTheCurrentTrackAndAChosenOne() throws Exception {
        waitForPlaylist();
        int file = rowOfType(AudioItem.Type.FILE);
        assertTrue(row(file).performClick());
        host.run();
        menu(R.id.share);
        String text = sharedText();
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, rowTitles().get(file))));
        // For the playing track, the text starts with the listening_to phrase for its title and
        // ends with its URI.
        assertTrue(text, text.endsWith(host.player().getCurrentItem().uri));

        int live = rowOfType(AudioItem.Type.LIVE_STREAM);
        contextMenu(live, R.string.audio_context_menu_share);
        text = sharedText();
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, rowTitles().get(live))));
    }

    @Test
    public void refreshExpandsTheFeedSavesItAndReloadsItOnReturn() throws Exception {
        waitForPlaylist();
        // host.stubs is this test's own copy, so editing the feed leaves the stubs folder
        // untouched.
        File feed = new File(host.stubs, "feeds/podcast.rss");
        String original = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
        // A third episode goes in just before the channel's closing tag, with episode1.mp3 as its
        // file.
        Files.write(feed.toPath(), original.replace("</channel>", "<item><title>Episode Three</title>"
                + "<enclosure url=\"episode1.mp3\" type=\"audio/mpeg\"/></item></channel>").getBytes("UTF-8"));
        // The refresh action turns into a progress bar until the feed is expanded
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Called directly, so the refresh item's action view can be checked before the app runs.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.run();
        assertEquals(null, refresh.getActionView());
        assertTrue(rowTitles().toString(), rowTitles().contains("Episode Three"));

        // Back on the screen, it reloads the saved playlist, not the feed as it is now
        Files.write(feed.toPath(), original.getBytes("UTF-8"));
        // A reload makes new item objects, so the first row's reference must differ while the
        // added episode is still listed.
        AudioItem before = adapter().getItem(0);
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();
        assertTrue(adapter().getItem(0) != before);
        assertTrue(rowTitles().toString(), rowTitles().contains("Episode Three"));
    }

    @Test
    public void restartsQueuedDownloadsAndShowsEachTracksCacheState() throws Exception {
        waitForPlaylist();
        final int file = rowOfType(AudioItem.Type.FILE);
        String uri = adapter().getItem(file).uri;
        // A download queued earlier (say, while offline) ...
        host.<AudioCacheService>service(AudioCacheService.class.getName()).get()
                .setStatus(uri, CacheItem.CacheState.QUEUED);
        // ... is restarted when the screen comes back, and its row tells when it is done
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        // Re-finds the row on each pass, since a rebind can change its view, until its cache_state
        // text reads the downloaded string.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return activity.getString(R.string.cache_state_downloaded).equals(
                        ((TextView) row(file).findViewById(R.id.cache_state)).getText().toString());
            }
        });
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The toolbar title is the screen's own activity_title string, the same one the launcher
        // lists.
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                screen + "_activity_title", "string", activity.getPackageName())), toolbar.getTitle());
        // Up arrives as the android.R.id.home item; it must start MainActivity and finish the
        // screen.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
