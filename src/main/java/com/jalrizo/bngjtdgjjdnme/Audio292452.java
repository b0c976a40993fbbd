/*
 * Shows one playlist of audio tracks with player controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService keeps each track's cache state. onCreate either
 * builds a fixed playlist from resource arrays or asks Audio292452_PlaylistManager to load or
 * expand it. The manager's result comes back as a broadcast to PlaylistManagerReceiver, which
 * hands the list to the adapter and the service. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so the service fields are only usable between those
 * calls. Shuffle and repeat modes are kept in shared preferences and read back through
 * getShuffleMode and getRepeatMode.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the row callbacks of PlaylistAdapter: a tap on a row arrives in onItemClick and a
 * long press builds its menu in onCreateItemContextMenu, while the music control buttons all share
 * onClick.
 */
public class Audio292452 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean              sharedFlag                   = true;
    /**
     * Static, so every instance of the activity asks the same helper in isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();
    private int                         toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state, and
     * compared with the no_track string when playback stops or new now-playing text arrives.
     */
    private String                      statusText;
    /**
     * Null until audioServiceConnection connects and again after onDestroy, so the code around it
     * checks for null before use.
     */
    private AudioService                audioService;
    private AudioServiceReceiver        audioServiceReceiver;
    /**
     * Set to true just before bindService is called for the cache service and cleared when onStop
     * unbinds, so onStart does not bind a second time while a connection is pending.
     */
    private boolean                     cacheBound;
    /**
     * Null until the cache connection completes and again after onStop. While it is null the
     * download and delete menu actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService           audioCacheService;
    private SetRingtoneReceiver         setRingtoneReceiver;
    private PlaylistManagerReceiver     playlistManagerReceiver;
    private AudioCacheServiceReceiver   audioCacheServiceReceiver;
    /**
     * The one CacheSyncTask that may be running; startCacheSyncTask cancels it before starting a
     * replacement, and onStop cancels and clears it.
     */
    private CacheSyncTask               cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated anew in onCreateDialog and filled section by
     * section in onPrepareDialog.
     */
    private View                        trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView. onSaveInstanceState reads it from the
     * view, onCreate restores it and onPrepareDialog scrolls back to it when a description is
     * shown.
     */
    int                                 trackInfoScrollY;
    /**
     * Texts of the track info dialog sections; in onPrepareDialog a null or empty value hides that
     * section's heading, line and text.
     */
    String                              trackInfoTitle;
    String                              trackInfoAlbum;
    String                              trackInfoArtist;
    String                              trackInfoYear;
    String                              trackInfoShoutcast;
    String                              trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved across recreation so that onPrepareDialog of
     * the restored progress dialog can start the fetch again.
     */
    AudioItem                           pendingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask                        trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value gets an empty result at
     * once and no request. It is saved and restored with the instance state.
     */
    volatile String                     lastBadHtml;
    /**
     * Whether Playlist.isExpandable accepts the resource arrays. It decides whether onCreate and
     * onRestart go through the playlist manager and whether onStop saves the playlist.
     */
    private boolean                     playlistExpandable;
    /**
     * Checked by updateRecyclerAdapter and onServiceConnected, which start track 0 when it is set
     * and then clear it.
     */
    private boolean                     pendingRefresh;
    private boolean                     retainingConfig;
    protected RecyclerView              recyclerView;
    protected LinearLayoutManager       layoutManager;
    /**
     * Refresh action of the options menu, or null while the menu is not built or has no refresh
     * item. startRefreshAnimation defers through progressPending while it is null.
     */
    private MenuItem                    refreshMenuItem;
    /**
     * Set when the refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts the animation once it finds the refresh item. Saved with the instance state.
     */
    private boolean                     progressPending;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean                     needRefreshAction;
    /**
     * True while the track info dialog is up. It is saved so a recreated activity shows the dialog
     * again and loads the playlist with a max age of 0.
     */
    boolean                             showingTrackInfo;
    /**
     * The activity's own playlist. After onServiceConnected finds the same playlist in the
     * service, this field holds the service's object, so both share one list and its position.
     */
    private Playlist                    playlist;
    private CacheBinding                cacheHandle;
    private SeekBar                     seekBar;
    private TextView                    currentTimeView;
    private TextView                    totalTimeView;
    /**
     * Views cached on first lookup by their setters. trackTitleView is cleared in playTrack and
     * onStop so that the next updatePlaybackUi looks it up again and sets the title from the
     * service.
     */
    private TextView                    trackTitleView;
    private ImageButton                 playButton;
    private ImageButton                 pauseButton;
    /**
     * -1 until onCreate stores AppInfo.getAppNameResId in it; it is passed to AppInfo.getAppName
     * when a share text would be empty.
     */
    int                                 fallbackColor                = -1;
    /**
     * Ringtone request code (1, 2 or 3) and track index waiting on a permission answer. -1 means
     * nothing waits; every cancel, refusal and answer path sets both back to -1.
     */
    private int                         pendingRequestCode           = -1;
    private int                         pendingTrackIndex            = -1;
    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlayerType                  playerType                   = PlayerType.STREAM;
    private Toast                       toast                        = null;
    /**
     * Colour of the controls until applyColorTheme sets it; secondaryColor starts from the same
     * value and is later derived from themeColor.
     */
    private int                         themeColor                   = -536870913;
    private int                         secondaryColor               = -536870913;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean                     audioServiceBound            = false;
    /**
     * Set when bindService is called for the player so onStart does not bind again while a
     * connection is pending; onStop clears it together with audioServiceBound.
     */
    private boolean                     serviceBindRequested         = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean                     ringtoneMenuEnabled          = true;
    private boolean                     notificationMenuEnabled      = true;
    private boolean                     alarmMenuEnabled             = true;
    private boolean                     shareMenuEnabled             = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean                     shareOptionEnabled           = true;
    /**
     * Phase of the blinking paused time; the blinker flips it on each tick.
     */
    private boolean                     blinkVisible                 = false;
    /**
     * Created while the activity is constructed on the main thread, so the track info work posted
     * to it runs on that thread.
     */
    private final Handler               handler                      = new Handler();
    private int                         displayRotation              = -1;

    /**
     * Builds share text of the form title (album, artist, year), adding the uri for remote items,
     * and puts it into the listening_to string. For a local item with title Song, artist Band, no
     * album and year 1999 the description is "Song (Band, 1999)". Without a title the uri alone is
     * the description; with neither, or a null item, listening_to gets an empty description.
     */
    private String describeItem ( AudioItem item )
    {
        String description = "";
        if ( item != null )
        {
            String title = item.title;
            if ( title != null && title.length() > 0 )
            {
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;
                String trackDescription = title;
                // Parts are joined with ", " in the fixed order album, artist, year, and the
                // parentheses appear only when at least one of the three is present.
                if ( haveAlbum || haveArtist || haveGenre )
                {
                    trackDescription += " (";
                    if ( haveAlbum )
                    {
                        trackDescription += album;
                        if ( haveArtist )
                            trackDescription += ", " + artist;
                        if ( haveGenre )
                            trackDescription += ", " + genre;
                    }
                    else if ( haveArtist )
                    {
                        trackDescription += artist;
                        if ( haveGenre )
                            trackDescription += ", " + genre;
                    }
                    else if ( haveGenre )
                        trackDescription += genre;
                    trackDescription += ")";
                }
                // Remote items append their uri after a space so the shared text carries the
                // stream's address.
                if ( item.isRemote () )
                {
                    if ( trackDescription.length () > 0 )
                        trackDescription += " ";
                    trackDescription += item.uri;
                }
                description = trackDescription;
            }
            else
            {
                // With no title, a non-empty uri is the whole description.
                String location = item.uri;
                if ( location != null && location.length() > 0 )
                    description = item.uri;
            }
        }
        return getString ( R.string.listening_to, description);
    }

    /**
     * Sets a playlist track as ringtone, notification or alarm sound once storage write permission
     * is held. The request code and index are stored first because the rationale dialog and
     * onRequestPermissionsResult read the stored pair, not these arguments. With permission
     * already granted it acts at once and clears the pair; otherwise it asks, with or without a
     * rationale dialog first.
     */
    private void saveTrackWithPermission ( int requestCode, int index )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if ( ContextCompat.checkSelfPermission ( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // User has not granted this permission
            if ( ActivityCompat.shouldShowRequestPermissionRationale ( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // Explain to the user why we need to save files
                showPermissionDialog ( getString ( R.string.file_save_permission_request ), new DialogInterface.OnClickListener ()
                    {
                        @Override
                        public void onClick ( DialogInterface dialog, int which )
                        {
                            // Both dialog buttons share this listener, so which tells them apart;
                            // the negative button and any other value drop the pending request.
                            switch ( which )
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The answer arrives in onRequestPermissionsResult under the
                                    // stored code, which still holds the track index.
                                    ActivityCompat.requestPermissions ( Audio292452.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    // Dialog was cancelled or user didn't want to
                                    // grant permission
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener ()
                    {
                        @Override
                        public void onCancel ( DialogInterface dialog )
                        {
                            // Dialog was cancelled or user didn't want to grant permission
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    } );
            }
            else
                ActivityCompat.requestPermissions ( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
        }
        else
        {
            // Codes 1 to 3 map to the three RingtoneManager types; any other code only clears the
            // pending pair.
            switch ( requestCode )
            {
                case 1:
                {
                    setRingtone ( index, RingtoneManager.TYPE_RINGTONE );
                    break;
                }
                case 2:
                {
                    setRingtone ( index, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                }
                case 3:
                {
                    setRingtone ( index, RingtoneManager.TYPE_ALARM );
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio292452_PlaylistManager to load the saved playlist json file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter leads to
     * expandPlaylist. maxAgeMillis is passed on to the manager as is.
     */
    private void loadPlaylist ( long maxAgeMillis )
    {
        Intent intent = new Intent ( "com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.action.LOAD", null, this, Audio292452_PlaylistManager.class );
        intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292452_playlist.json" );
        intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService ( intent );
    }

    /**
     * Ends the track info lookup: the task is done. (The track info callback and fallback call it
     * as the progress dialog goes.)
     */
    void clearTrackInfoTask ()
    {
        trackInfoTask = null;
    }

    /**
     * Starts the track info dialog about to show at its top.
     */
    void resetTrackInfoScroll ()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Forgets the track whose info was asked for, so a recreation does not ask again.
     */
    void clearPendingItem ()
    {
        pendingTrackItem = null;
    }

    /**
     * Receives a stream's metadata result. The fetch state is cleared at once, and the dialog work
     * is posted through handler so the dialog calls run on the main thread whichever thread calls
     * in.
     */
    void showTrackInfo ( final AudioItem item, final StreamInfo result )
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if ( handler != null )
        {
            handler.post ( new Runnable ()
            {
                @Override
                public void run ()
                {
                    removeDialog ( DIALOG_GET_TRACK_INFO );
                    // Sections are separated with the platform line separator.
                    String newLine = System.getProperty ( "line.separator" );
                    // A null result and the StreamInfo.empty() instance (compared by identity)
                    // both show just the item title with no stream section.
                    if ( result == null || result == StreamInfo.empty () )
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A non-empty song title goes under the item title after an empty line;
                        // otherwise the title is the item title alone.
                        String songTitle = result.getSongTitle ();
                        if ( songTitle.length () > 0 )
                            trackInfoTitle = item.title + newLine + newLine + songTitle;
                        else
                            trackInfoTitle = item.title;
                        // Any non-zero online value counts as online. The stream section then
                        // lists status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, one per line.
                        String onlineStatus = result.online != 0 ? getString ( R.string.metadata_status_online ) : getString ( R.string.metadata_status_offline );
                        trackInfoShoutcast = onlineStatus + newLine +
                            getString ( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) + newLine +
                            getString ( R.string.metadata_peak_listeners, result.peakListeners ) + newLine +
                            getString ( R.string.metadata_max_listeners, result.maxListeners ) + newLine +
                            getString ( R.string.metadata_bitrate, result.bitrate );
                    }
                    // Streams fill no artist, album or year, so onPrepareDialog hides those
                    // sections, while the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset so the new dialog opens at the top instead of at an older scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog ( DIALOG_TRACK_INFO );
                    isNewHtml ( item.uri );
                }
            } );
        }
    }

    /**
     * Tints the shuffle button with themeColor while shuffling and with secondaryColor otherwise;
     * only the sequential branch also resets the drawable.
     */
    private void updateShuffleIndicator ( Playlist.ShuffleMode mode )
    {
        ImageButton imageButton = (ImageButton) findViewById ( R.id.indicator_shuffle );
        if ( imageButton != null )
        {
            switch ( mode )
            {
                case SHUFFLE:
                    imageButton.setColorFilter ( themeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable ( getResources ().getDrawable ( R.drawable.ic_shuffle_black_24dp ) );
                    imageButton.setColorFilter ( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Applies a play order to the activity's playlist and to the service's, saves it under
     * PLAYLIST_MODE and toasts msg when it is non-empty. The indicator is updated even when
     * neither playlist exists.
     */
    private void setShuffleMode ( Playlist.ShuffleMode playOrder, String msg )
    {
        Playlist servicePlaylist;
        if ( playlist != null )
        {
            playlist.shuffleMode = playOrder;
            if ( playOrder == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle ();
        }
        servicePlaylist = null;
        if ( audioService != null )
            servicePlaylist = audioService.getPlaylist ();
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = playOrder;
            // The service list is reshuffled only when there is no activity list or its order
            // differs from the activity list's (hasSameOrder), which keeps the two in the same
            // order when the first shuffle already reached it.
            if ( playOrder == Playlist.ShuffleMode.SHUFFLE && ( playlist == null || !servicePlaylist.hasSameOrder ( playlist ) ) )
                servicePlaylist.shuffle ();
        }
        updateShuffleIndicator ( playOrder );
        // Same preference file and key that getShuffleMode reads; the enum name is stored so
        // valueOf can turn it back.
        SharedPreferences prefs = getSharedPreferences ( "com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit ();
            if ( editor != null )
            {
                String name = playOrder.name ();
                editor.putString ( "PLAYLIST_MODE", name );
                // commit writes before returning, so the next getShuffleMode already reads the new
                // mode.
                editor.commit ();
            }
        }
        if ( msg != null && msg.length () > 0 )
            showToast ( msg );
    }

    /**
     * Repeat-one and repeat-all get their own icons tinted with themeColor; off uses the repeat
     * icon in secondaryColor.
     */
    private void updateRepeatIndicator ( Playlist.RepeatMode repeat )
    {
        ImageView imageView = (ImageView) findViewById ( R.id.indicator_repeat );
        if ( imageView != null )
        {
            switch ( repeat )
            {
                case ONE_TRACK:
                    imageView.setImageDrawable ( getResources ().getDrawable ( R.drawable.ic_repeat_one_black_24dp ) );
                    imageView.setColorFilter ( themeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable ( getResources ().getDrawable ( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter ( ThemeUtils.resolveColor ( this, R.attr.colorPrimary ) );
                    imageView.setColorFilter ( themeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable ( getResources ().getDrawable ( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter ( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, saves it under REPEAT_MODE
     * and toasts msg when given. onClick cycles OFF, ONE_TRACK and ALL_TRACKS through it, and the
     * options menu sets a mode directly.
     */
    private void setRepeatMode ( Playlist.RepeatMode repeat, String msg )
    {
        if ( audioService != null )
            audioService.setRepeatMode ( repeat );
        if ( playlist != null )
            playlist.repeatMode = repeat;
        updateRepeatIndicator ( repeat );
        SharedPreferences prefs = getSharedPreferences ( "com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit ();
            if ( editor != null )
            {
                String name = repeat.name ();
                editor.putString ( "REPEAT_MODE", name );
                editor.commit ();
            }
        }
        if ( msg != null && msg.length () > 0 )
            showToast ( msg );
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelListener
     * covers a back press that closes the dialog without a button.
     */
    private void showPermissionDialog ( String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder ( this )
            .setMessage ( message )
            .setPositiveButton ( android.R.string.ok, okListener )
            .setNegativeButton ( android.R.string.cancel, okListener )
            .setOnCancelListener ( cancelListener )
            .create ().show ();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when isPlaying is true and the service
     * is playing this activity's playlist, so playback of another playlist leaves play showing
     * here.
     */
    private void updatePlayPauseButtons ( boolean isPlaying )
    {
        boolean playing = isPlaying && isPlayingThisPlaylist ();
        
        if ( playButton == null )
            playButton = (ImageButton) findViewById ( R.id.play );
        if ( playButton != null )
        {
            if ( playing )
                playButton.setVisibility ( View.GONE );
            else
                playButton.setVisibility ( View.VISIBLE );
        }
        
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById ( R.id.pause );
        if ( pauseButton != null )
        {
            if ( playing )
                pauseButton.setVisibility ( View.VISIBLE );
            else
                pauseButton.setVisibility ( View.GONE );
        }
    }

    // true when a cached copy of the given item exists on disk
    private boolean cacheFileExists ( AudioCacheService cacheService, String uri )
    {
        // False for a null service or a null or empty uri before any path is built; otherwise the
        // service maps the uri to a file path.
        return cacheService != null && uri != null && uri.length () > 0 && new File ( cacheService.getPath ( uri ) ).exists ();
    }

    /**
     * True for any non-null string other than lastBadHtml; onPrepareDialog uses it to decide
     * whether to fetch a live stream's info.
     */
    private boolean isNewHtml ( String html )
    {
        return html != null && !html.equals ( lastBadHtml );
    }

    /**
     * Stores the request and index, then asks through a dialog to open the system screen that
     * grants this package write access to system settings. onActivityResult picks the stored pair
     * up again when that screen returns.
     */
    private void requestWriteSettings ( int requestCode, int index )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog ( getString ( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener ()
            {
                @Override
                public void onClick ( DialogInterface dialog, int which )
                {
                    switch ( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent ( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData ( Uri.parse ( "package:com.jalrizo.bngjtdgjjdnme" ) );
                            // The result comes back to onActivityResult under
                            // REQUEST_CODE_WRITE_SETTINGS.
                            startActivityForResult ( intent, REQUEST_CODE_WRITE_SETTINGS );
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            // Dialog was cancelled or user didn't want to
                            // grant permission
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener ()
        {
            @Override
            public void onCancel ( DialogInterface dialog )
            {
                // Dialog was cancelled or user didn't want to grant permission
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        } );
    }

    // hands the new playlist to the service, keeping the current track position when it is the same playlist
    private void replaceServicePlaylist ( Playlist newPlaylist )
    {
        // Does nothing without a service or a new list. When the service holds no list, the new
        // one is handed over directly without keeping any position.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist oldPlaylist = audioService.getPlaylist ();
            if ( oldPlaylist != null )
            {
                // Playlist.reset is called before the lists are compared.
                Playlist.reset ();
                // When the service's list does not match the activity's current list, the new list
                // must still be the same playlist as the service's (isSameAs), or the method
                // returns without touching the service.
                if ( !oldPlaylist.matches ( playlist ) )
                {
                    // the old and new playlists are not the same playlist object
                    if ( !oldPlaylist.isSameAs ( newPlaylist ) )
                        return;
                    // The service list's current index is kept when its item is the one the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri. If the playing uri sits at position 4 of
                    // the new list, the new list's current index becomes 4.
                    int index = oldPlaylist.getCurrentIndex ();
                    if ( index == -1 || !AudioItem.areSame ( oldPlaylist.getItem ( index ), audioService.getCurrentItem () ) )
                    {
                        AudioItem current = audioService.getCurrentItem ();
                        if ( current != null )
                        {
                            index = newPlaylist.indexOf ( current );
                            if ( index == -1 )
                                index = newPlaylist.indexOfUri ( current.uri );
                        }
                        else
                            index = -1;
                    }
                    // An index of -1, or one outside the new list, leaves newPlaylist's own
                    // current index unchanged.
                    if ( newPlaylist.isValidIndex ( index ) )
                        newPlaylist.setCurrentIndex ( index );
                }
                // The new list takes over the service's playback state before the service gets it.
                newPlaylist.playerState = audioService.getState ();
            }
            audioService.setPlaylist ( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast so quick messages replace its text instead of queueing; a null or empty
     * message shows nothing.
     */
    private void showToast ( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText ( this, "", Toast.LENGTH_SHORT );
            if ( toast != null )
            {
                toast.setText ( message );
                toast.show ();
            }
        }
    }

    /**
     * A themeColor of -1 means no colour was given: the text colour of the toolbar theme is used,
     * and themeColor keeps its old value when that theme attribute resolves to 0. The play, pause,
     * previous and next buttons, the title and both times take themeColor; the shuffle and repeat
     * indicators take secondaryColor.
     */
    private void applyColorTheme ( int themeColor )
    {
        if ( themeColor == -1 )
        {
            int resId = ThemeUtils.resolveResourceId ( this, R.attr.toolbar_theme );
            if ( resId != 0 )
            {
                this.themeColor = ThemeUtils.getTextColor ( ThemeUtils.getThemedContext ( this, resId ) );
            }
        }
        else
            this.themeColor = themeColor;
        // secondaryColor equals themeColor unless the toolbar theme exists, in which case
        // ThemeUtils.getInactiveColor derives it from themeColor.
        secondaryColor = this.themeColor;
        int resourceId = ThemeUtils.resolveResourceId ( this, R.attr.toolbar_theme );
        if ( resourceId != 0 )
        {
            secondaryColor = ThemeUtils.getInactiveColor ( ThemeUtils.getThemedContext ( this, resourceId ), this.themeColor );
        }
        ImageView buttonImage = (ImageView) findViewById ( R.id.play );
        if ( buttonImage != null )
        {
            buttonImage.setColorFilter ( this.themeColor, PorterDuff.Mode.SRC_IN );
        }
        buttonImage = (ImageView) findViewById ( R.id.pause );
        if ( buttonImage != null )
        {
            buttonImage.setColorFilter ( this.themeColor, PorterDuff.Mode.SRC_IN );
        }
        TextView textView = (TextView) findViewById ( R.id.track_title );
        if ( textView != null )
        {
            textView.setTextColor ( this.themeColor );
        }
        textView = (TextView) findViewById ( R.id.time_current );
        if ( textView != null )
        {
            textView.setTextColor ( this.themeColor );
        }
        buttonImage = (ImageView) findViewById ( R.id.prev );
        if ( buttonImage != null )
        {
            buttonImage.setColorFilter ( this.themeColor, PorterDuff.Mode.SRC_IN );
        }
        buttonImage = (ImageView) findViewById ( R.id.next );
        if ( buttonImage != null )
        {
            buttonImage.setColorFilter ( this.themeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView indicatorImage = (ImageView) findViewById ( R.id.indicator_shuffle );
        if ( indicatorImage != null )
        {
            indicatorImage.setColorFilter ( secondaryColor, PorterDuff.Mode.SRC_IN );
        }
        indicatorImage = (ImageView) findViewById ( R.id.indicator_repeat );
        if ( indicatorImage != null )
        {
            indicatorImage.setColorFilter ( secondaryColor, PorterDuff.Mode.SRC_IN );
        }
        textView = (TextView) findViewById ( R.id.time_total );
        if ( textView != null )
        {
            textView.setTextColor ( this.themeColor );
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists and that the index
     * names an item, and toasts at the first failure. It then refuses live streams, and ringtones
     * on a device without a phone radio. Otherwise SetRingtoneService gets the item, the playlist
     * folder and the type.
     */
    private void setRingtone ( int trackIndex, int ringtoneType )
    {
        if ( Environment.MEDIA_MOUNTED.equals ( Environment.getExternalStorageState () ) )
        {
            if ( playlist != null )
            {
                AudioItem audioItem = playlist.isValidIndex ( trackIndex ) ? playlist.getItem ( trackIndex ) : null;
                if ( audioItem != null )
                {
                    if ( audioItem.type.isLiveStream () )
                        Toast.makeText ( this, getString ( R.string.unable_to_set_live_stream, getTypeName ( ringtoneType ) ), Toast.LENGTH_LONG ).show ();
                    else if ( !isPhoneCapable () && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                        Toast.makeText ( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show ();
                    else
                    {
                        Intent intent = new Intent ( this, SetRingtoneService.class );
                        intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", audioItem );
                        intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService ( intent );
                    }
                }
                else
                    Toast.makeText ( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show ();
            }
            else
                Toast.makeText ( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show ();
        }
        else
            Toast.makeText ( this, getString ( R.string.unable_to_set_no_external_storage, getTypeName ( ringtoneType ) ), Toast.LENGTH_LONG ).show ();
    }

    /**
     * Caches the view on first use; the text is dropped while the layout has no time_total view.
     */
    private void setTotalTimeText ( String text )
    {
        if ( totalTimeView == null )
            totalTimeView = (TextView) findViewById ( R.id.time_total );
        if ( totalTimeView != null )
            totalTimeView.setText ( text );
    }

    /**
     * Moves the playlist to index, hands it to the service and sends the service its play action
     * with TRACK_INDEX. The item is checked through the adapter, so the index must also be valid
     * there. When the binding is gone it binds again and the UI updates from onServiceConnected;
     * otherwise the seek bar and buttons update now.
     */
    private void playTrack ( int index )
    {
        if ( playlist != null )
            playlist.setCurrentIndex ( index );
        // recyclerView is used without a null check; onCreate sets it before any row can be
        // tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
        AudioItem item = adapter != null ? adapter.getItem ( index ) : null;
        if ( item != null && audioService != null )
        {
            audioService.setPlaylist ( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay ( false );
            Intent intent = new Intent ( audioService.getPlayAction (), null, this, audioService.getClass () );
            intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index );
            startService ( intent );
            // Cleared so updatePlaybackUi finds it null and sets the title from the service's
            // now-playing text.
            trackTitleView = null;
            if ( !audioServiceBound )
            {
                serviceBindRequested = true;
                bindService ( intent, audioServiceConnection, BIND_AUTO_CREATE );
            }
            else
                updatePlaybackUi ();
        }
    }

    private void setCurrentTimeText ( String text )
    {
        if ( currentTimeView == null )
            currentTimeView = (TextView) findViewById ( R.id.time_current );
        if ( currentTimeView != null )
            currentTimeView.setText ( text );
    }

    /**
     * Returns the lowercase type name with "_event" appended, that is "audio_event".
     */
    private static String getEventName ()
    {
        return "Audio".toLowerCase () + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass one of the three.
     */
    private String getTypeName ( int ringtoneType )
    {
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString ( R.string.ringtone );
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString ( R.string.notification_sound );
            case RingtoneManager.TYPE_ALARM:
                return getString ( R.string.alarm_sound );
            default:
                throw new IllegalArgumentException ( "Invalid type: " + ringtoneType );
        }
    }

    private void setTrackTitle ( String text )
    {
        // statusText is set even when the view is missing, so the saved state still holds the last
        // title.
        statusText = text;
        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById ( R.id.track_title );
        if ( trackTitleView != null )
            trackTitleView.setText ( text );
    }

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_TRACK_INFO                = 2;
    private static final int DIALOG_GET_TRACK_INFO            = 3;
    /**
     * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS      = 50;
    /**
     * Codes 1 to 3 match the switch in saveTrackWithPermission and the cases in
     * onRequestPermissionsResult, and equal the context menu groups that start them.
     */
    private static final int REQUEST_CODE_WRITE_RINGTONE      = 1;
    private static final int REQUEST_CODE_WRITE_NOTIFICATION  = 2;
    private static final int REQUEST_CODE_WRITE_ALARM         = 3;

    /**
     * Builds a playlist with the current shuffle and repeat modes and sets it as the manager's
     * current playlist, then asks the manager to expand it from the four resource arrays and save
     * the result to the json file. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver; the refresh animation started here is stopped by either.
     */
    private void expandPlaylist ()
    {
        Intent intent = new Intent ( "com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.action.EXPAND", null, getApplicationContext (), Audio292452_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
        expander.path = "Audio292452/playlist_775021_703316_292452";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode ();
        expander.repeatMode = getRepeatMode ();
        expander.className = getClass ().getName ();
        Audio292452_PlaylistManager.setCurrentPlaylist ( expander.build () );
        intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292452_track_files );
        intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292452_track_titles );
        intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292452_track_descriptions );
        intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292452_track_types );
        intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292452_playlist.json" );
        intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService ( intent );
        startRefreshAnimation ();
    }

    /**
     * Creates the PlaylistAdapter on first use and later only swaps its playlist, so the list
     * keeps one adapter across reloads. It scrolls to the top row saved by saveListState, 0 when
     * none is saved, and starts a cache sync so the rows show cache states.
     */
    private void updateRecyclerAdapter ()
    {
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter () == null )
            {
                RecyclerView.Adapter adapter = new PlaylistAdapter ( this, this, this, playlist, R.layout.audio_list_row_audio292452 );
                recyclerView.setAdapter ( adapter );
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
                if ( adapter != null )
                    adapter.setPlaylist (playlist);
            }
            SharedPreferences prefs = getPreferences ( MODE_PRIVATE );
            if ( prefs != null )
            {
                int index = prefs.getInt ( "listIndex", 0 );
                if ( layoutManager != null )
                    layoutManager.scrollToPosition ( index );
            }
            if ( pendingRefresh && playlist != null && audioService != null )
            {
                boolean samePlaylist = playlist.isSameAs ( audioService.getPlaylist () );
                // With pendingRefresh, track 0 plays when the service is stopped, or paused on
                // another playlist; && binds tighter than ||, so a stopped service plays whatever
                // list it held.
                if ( audioService.isStopped () || audioService.isPaused () && !samePlaylist )
                    playTrack ( 0 );
                pendingRefresh = false;
            }
            // The new playlist's rows get their cache states
            startCacheSyncTask ();
        }
    }

    /**
     * Reads the saved REPEAT_MODE name, with OFF when none is saved. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallbacks to the
     * playlist, then the service, then OFF run only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode ()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getSharedPreferences ( "com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            String mode = prefs.getString ( "REPEAT_MODE", Playlist.RepeatMode.OFF.name () );
            repeat = Playlist.RepeatMode.valueOf ( mode );
        }
        if ( repeat == null )
        {
            if ( playlist != null )
                repeat = playlist.repeatMode;
            else if ( audioService != null )
                repeat = audioService.getRepeatMode ();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Same scheme as getRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the default and
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode ()
    {
        Playlist.ShuffleMode playOrder = null;
        SharedPreferences prefs = getSharedPreferences ( "com.jalrizo.bngjtdgjjdnme.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            String mode = prefs.getString ( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name () );
            playOrder = Playlist.ShuffleMode.valueOf ( mode );
        }
        if ( playOrder == null )
        {
            if ( playlist != null )
                playOrder = playlist.shuffleMode;
            else if ( audioService != null )
                playOrder = audioService.getShuffleMode ();
            else
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playOrder;
    }

    /**
     * Saves the first fully visible row, 0 when no row is fully visible, with the player state
     * name and the current track index, in the activity's own preferences; updateRecyclerAdapter
     * reads listIndex back to scroll.
     */
    private void saveListState ()
    {
        if ( layoutManager != null )
        {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition ();
            if ( topPosition == RecyclerView.NO_POSITION )
                topPosition = 0;
            SharedPreferences prefs = getPreferences ( MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit ();
                if ( editor != null )
                {
                    editor.putInt ( "listIndex", topPosition );
                    if ( playlist != null )
                    {
                        if ( playlist.playerState != null )
                            editor.putString ( "playerState", playlist.playerState.name () );
                        editor.putInt ( "currentTrack", playlist.getCurrentIndex () );
                    }
                    editor.commit ();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist ()
    {
        // True only when the service field is set and holds the same playlist as the activity
        // (isSameAs); most controls branch on it to act on the service or only on the local list.
        return audioService != null && playlist != null && playlist.isSameAs ( audioService.getPlaylist () );
    }

    private boolean canWriteSettings ()
    {
        // Settings.System.canWrite exists from API 23; below that the check is skipped and writing
        // counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite ( this ) : true;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE counts as unable to ring; with no
     * TelephonyManager at all it counts as capable.
     */
    private boolean isPhoneCapable ()
    {
        boolean capable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService ( TELEPHONY_SERVICE );
        if ( telephonyManager != null )
        {
            int phoneType = telephonyManager.getPhoneType ();
            capable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return capable;
    }

    /**
     * Replaces the refresh item with the refresh_progress layout. Before the menu exists it only
     * sets progressPending, and onCreateOptionsMenu calls back here once refreshMenuItem is found.
     */
    private void startRefreshAnimation ()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView ( refreshMenuItem, R.layout.refresh_progress );
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Restores the plain refresh icon and drops any deferred start as well.
     */
    private void stopRefreshAnimation ()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView ( refreshMenuItem, null );
        }
        progressPending = false;
    }

    /**
     * Hands the current playlist to the manager through its static current playlist and asks it to
     * save to the same json file that loadPlaylist reads.
     */
    private void savePlaylist ()
    {
        Intent intent = new Intent ( "com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.action.SAVE", null, this, Audio292452_PlaylistManager.class );
        intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292452_playlist.json" );
        Audio292452_PlaylistManager.setCurrentPlaylist ( playlist );
        startService ( intent );
    }

    /**
     * Rebinds the seek bar to the service. While this playlist plays, the bar takes the track's
     * duration as its max and the position as progress, with 0:00 for a position or duration of
     * -1, and progressUpdater is scheduled one second later if playing. Otherwise the bar is
     * disabled. A new change listener is set on each call.
     */
    private void updatePlaybackUi ()
    {
        seekBar = (SeekBar) findViewById ( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( audioService != null && isPlayingThisPlaylist () )
            {
                seekBar.setEnabled ( true );
                if ( audioService.hasTrack () )
                {
                    seekBar.setMax ( audioService.getDuration () );
                    // The title is only set when the cached view was cleared, as after playTrack
                    // or onStop.
                    if ( trackTitleView == null )
                        setTrackTitle ( audioService.getNowPlayingText () );
                    int seekPos = audioService.getPosition ();
                    if ( seekPos != -1 )
                    {
                        seekBar.setProgress ( seekPos );
                        setCurrentTimeText ( TimeFormatter.format ( seekPos ) );
                    }
                    else
                    {
                        seekBar.setProgress ( 0 );
                        setCurrentTimeText ( "0:00" );
                    }
                    int totalTime = audioService.getDuration ();
                    if ( totalTime != -1 )
                        setTotalTimeText ( TimeFormatter.format ( totalTime ) );
                    else
                        setTotalTimeText ( "0:00" );
                    // progressUpdater then reschedules itself every second while the service
                    // plays.
                    if ( audioService.isPlaying () )
                        seekBar.postDelayed ( progressUpdater, 1000L );
                }
                else
                    seekBar.setProgress ( 0 );
                seekBar.setOnSeekBarChangeListener ( new SeekBar.OnSeekBarChangeListener ()
                {
                    @Override
                    public void onProgressChanged ( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        // Only user drags seek; progress set by code also fires this callback,
                        // with fromUser false.
                        if ( fromUser && audioService != null )
                        {
                            // Dragging while another playlist plays moves only the shown time, not
                            // playback.
                            if ( isPlayingThisPlaylist () )
                                audioService.seekTo ( progress );
                            setCurrentTimeText ( TimeFormatter.format ( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch ( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch ( SeekBar seekBar )
                    {
                    }
                } );
                updatePlayPauseButtons ( audioService.isPlaying () );
            }
            else
                seekBar.setEnabled ( false );
        }
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString ( R.string.Audio292452_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources().getStringArray ( R.array.activity_000_classes );
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable ()
    {
        return parentReachability.isReachable ( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    /**
     * Back from the write-settings screen: with access granted, the stored request goes on to the
     * storage permission step; without it the pending pair is dropped. Every result also reaches
     * the superclass.
     */
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == REQUEST_CODE_WRITE_SETTINGS )
        {
            if ( canWriteSettings () )
            {
                // Both values must be set, since -1 in either means the request was abandoned.
                if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
                    saveTrackWithPermission ( pendingRequestCode, pendingTrackIndex );
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult ( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed ();
    }

    /**
     * Routes the music control buttons. Play hands the activity's playlist to the service and
     * plays its current index, or 0 with no playlist; pause and stop only send service actions.
     * Previous and next drive the service when it plays this playlist, else they move the local
     * list's position. Shuffle toggles, and repeat cycles off, one track, all tracks and back to
     * off, each with a toast.
     */
    @Override
    public void onClick ( View view )
    {
        if ( view != null )
        {
            int id = view.getId ();
            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    // The service takes over this playlist even if it was playing another one.
                    audioService.setPlaylist ( playlist );
                    audioService.startIndex = 0;
                    Intent intent = new Intent ( audioService.getPlayAction (), null, this, audioService.getClass () );
                    int trackIndex = playlist != null ? playlist.getCurrentIndex () : 0;
                    intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", trackIndex );
                    intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0 );
                    startService ( intent );
                    getEventName ();
                    getActivityTitleForAnalytics ();
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent ( audioService.getPauseAction (), null, this, audioService.getClass () );
                    startService ( intent );
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent ( audioService.getStopAction (), null, this, audioService.getClass () );
                    startService ( intent );
                }
            }
            else if ( id == R.id.prev )
            {
                if ( isPlayingThisPlaylist () )
                {
                    startService ( new Intent ( audioService.getPreviousAction (), null, this, audioService.getClass () ) );
                }
                else if ( playlist != null )
                {
                    playlist.previous ();
                    // Rows are redrawn so they show the new local current index.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged ();
                }
                else
                    Toast.makeText ( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show ();
            }
            else if ( id == R.id.next )
            {
                if ( isPlayingThisPlaylist () )
                {
                    startService ( new Intent ( audioService.getNextAction (), null, this, audioService.getClass () ) );
                }
                else if ( playlist != null )
                {
                    playlist.next ( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged ();
                }
                else
                    Toast.makeText ( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show ();
            }
            else if ( id == R.id.indicator_shuffle )
            {
                Playlist.ShuffleMode playOrder = getShuffleMode ();
                if ( playOrder == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode ( Playlist.ShuffleMode.SHUFFLE, getString ( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode ( Playlist.ShuffleMode.SEQUENTIAL, getString ( R.string.audio_shuffle_is_off ) );
            }
            else if ( id == R.id.indicator_repeat )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode ();
                // Each press advances to the next mode: OFF becomes ONE_TRACK, ONE_TRACK becomes
                // ALL_TRACKS and ALL_TRACKS becomes OFF.
                switch ( repeatMode )
                {
                    case OFF:
                        setRepeatMode ( Playlist.RepeatMode.ONE_TRACK, getString ( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode ( Playlist.RepeatMode.ALL_TRACKS, getString ( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode ( Playlist.RepeatMode.OFF, getString ( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context menu items carry the track index as item id and the action as group id, as set in
     * onCreateItemContextMenu. Groups 1 to 3 set the track as ringtone, notification or alarm
     * sound; 4 shares it; 6 fetches its info; 11 to 19 act on downloads, playback and cache
     * progress. Unknown groups, and an id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected ( MenuItem item )
    {
        boolean processed;
        int index = item.getItemId ();
        if ( index != -1 )
        {
            processed = true;
            int group = item.getGroupId ();
            switch ( group )
            {
                case 1:
                {
                    if ( ringtoneMenuEnabled )
                    {
                        // Write-settings access is asked for first; storage permission follows in
                        // saveTrackWithPermission once it is held.
                        if ( canWriteSettings () )
                            saveTrackWithPermission ( REQUEST_CODE_WRITE_RINGTONE, index );
                        else
                            requestWriteSettings ( REQUEST_CODE_WRITE_RINGTONE, index );
                    }
                    break;
                }
                case 2:
                {
                    if ( notificationMenuEnabled )
                    {
                        if ( canWriteSettings () )
                            saveTrackWithPermission ( REQUEST_CODE_WRITE_NOTIFICATION, index );
                        else
                            requestWriteSettings ( REQUEST_CODE_WRITE_NOTIFICATION, index );
                    }
                    break;
                }
                case 3:
                {
                    if ( alarmMenuEnabled )
                    {
                        if ( canWriteSettings () )
                            saveTrackWithPermission ( REQUEST_CODE_WRITE_ALARM, index );
                        else
                            requestWriteSettings ( REQUEST_CODE_WRITE_ALARM, index );
                    }
                    break;
                }
                case 4:
                {
                    if ( shareMenuEnabled )
                    {
                        Intent intent = null;
                        if ( playlist != null )
                        {
                            AudioItem selectedItem = playlist.getItem ( index );
                            if ( selectedItem != null )
                            {
                                String msg = describeItem ( selectedItem );
                                // An empty description is replaced by the listening_to text with
                                // the app name.
                                if ( msg.length () == 0 )
                                    msg = getString ( R.string.listening_to, AppInfo.getAppName ( this, fallbackColor ) );
                                intent = new Intent ( Intent.ACTION_SEND );
                                intent.setType ( "text/plain" );
                                intent.putExtra ( Intent.EXTRA_TEXT, msg );
                            }
                            else
                                Toast.makeText ( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show ();
                        }
                        else
                            Toast.makeText ( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show ();
                        if ( intent != null )
                            startActivity ( intent );
                    }
                    break;
                }
                case 6:
                {
                    if ( playlist != null )
                    {
                        AudioItem trackItem = playlist.getItem ( index );
                        if ( trackItem != null )
                        {
                            trackItem.type.isLiveStream ();
                            pendingTrackItem = trackItem;
                            // pendingTrackItem must be set before showDialog, since
                            // onPrepareDialog reads it to start the fetch.
                            showDialog ( DIALOG_GET_TRACK_INFO );
                        }
                    }
                    break;
                }
                case 11:
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem ( index );
                        // Only downloadable, non-live items are downloaded. Through the bound
                        // service the call is direct; otherwise an intent starts the service with
                        // the same uri and autoplay flag, which is true here and false in group
                        // 12.
                        if ( audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream () )
                        {
                            if ( audioCacheService != null )
                                audioCacheService.download ( audioItem.uri, false, true );
                            else
                            {
                                Intent intent = new Intent ( "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class );
                                intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri );
                                intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true );
                                startService ( intent );
                            }
                            getEventName ();
                            getActivityTitleForAnalytics ();
                        }
                    }
                    break;
                }
                case 12:
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem ( index );
                        if ( audioItem != null && audioItem.isDownloadable () && !audioItem.type.isLiveStream () )
                        {
                            if ( audioCacheService != null )
                                audioCacheService.download ( audioItem.uri, false, false );
                            else
                            {
                                Intent intent = new Intent ( "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class );
                                intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri );
                                intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false );
                                startService ( intent );
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound service; without it nothing is sent.
                    if ( playlist != null && audioCacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem ( index );
                        if ( audioItem != null )
                            audioCacheService.cancelDownload ( audioItem.uri );
                    }
                    break;
                }
                case 14:
                {
                    // Groups 14 and 15 both play the chosen track from this playlist.
                    playTrack ( index );
                    getEventName ();
                    getActivityTitleForAnalytics ();
                    break;
                }
                case 15:
                {
                    playTrack ( index );
                    getEventName ();
                    getActivityTitleForAnalytics ();
                    break;
                }
                case 16:
                {
                    // Pause applies only when the index is the current track of the playlist the
                    // service is playing; group 17 uses the same check for stop.
                    if ( audioService != null && playlist != null && playlist.isSameAs ( audioService.getPlaylist () ) && playlist.isCurrentIndex ( index ) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay ( false );
                        Intent pauseIntent = new Intent ( audioService.getPauseAction (), null, this, audioService.getClass () );
                        startService ( pauseIntent );
                    }
                    break;
                }
                case 17:
                {
                    if ( audioService != null && playlist != null && playlist.isSameAs ( audioService.getPlaylist () ) && playlist.isCurrentIndex ( index ) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay ( false );
                        Intent stopIntent = new Intent ( audioService.getStopAction (), null, this, audioService.getClass () );
                        startService ( stopIntent );
                    }
                    break;
                }
                case 18:
                {
                    // Restart from the beginning: for the playing track the service seeks to 0 and
                    // the cache progress is reset; for any other track only the stored progress is
                    // reset, which needs the cache service. Rows redraw only when one of these
                    // happened.
                    boolean restarted = false;
                    if ( audioService != null && playlist != null )
                    {
                        if ( playlist.isSameAs ( audioService.getPlaylist () ) && playlist.isCurrentIndex ( index ) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay ( false );
                            audioService.seekTo ( 0 );
                            if ( audioCacheService != null )
                            {
                                String filename = playlist.getUri ( index );
                                audioCacheService.setProgress ( filename, 0 );
                            }
                            restarted = true;
                        }
                        else if ( audioCacheService != null )
                        {
                            String filename = playlist.getUri ( index );
                            audioCacheService.setProgress ( filename, 0 );
                            restarted = true;
                        }
                        if ( restarted )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                            if ( adapter != null )
                                adapter.notifyDataSetChanged ();
                        }
                    }
                    break;
                }
                case 19:
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem ( index );
                        if ( audioItem != null )
                        {
                            // Deletion goes straight to the bound cache service, or through a
                            // DELETE intent that starts it.
                            if ( audioCacheService != null )
                                audioCacheService.deleteCachedFile ( audioItem.uri );
                            else
                            {
                                Intent intent = new Intent ( "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class );
                                intent.putExtra ( "com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", audioItem.uri );
                                startService ( intent );
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    processed = false;
                    break;
                }
            }
        }
        else
            processed = false;
        return processed || super.onContextItemSelected ( item );
    }

    /**
     * Inflates the music controls, wires the buttons to onClick and sets up the list. Saved state
     * brings back the track info and refresh menu state. If the manager is already loading or
     * expanding, the activity waits for its broadcast; otherwise an expandable playlist is loaded
     * through the manager and a fixed one is built here from the resource arrays and shown at
     * once.
     */
    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        setToolbarTitle ( R.string.Audio292452_activity_title );

        ViewStub musicControls = (ViewStub) findViewById ( R.id.music_controls );
        if ( musicControls != null )
        {
            musicControls.setLayoutResource ( R.layout.music_controls );
            // -1 is View.NO_ID, so the inflated layout keeps its own id and the buttons inside it
            // are found below.
            musicControls.setInflatedId ( -1 );
            View buttonLayout = musicControls.inflate ();
            if ( buttonLayout == null )
                musicControls.setVisibility ( View.GONE );
        }
        
        if ( playButton == null )
            playButton = (ImageButton) findViewById ( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener ( this );
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById ( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener ( this );
        ImageButton prevButton = (ImageButton) findViewById ( R.id.prev );
        if ( prevButton != null )
            prevButton.setOnClickListener ( this );
        ImageButton nextButton = (ImageButton) findViewById ( R.id.next );
        if ( nextButton != null )
            nextButton.setOnClickListener ( this );
        ImageButton shuffleButton = (ImageButton) findViewById ( R.id.indicator_shuffle );
        if ( shuffleButton != null )
            shuffleButton.setOnClickListener ( this );
        ImageButton repeatButton = (ImageButton) findViewById ( R.id.indicator_repeat );
        if ( repeatButton != null )
            repeatButton.setOnClickListener ( this );

        recyclerView = (RecyclerView) findViewById ( R.id.recycler );
        // recyclerView is used without a null check here and elsewhere, so the audio_main layout
        // must contain the recycler id.
        recyclerView.setHasFixedSize ( true );
        layoutManager = new LinearLayoutManager ( this );
        recyclerView.setLayoutManager ( layoutManager );
        if ( fallbackColor == -1 )
            fallbackColor = AppInfo.getAppNameResId ( this );

        // True when track info was being fetched or shown before recreation; the saved playlist is
        // then loaded with a max age of 0.
        boolean m_gettingTrackInfo = false;
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean ( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString ( "LastBad7Html" );
            pendingTrackItem = savedInstanceState.getParcelable ( "GettingTrackInfo" );
            m_gettingTrackInfo = pendingTrackItem != null;
            m_gettingTrackInfo |= showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString ( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString ( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString ( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString ( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString ( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString ( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt ( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString ( "StatusText" );
            if ( statusText != null )
                setTrackTitle ( statusText );
            progressPending = savedInstanceState.getBoolean ( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean ( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean ( "PlaylistIsExpandable" );
        }
        pendingRefresh = false;
        
        // The manager is busy, so the playlist arrives later as a broadcast to
        // PlaylistManagerReceiver.
        if ( Audio292452_PlaylistManager.isLoadingOrExpanding (this) )
        {
            if ( savedInstanceState == null )
            {
                // Only a fresh start computes expandability here; after recreation the saved flags
                // are kept.
                playlistExpandable = Playlist.isExpandable ( this, R.array.Audio292452_track_types, R.array.Audio292452_track_files );
                needRefreshAction = playlistExpandable;
            }
            if ( Audio292452_PlaylistManager.isExpanding (this) )
                startRefreshAnimation ();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable ( this, R.array.Audio292452_track_types, R.array.Audio292452_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; the manager gets 0 while track
                // info is involved.
                long maxAge = showingTrackInfo || m_gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist ( maxAge );
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander ( this );
                expander.path = "Audio292452/playlist_775021_703316_292452";
                // withResources fills the list from the four resource arrays, so no round trip
                // through the manager is needed and the adapter is set up right away.
                expander = expander.withResources ( this, R.array.Audio292452_track_files, R.array.Audio292452_track_titles, R.array.Audio292452_track_descriptions, R.array.Audio292452_track_types );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode ();
                expander.repeatMode = getRepeatMode ();
                expander.className = getClass ().getName ();
                playlist = expander.build ();
                updateRecyclerAdapter ();
            }
        }
        
        setVolumeControlStream ( AudioManager.STREAM_MUSIC );
        AdHelper.loadContentAd ( this, (LinearLayout) findViewById ( R.id.contentAdLayout ) );
        
        Display display = ((WindowManager) getSystemService ( Context.WINDOW_SERVICE )).getDefaultDisplay ();
        if ( display != null )
            displayRotation = display.getRotation ();

        // -1 makes applyColorTheme use the toolbar theme's text colour until onToolbarSwatchReady
        // supplies one.
        applyColorTheme ( -1 );
    }

    /**
     * Creates the track info dialog with a freshly inflated content view and the indeterminate
     * progress dialog shown while info is fetched. Dismissing the info dialog removes it instead
     * of hiding it, so onCreateDialog runs again for the next track and trackInfoView is new each
     * time.
     */
    @Override
    protected Dialog onCreateDialog ( int id )
    {
        Dialog dialog;
        switch ( id )
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from ( this );
                trackInfoView = factory.inflate ( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder ( this )
                    .setTitle ( R.string.track_info_dialog_title )
                    .setView ( trackInfoView )
                    .setPositiveButton ( android.R.string.ok, new DialogInterface.OnClickListener ()
                    {
                        @Override
                        public void onClick ( DialogInterface dialog, int id )
                        {
                            showingTrackInfo = false;
                            // The next track's info gets a fresh dialog.
                            removeDialog ( DIALOG_TRACK_INFO );
                        }
                    } )
                    .setOnCancelListener ( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel ( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                            removeDialog ( DIALOG_TRACK_INFO );
                        }
                    } )
                    .create ();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog (this);
                dialog = progress;
                String message = getString ( R.string.getting_track_info );
                progress.setMessage ( message );
                progress.setIndeterminate ( true );
                progress.setOnCancelListener ( new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public void onCancel ( DialogInterface dialog )
                    {
                        // Only a running fetch is cancelled and cleared together with its item and
                        // dialog.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel ( true );
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog ( DIALOG_GET_TRACK_INFO );
                        }
                    }
                } );
                break;
            default:
                dialog = super.onCreateDialog ( id );
                break;
        }
        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items according to the flags, remembers the refresh
     * item for the animation and starts the animation if it was asked for before the menu existed.
     * The final call goes to a superclass overload that also takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu ( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate ( R.menu.audio_list_options_menu, menu );
        if ( shareOptionEnabled )
        {
            MenuItem shareItem = menu.findItem ( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction ( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction ( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon ( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem ( R.id.share );
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem ( R.id.refresh );
            if ( progressPending )
                startRefreshAnimation ();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem ( R.id.refresh );
        }
        return super.onCreateOptionsMenu ( inflater, menu, false );
    }

    /**
     * Mirrors the player service's broadcasts into the controls, but only while the service plays
     * this activity's playlist; broadcasts while another playlist plays are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive ( Context context, Intent intent )
        {
            String action = intent.getAction ();
            if ( isPlayingThisPlaylist () )
            {
                if ( "com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals ( action ) )
                {
                    String stateName = intent.getStringExtra ( "com.jalrizo.bngjtdgjjdnme.extra.STATE" );
                    intent.getIntExtra ( "com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0 );
                    // The STATE extra must be the name of an AudioService.PlaybackState constant;
                    // anything else is ignored.
                    AudioService.PlaybackState state;
                    try
                    {
                        state = AudioService.PlaybackState.valueOf ( stateName );
                    }
                    catch ( RuntimeException e )
                    {
                        return;
                    }
                    // Preparing resets the position and shows pause; Paused shows play and starts
                    // the blinking time; Playing refreshes the whole seek bar; Stopped resets the
                    // position, shows play and blanks any title that is not the no_track text.
                    switch ( state )
                    {
                        case Preparing:
                        {
                            if ( audioService != null )
                                setTrackTitle ( audioService.getNowPlayingText () );
                            updatePlayPauseButtons ( true );
                            if ( blinker != null && currentTimeView != null )
                            {
                                blinker.stop ();
                                currentTimeView.setVisibility ( View.VISIBLE );
                            }
                            if ( seekBar != null )
                                seekBar.setProgress ( 0 );
                            setCurrentTimeText ( "0:00" );
                            break;
                        }
                        case Paused:
                        {
                            updatePlayPauseButtons ( false );
                            if ( blinker != null )
                                blinker.start ();
                            break;
                        }
                        case Playing:
                        {
                            updatePlaybackUi ();
                            updatePlayPauseButtons ( true );
                            if ( blinker != null && currentTimeView != null )
                            {
                                blinker.stop ();
                                currentTimeView.setVisibility ( View.VISIBLE );
                            }
                            break;
                        }
                        case Stopped:
                        {
                            if ( seekBar == null )
                                seekBar = (SeekBar) findViewById ( R.id.seekbar );
                            if ( seekBar != null )
                                seekBar.setProgress ( 0 );
                            setCurrentTimeText ( "0:00" );
                            updatePlayPauseButtons ( false );
                            if ( blinker != null && currentTimeView != null )
                            {
                                blinker.stop ();
                                currentTimeView.setVisibility ( View.VISIBLE );
                            }
                            if ( statusText != null && !statusText.equals ( getString ( R.string.no_track ) ) )
                                setTrackTitle ( "" );
                            break;
                        }
                        default:
                            break;
                    }
                    // Each state change redraws the rows and resyncs cache states so the current
                    // track's row follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged ();
                    // The current track's row follows the player's state
                    startCacheSyncTask ();
                }
                else if ( "com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals ( action ) )
                {
                    if ( seekBar != null )
                    {
                        // A missing extra moves the bar to 0.
                        int position = intent.getIntExtra ( "com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress ( position );
                        setCurrentTimeText ( TimeFormatter.format ( position ) );
                    }
                }
                else if ( "com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals ( action ) )
                {
                    String nowPlayingText = intent.getStringExtra ( "com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT" );
                    // Empty text becomes no_track. Non-empty text arriving while the service is
                    // stopped is blanked unless the title already is the no_track text, so a
                    // stopped player shows no track title.
                    if ( nowPlayingText == null || nowPlayingText.length () == 0 )
                        nowPlayingText = getString ( R.string.no_track );
                    else if ( audioService != null &&
                         audioService.getState () == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals ( getString ( R.string.no_track ) ) )
                        nowPlayingText = "";
                    setTrackTitle ( nowPlayingText );
                }
                else if ( "com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals ( action ) )
                {
                }
                else if ( "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals ( action ) )
                {
                    // A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra ( "com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE" );
                    if ( errorMessage != null )
                        setTrackTitle ( errorMessage );
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive ( Context context, Intent intent )
        {
            String action = intent.getAction ();
            if ( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals ( action ) )
            {
            }
            else if ( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals ( action ) )
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive ( Context context, Intent intent )
        {
            // A track's cache state changed: the rows show it
            if ( recyclerView != null )
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                if ( adapter != null )
                    adapter.notifyDataSetChanged ();
            }
        }
    }

    /**
     * Takes the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the current repeat and shuffle modes and pass it to the service and the
     * adapter; LOADED also saves it back and refreshes the seek bar. NOT_LOADED falls back to
     * expanding from resources, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive ( Context context, Intent intent )
        {
            String action = intent.getAction ();
            if ( "com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals ( action ) )
            {
                // Computed before playlist is replaced: true when the service has no list or holds
                // the old activity list, in which case the service is given the new one below.
                boolean playlistIsplaying = audioService != null && ( audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs ( playlist ) );
                Playlist.RepeatMode currentRepeatMode = getRepeatMode ();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode ();
                Playlist newPlaylist = Audio292452_PlaylistManager.getCurrentPlaylist ();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    replaceServicePlaylist ( playlist );
                    updateRecyclerAdapter ();
                    updateShuffleIndicator ( getShuffleMode () );
                    updateRepeatIndicator ( getRepeatMode () );
                    // Saving makes the manager's current playlist this object and writes it to the
                    // json file.
                    savePlaylist ();
                    if ( playlistIsplaying )
                    {
                        audioService.setPlaylist ( playlist );
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi ();
                    // A paused service on this playlist starts the blinking time again.
                    if ( audioService != null && isPlayingThisPlaylist () && audioService.getState () == AudioService.PlaybackState.Paused )
                    {
                        if ( blinker != null )
                            blinker.start ();
                    }
                }
            }
            else if ( "com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals ( action ) )
            {
                expandPlaylist ();
            }
            else if ( "com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals ( action ) )
            {
                boolean playlistIsplaying = audioService != null && ( audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs ( playlist ) );
                Playlist.RepeatMode currentRepeatMode = getRepeatMode ();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode ();
                Playlist newPlaylist = Audio292452_PlaylistManager.getCurrentPlaylist ();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    replaceServicePlaylist ( playlist );
                    updateRecyclerAdapter ();
                    updateShuffleIndicator ( getShuffleMode () );
                    updateRepeatIndicator ( getRepeatMode () );
                    if ( playlistIsplaying )
                    {
                        audioService.setPlaylist ( playlist );
                        audioService.startIndex = 0;
                    }
                }
                // Any EXPANDED broadcast ends the refresh animation, even with no new playlist.
                stopRefreshAnimation ();
            }
            else if ( "com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals ( action ) )
            {
            }
            else if ( "com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.ERROR".equals ( action ) )
            {
                String status = intent.getStringExtra ( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS" );
                if ( status != null )
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf ( status );
                    switch ( playlistStatus )
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation ();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs the CacheSyncTask over the playlist, replacing one that is still running.
     */
    private void startCacheSyncTask ()
    {
        // Needs both a playlist and the bound cache service; the cache connection calls this again
        // once the service arrives.
        if ( playlist == null || audioCacheService == null )
            return;
        if ( cacheSyncTask != null )
            cacheSyncTask.cancel ( true );
        cacheSyncTask = new CacheSyncTask ();
        cacheSyncTask.execute ();
    }

    /**
     * Walks the playlist in the background and brings each item's cache record in line with the
     * settings and the player. Cancellation is checked before each item, so a replacement task
     * ends the old loop early. onPostExecute redraws the rows only when a record changed and the
     * task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground ( Object[] unused )
        {
            // Read once, since onStop or onDestroy may clear the fields on the main thread while
            // this runs.
            AudioCacheService audioCacheService = Audio292452.this.audioCacheService;
            AudioService audioService = Audio292452.this.audioService;
            boolean wasChanges = false;
            if ( playlist != null && audioCacheService != null )
            {
                // autoRemoveIsOn comes from NetworkUtils.isCacheEnabled and autoQueueIsOn from
                // NetworkUtils.isDownloadAllowed.
                boolean autoRemoveIsOn = NetworkUtils.isCacheEnabled ();
                boolean autoQueueIsOn = NetworkUtils.isDownloadAllowed ();
                if ( audioService != null )
                {
                    boolean isPlayingThisPlaylist = playlist.isSameAs ( audioService.getPlaylist () );
                    // For another playlist AudioItem.empty() is used, so no row compares as the
                    // current stream.
                    AudioItem currentAudioItem = isPlayingThisPlaylist ? audioService.getCurrentItem () : AudioItem.empty ();
                    int playlistItems = playlist.size ();
                    for ( int i = 0 ; i < playlistItems && !isCancelled () ; ++i )
                    {
                        AudioItem audioItem = playlist.getItem ( i );
                        if ( audioItem != null )
                        {
                            String fromUri = audioItem.uri;
                            boolean isCurrentStream = AudioItem.areSame ( audioItem, currentAudioItem );
                            if ( audioCacheService.contains ( fromUri ) )
                            {
                                CacheItem cacheItem = audioCacheService.getItem ( fromUri );
                                // clear the user-cache flag unless auto-remove is on and the cache file still exists
                                if ( cacheItem.finished && !( autoRemoveIsOn && cacheFileExists ( audioCacheService, fromUri ) ) )
                                {
                                    audioCacheService.setFinished ( fromUri, false );
                                    wasChanges = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when autoQueueIsOn is true,
                                // and never for live or undownloadable items.
                                if ( autoQueueIsOn && cacheState == CacheItem.CacheState.QUEUED )
                                {
                                    if ( audioItem.isDownloadable () && !audioItem.type.isLiveStream () )
                                        audioCacheService.download ( audioItem.uri, false, false );
                                }
                                else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
                                {
                                    // A record left PLAYING or STREAMING for an item the player is
                                    // not on becomes STOPPED.
                                    if ( !isPlayingThisPlaylist || !isCurrentStream )
                                    {
                                        // the item is in PLAYING or STREAMING state but it's not the current item
                                        // so make it STOPPED
                                        audioCacheService.setStatus ( fromUri, CacheItem.CacheState.STOPPED );
                                        wasChanges = true;
                                    }
                                }
                            }
                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as it
                            // is.
                            if ( isPlayingThisPlaylist && isCurrentStream )
                            {
                                if ( audioService.isPlaying () )
                                {
                                    if ( audioService.isStreaming () )
                                    {
                                        audioCacheService.setStatus ( fromUri, CacheItem.CacheState.STREAMING );
                                        wasChanges = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus ( fromUri, CacheItem.CacheState.PLAYING );
                                        wasChanges = true;
                                    }
                                }
                                else if ( audioService.isPaused () )
                                {
                                    audioCacheService.setStatus ( fromUri, CacheItem.CacheState.PAUSED );
                                    wasChanges = true;
                                }
                            }
                            
                        }
                    }
                }
                else
                {
                    // Without a player only the finished flags are checked.
                    int playlistItems = playlist.size ();
                    for ( int i = 0 ; i < playlistItems && !isCancelled () ; ++i )
                    {
                        AudioItem audioItem = playlist.getItem ( i );
                        if ( audioItem != null )
                        {
                            String fromUri = audioItem.uri;
                            if ( audioCacheService.contains ( fromUri ) )
                            {
                                CacheItem cacheItem = audioCacheService.getItem ( fromUri );
                                // clear the user-cache flag unless auto-remove is on and the cache file still exists
                                if ( cacheItem.finished && !( autoRemoveIsOn && cacheFileExists ( audioCacheService, fromUri ) ) )
                                {
                                    audioCacheService.setFinished ( fromUri, false );
                                    wasChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            else if ( playlist != null )
            {
                AudioCacheService cacheService = audioCacheService;
            }
            // Boxed for onPostExecute, which unboxes it.
            return new Boolean ( wasChanges );
        }

        @Override
        protected final void onPostExecute ( Object wasChange )
        {
            // A cancelled task's result is dropped, as the newer task will redraw.
            if ( !isCancelled() )
            {
                boolean wasChanges = (Boolean) wasChange;
                if ( wasChanges )
                {
                    if ( recyclerView != null )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter ();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged ();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Cancels a running info fetch and drops the item and the service reference; the service
     * itself was unbound in onStop.
     */
    @Override
    protected void onDestroy ()
    {
        super.onDestroy ();
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel ( true );
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Repeat items apply only when a playlist exists. Refresh saves the list position and expands
     * from resources again. Share builds text from the service's now-playing text and remote uri,
     * or else from the playlist's current item, with the app name as the last resort.
     */
    @Override
    public boolean onOptionsItemSelected ( MenuItem item )
    {
        boolean processed = true;
        if ( item.getItemId() == R.id.repeat_mode_off )
        {
            if ( playlist != null )
                setRepeatMode ( Playlist.RepeatMode.OFF, null );
            else
                processed = false;
        }
        else if ( item.getItemId () == R.id.repeat_mode_single )
        {
            if ( playlist != null )
                setRepeatMode ( Playlist.RepeatMode.ONE_TRACK, null );
            else
                processed = false;
        }
        else if ( item.getItemId () == R.id.repeat_mode_all )
        {
            if ( playlist != null )
                setRepeatMode ( Playlist.RepeatMode.ALL_TRACKS, null );
            else
                processed = false;
        }
        else if ( item.getItemId () == R.id.shuffle_mode_on )
        {
            setShuffleMode ( Playlist.ShuffleMode.SHUFFLE, null );
            processed = false;
        }
        else if ( item.getItemId () == R.id.shuffle_mode_off )
        {
            setShuffleMode ( Playlist.ShuffleMode.SEQUENTIAL, null );
            processed = false;
        }
        else if ( item.getItemId () == R.id.refresh )
        {
            saveListState();
            expandPlaylist ();
            getEventName ();
            getActivityTitleForAnalytics ();
        }
        else if ( item.getItemId () == R.id.goto_current_track )
            Toast.makeText ( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        else if ( item.getItemId () == R.id.stop )
        {
            if ( audioService != null )
            {
                Intent intent = new Intent ( audioService.getStopAction (), null, this, audioService.getClass () );
                startService ( intent );
            }
        }
        else if ( item.getItemId () == R.id.share )
        {
            String shareString = "";
            if ( audioService != null && audioService.hasTrack () )
            {
                String title = audioService.getNowPlayingText ();
                if ( title != null && title.length() > 0 )
                {
                    // The no_track text is not shared as a title, though a remote uri still is.
                    if ( !title.equals ( getString ( R.string.no_track ) ) )
                        shareString = getString ( R.string.listening_to, title );
                }

                // add the actual url playing at the moment
                AudioItem audioItem = audioService.getCurrentItem ();
                if ( audioItem != null && audioItem.isRemote () )
                {
                    if ( shareString.length () > 0 )
                        shareString += " ";
                    shareString += audioItem.uri;
                }
            }
            else if ( playlist != null )
            {
                // -1 means there is no current item, so nothing is added.
                if ( playlist.getCurrentIndex () != -1 )
                    shareString += describeItem ( playlist.getCurrentItem () );
            }
            if ( shareString.length() == 0 )
                shareString = getString ( R.string.listening_to, AppInfo.getAppName ( this, fallbackColor ) );
            Intent intent = new Intent ( Intent.ACTION_SEND );
            intent.setType ( "text/plain" );
            intent.putExtra ( Intent.EXTRA_TEXT, shareString );
            startActivity ( intent );
        }
        else
            processed = false;
        return processed || super.onOptionsItemSelected ( item );
    }

    /**
     * Saves the list position each time the activity leaves the foreground, so
     * updateRecyclerAdapter can scroll back to it.
     */
    @Override
    protected void onPause ()
    {
        super.onPause ();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills each section and hides the
     * heading, line and text of any empty one. For the progress dialog it starts the fetch that
     * suits the pending item, or posts an error toast when there is none.
     */
    @Override
    protected void onPrepareDialog ( int id, Dialog dialog )
    {
        super.onPrepareDialog ( id, dialog );
        if ( id == DIALOG_TRACK_INFO )
        {
            if ( showingTrackInfo )
            {
                if ( trackInfoView != null )
                {
                    TextView titleText = (TextView) trackInfoView.findViewById ( R.id.title_text );
                    if ( titleText != null )
                    {
                        // An empty title is replaced by the track_has_no_title text rather than
                        // hidden.
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                            titleText.setText ( trackInfoTitle );
                        else
                            titleText.setText ( getString ( R.string.track_has_no_title ) );
                    }

                    View artistHeading = trackInfoView.findViewById ( R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById ( R.id.artist_line );
                    TextView artistText = (TextView) trackInfoView.findViewById ( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( artistHeading != null )
                            artistHeading.setVisibility ( View.VISIBLE );
                        if ( artistLine != null )
                            artistLine.setVisibility ( View.VISIBLE );
                        if ( artistText != null )
                        {
                            artistText.setText ( trackInfoArtist );
                            artistText.setVisibility ( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( artistHeading != null )
                            artistHeading.setVisibility ( View.GONE );
                        if ( artistLine != null )
                            artistLine.setVisibility ( View.GONE );
                        if ( artistText != null )
                            artistText.setVisibility ( View.GONE );
                    }

                    View albumHeading = trackInfoView.findViewById ( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById ( R.id.album_line );
                    TextView albumText = (TextView) trackInfoView.findViewById ( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( albumHeading != null )
                            albumHeading.setVisibility ( View.VISIBLE );
                        if ( albumLine != null )
                            albumLine.setVisibility ( View.VISIBLE );
                        if ( albumText != null )
                        {
                            albumText.setText ( trackInfoAlbum );
                            albumText.setVisibility ( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( albumHeading != null )
                            albumHeading.setVisibility ( View.GONE );
                        if ( albumLine != null )
                            albumLine.setVisibility ( View.GONE );
                        if ( albumText != null )
                            albumText.setVisibility ( View.GONE );
                    }

                    View yearHeading = trackInfoView.findViewById ( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById ( R.id.year_line );
                    TextView yearText = (TextView) trackInfoView.findViewById ( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( yearHeading != null )
                            yearHeading.setVisibility ( View.VISIBLE );
                        if ( yearLine != null )
                            yearLine.setVisibility ( View.VISIBLE );
                        if ( yearText != null )
                        {
                            yearText.setText ( trackInfoYear );
                            yearText.setVisibility ( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( yearHeading != null )
                            yearHeading.setVisibility ( View.GONE );
                        if ( yearLine != null )
                            yearLine.setVisibility ( View.GONE );
                        if ( yearText != null )
                            yearText.setVisibility ( View.GONE );
                    }

                    View shoutcastHeading = trackInfoView.findViewById ( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById ( R.id.shoutcast_line );
                    TextView shoutcastText = (TextView) trackInfoView.findViewById ( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( shoutcastHeading != null )
                            shoutcastHeading.setVisibility ( View.VISIBLE );
                        if ( shoutcastLine != null )
                            shoutcastLine.setVisibility ( View.VISIBLE );
                        if ( shoutcastText != null )
                        {
                            shoutcastText.setText ( trackInfoShoutcast );
                            shoutcastText.setVisibility ( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( shoutcastHeading != null )
                            shoutcastHeading.setVisibility ( View.GONE );
                        if ( shoutcastLine != null )
                            shoutcastLine.setVisibility ( View.GONE );
                        if ( shoutcastText != null )
                            shoutcastText.setVisibility ( View.GONE );
                    }

                    View descriptionHeading = trackInfoView.findViewById ( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById ( R.id.description_line );
                    TextView descriptionText = (TextView) trackInfoView.findViewById ( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( descriptionHeading != null )
                            descriptionHeading.setVisibility ( View.VISIBLE );
                        if ( descriptionLine != null )
                            descriptionLine.setVisibility ( View.VISIBLE );
                        if ( descriptionText != null )
                        {
                            descriptionText.setText ( trackInfoDescription );
                            descriptionText.setVisibility ( View.VISIBLE );
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById ( R.id.scrollview );
                            if ( scrollView != null )
                            {
                                // Posted so the scroll happens after layout, when the restored
                                // offset can be reached.
                                scrollView.post ( new Runnable ()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        scrollView.scrollTo ( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if ( descriptionHeading != null )
                            descriptionHeading.setVisibility ( View.GONE );
                        if ( descriptionLine != null )
                            descriptionLine.setVisibility ( View.GONE );
                        if ( descriptionText != null )
                            descriptionText.setVisibility ( View.GONE );
                    }
                }
            }
        }
        else if ( id == DIALOG_GET_TRACK_INFO )
        {
            // Read into a local because the fetch paths below clear or reset pendingTrackItem.
            final AudioItem item = pendingTrackItem;
            if ( item != null )
            {
                // Live streams are queried through MetadataFetchTask, unless isNewHtml rejects the
                // uri, in which case an empty result is shown at once without a request.
                if ( item.type.isLiveStream () )
                {
                    // Live streams go to MetadataFetchTask, whose listener reports back through
                    // showTrackInfo.
                    if ( isNewHtml ( item.uri ) )
                    {
                        pendingTrackItem = item;
                        MetadataFetchTask task = new MetadataFetchTask ( new Audio292452_StreamInfoListener ( this, item ) );
                        trackInfoTask = task;
                        task.execute ( item.uri );
                    }
                    else
                        showTrackInfo ( item, StreamInfo.empty () );
                }
                else
                {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new Audio292452_TrackInfoCallback ( this, item );
                    // Asset items are read from the app's assets, under the playlist folder when
                    // one is set: folder music and uri a.mp3 open music/a.mp3.
                    if ( item.isAsset () )
                    {
                        AssetInfoTask task = new AssetInfoTask ( callback );
                        trackInfoTask = task;

                        try
                        {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filepath = folder != null && !"".equals ( folder ) ? folder + "/" + filename : filename;
                            AssetFileDescriptor fd = getAssets ().openFd ( filepath );
                            task.execute ( fd );
                        }
                        catch ( IOException e )
                        {
                            // An unreadable asset clears the fetch state and replaces the progress
                            // dialog with the track info dialog of the item's own text.
                            e.printStackTrace ();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if ( handler != null )
                            {
                                handler.post ( new Audio292452_TrackInfoFallback ( this, item ) );
                            }
                        }
                    }
                    else
                    {
                        // Other items are read by StreamMetadataTask from their uri, with the same
                        // callback.
                        final StreamMetadataTask task = new StreamMetadataTask ( callback );
                        trackInfoTask = task;
                        task.execute ( item.uri );
                    }
                }
            }
            else if ( handler != null )
            {
                // Without a pending item the progress dialog goes, with the unable-to-get toast.
                handler.post ( new Audio292452_TrackInfoErrorToast ( this ) );
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu ( Menu menu )
    {
        MenuItem subMenuItem = menu.findItem ( R.id.shuffle_mode );
        if ( subMenuItem != null )
        {
            SubMenu subMenu = subMenuItem.getSubMenu ();
            if ( subMenu != null )
            {
                int id;
                Playlist.ShuffleMode mode = getShuffleMode ();
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                MenuItem currentItem = subMenu.findItem ( id );
                if ( currentItem != null )
                    currentItem.setChecked ( true );
            }
        }
        subMenuItem = menu.findItem ( R.id.repeat_mode );
        if ( subMenuItem != null )
        {
            SubMenu subMenu = subMenuItem.getSubMenu ();
            if ( subMenu != null )
            {
                int id;
                Playlist.RepeatMode mode = getRepeatMode ();
                switch ( mode )
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem currentItem = subMenu.findItem ( id );
                if ( currentItem != null )
                    currentItem.setChecked ( true );
            }
        }
        return super.onPrepareOptionsMenu ( menu );
    }

    /**
     * Acts on the stored track index, not on the request arguments, and only when the first result
     * is a grant. The pending pair is cleared afterwards for every code, including those passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
            case REQUEST_CODE_WRITE_RINGTONE:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setRingtone ( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                break;
            }
            case REQUEST_CODE_WRITE_NOTIFICATION:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setRingtone ( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;
            }
            case REQUEST_CODE_WRITE_ALARM:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setRingtone ( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                break;
            }
            default:
            {
                super.onRequestPermissionsResult ( requestCode, permissions, grantResults );
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from stopped: refreshes the ad and, for expandable playlists, follows the manager's
     * last status. EXPANDED expands again; SAVED reloads the saved file, accepting a copy up to a
     * day old.
     */
    @Override
    protected void onRestart ()
    {
        super.onRestart ();
        if ( playlistExpandable )
        {
            AdHelper.refresh ();
            PlaylistStatus status = Audio292452_PlaylistManager.readStatus ( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist ();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist ( maxAge );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState ( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState ( savedInstanceState );
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the refresh menu flags and the title. The dialog's scroll offset
     * is read from its view only while it shows; the pending item is written only when set, so a
     * restore reads null otherwise.
     */
    @Override
    public void onSaveInstanceState ( Bundle outState )
    {
        super.onSaveInstanceState ( outState );
        if ( pendingTrackItem != null )
            outState.putParcelable ( "GettingTrackInfo", pendingTrackItem );
        outState.putString ( "LastBad7Html", lastBadHtml );
        outState.putBoolean ( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById ( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY ();
                outState.putInt ( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString ( "TrackInfoTitle", trackInfoTitle );
        outState.putString ( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString ( "TrackInfoArtist", trackInfoArtist );
        outState.putString ( "TrackInfoYear", trackInfoYear );
        outState.putString ( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString ( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean ( "StartProgressWhenActionReady", progressPending );
        outState.putBoolean ( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean ( "PlaylistIsExpandable", playlistExpandable );
        outState.putString ( "StatusText", statusText );
    }

    /**
     * Binds the player and cache services and registers the receivers, each step guarded by its
     * flag or null field so a repeated start does not do it twice; onStop reverses every step. The
     * playback UI updates now and again from onServiceConnected.
     */
    @Override
    protected void onStart ()
    {
        super.onStart ();
        playerType = PodcastPreferences.getPlayerType ( this );
        if ( !audioServiceBound && !serviceBindRequested )
        {
            serviceBindRequested = true;
            Intent intent = new Intent ( "com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class );
            // PLAYER_TYPE 0, the same value onClick's play action sends.
            intent.putExtra( "com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0 );
            bindService ( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        if ( audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter ( "com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED" );
            intentFilter.addAction ( "com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction ( "com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED" );
            intentFilter.addAction ( "com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED" );
            intentFilter.addAction ( "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR" );
            intentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver ();
            if ( audioServiceReceiver != null )
                registerReceiver ( audioServiceReceiver, intentFilter );
        }
        if ( setRingtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter ( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction ( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR" );
            intentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver ();
            if ( setRingtoneReceiver != null )
                registerReceiver ( setRingtoneReceiver, intentFilter );
        }
        if ( playlistManagerReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter ( "com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction ( "com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction ( "com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction ( "com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction ( "com.jalrizo.bngjtdgjjdnme.Audio292452.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver ();
            if ( playlistManagerReceiver != null )
                registerReceiver ( playlistManagerReceiver, intentFilter );
        }
        // Binds the cache service, which keeps each track's cache state; set before binding, as
        // for the player, and cleared by onStop after unbinding.
        if ( !cacheBound )
        {
            cacheBound = true;
            bindService ( new Intent ( this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
        }
        if ( audioCacheServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter ( AudioCacheService.BROADCAST_STATUS_CHANGE );
            intentFilter.addAction ( AudioCacheService.BROADCAST_DOWNLOADED );
            intentFilter.addAction ( AudioCacheService.BROADCAST_DELETED );
            intentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
            audioCacheServiceReceiver = new AudioCacheServiceReceiver ();
            registerReceiver ( audioCacheServiceReceiver, intentFilter );
        }
        updatePlaybackUi ();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache sync, and unbinds and unregisters everything onStart set up. The cached title view and
     * seek bar are cleared so the next start looks them up again, and progressUpdater stops at its
     * next tick.
     */
    @Override
    protected void onStop ()
    {
        super.onStop ();
        if ( playlistExpandable && !Audio292452_PlaylistManager.isSavingOrExpanding (this) )
            savePlaylist ();
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel ( true );
            cacheSyncTask = null;
        }
        if ( audioServiceBound )
        {
            unbindService ( audioServiceConnection );
            audioServiceBound = false;
            serviceBindRequested = false;
        }
        if ( audioServiceReceiver != null )
        {
            unregisterReceiver ( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null )
        {
            unregisterReceiver ( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null )
        {
            unregisterReceiver ( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        if ( audioCacheServiceReceiver != null )
        {
            unregisterReceiver ( audioCacheServiceReceiver );
            audioCacheServiceReceiver = null;
        }
        if ( cacheBound )
        {
            unbindService ( cacheServiceConnection );
            cacheBound = false;
            // The cache service reference goes with the binding, so later menu actions fall back
            // to intents.
            audioCacheService = null;
        }
        // The blinking starts again from onServiceConnected while the service is paused.
        if ( blinker != null )
            blinker.stop ();
        if ( currentTimeView != null )
            currentTimeView.setVisibility ( View.VISIBLE );
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation ();
    }

    /**
     * Paints the music controls with the swatch unless it is -1, then recolours the controls with
     * textColor, which applyColorTheme treats as the toolbar theme's colour when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady ( int swatchColor, int textColor )
    {
        if ( swatchColor != -1 )
        {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById ( R.id.music_controls );
            if ( layout != null )
                layout.setBackgroundColor ( toolbarColor );
        }
        applyColorTheme ( textColor );
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView ()
    {
        setContentView ( R.layout.audio_main );
    }
    
    /**
     * On connection it takes the service from the binder, updates the UI and starts the blink when
     * the service is paused. A service with no list or an empty one gets the activity's list; one
     * holding the same playlist makes the activity adopt the service's object, so both share one
     * list and its position. The indicators then show the saved modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected ( ComponentName className, IBinder binder )
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get ();
            audioServiceBound = true;
            updatePlaybackUi ();
            if ( audioService.getState () == AudioService.PlaybackState.Paused )
            {
                if ( blinker != null )
                    blinker.start ();
            }
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist ();
                if ( servicePlaylist == null || servicePlaylist.size () == 0 )
                {
                    audioService.setPlaylist ( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay ( false );
                }
                else if ( playlist.isSameAs ( servicePlaylist ) )
                {
                    // service playlist and activity playlist are the same
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay ( false );
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();
                    if ( adapter != null )
                        adapter.setPlaylist ( servicePlaylist );
                }
                if ( pendingRefresh )
                {
                    playTrack ( 0 );
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator ( getShuffleMode () );
            updateRepeatIndicator ( getRepeatMode () );
        }

        @Override
        public void onServiceDisconnected ( ComponentName className )
        {
            // Only the bound flag drops; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Stores the cache service, asks it to load this activity's cache data file and starts a sync
     * so the rows show cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected ( ComponentName className, IBinder binder )
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get ();
            cacheBound = true;
            audioCacheService.queueLoad ( "Audio292452_cache.dat" );
            startCacheSyncTask ();
        }

        @Override
        public void onServiceDisconnected ( ComponentName className )
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each tick flips the current time between visible and invisible, so the paused position
     * blinks. stop does not reset the phase, so each caller makes the view visible itself after
     * stopping it.
     */
    private BlinkTimer blinker = new BlinkTimer ( new Runnable ()
    {
        @Override
        public void run ()
        {
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                    currentTimeView.setVisibility ( View.VISIBLE );
                else
                    currentTimeView.setVisibility ( View.INVISIBLE );
                blinkVisible = !blinkVisible ? true : false;
            }
        }
    } );

    /**
     * Moves the seek bar and current time once a second while the service plays and reschedules
     * itself; it ends once playback stops, the service is gone or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable ()
    {
        @Override
        public void run ()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int seekPos = audioService.getPosition ();
                    if ( seekPos != -1 )
                    {
                        seekBar.setProgress ( seekPos );
                        setCurrentTimeText ( TimeFormatter.format ( seekPos ) );
                    }
                    else
                    {
                        seekBar.setProgress ( seekPos );
                        setCurrentTimeText ( "0:00" );
                    }
                    if ( audioService.isPlaying () )
                        seekBar.postDelayed ( progressUpdater, 1000L );
                }
            }
        }
    };

    @Override
    public void onItemClick ( int position )
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if ( position >= 0 )
        {
            playTrack ( position );
            getEventName ();
            getActivityTitleForAnalytics ();
        }
    }

    /**
     * Builds the long-press menu with group ids matching onContextItemSelected and the row index
     * as item id. The track info entry needs an item at the index, and the ringtone entry also
     * needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu ( ContextMenu menu, int index )
    {
        if ( playlist != null )
        {
            if ( playlist.isValidIndex ( index ) )
            {
                AudioItem item = playlist.getItem ( index );
                if ( item != null )
                {
                    menu.setHeaderTitle ( item.title );
                    menu.add ( 6, index, Menu.NONE, R.string.audio_context_menu_track_info );
                }
                else
                    menu.setHeaderTitle ( R.string.audio_context_menu_title );
                if ( ringtoneMenuEnabled && isPhoneCapable () )
                    menu.add ( 1, index, Menu.NONE, R.string.audio_context_menu_ringtone );
                if ( notificationMenuEnabled )
                    menu.add ( 2, index, Menu.NONE, R.string.audio_context_menu_notification_sound );
                if ( alarmMenuEnabled )
                    menu.add ( 3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound );
                if ( shareMenuEnabled )
                    menu.add ( 4, index, Menu.NONE, R.string.audio_context_menu_share );
            }
        }
    }
}
