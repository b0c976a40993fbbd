/*
 * Shows a list of audio tracks and controls playback by binding to a player service and a cache
 * service in the same process. onCreate builds the playlist straight from resource arrays, or asks
 * the playlist manager service to load or expand it, and that service answers through broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the broadcast
 * receivers, and onStop undoes each of those steps. The playlist field is handed to the player
 * service, which may hand back its own matching instance. pendingSoundType and pendingTrackIndex
 * carry a ringtone, notification or alarm request across the permission dialogs, and the trackInfo
 * fields carry a track's details from a background lookup, through dialogs 3 and 2, into the saved
 * instance state.
 */
package com.jalrizo.bngjtdgjjdnme;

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
 * The adapter created in refreshTrackList receives this activity as its row click listener and row
 * context menu listener, so row taps arrive in onItemClick and menu building in
 * onCreateItemContextMenu.
 */
public class Audio292531
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean firstRun = true;
  /**
   * Static, so every instance of this activity shares one helper; isParentReachable is its only
   * use here.
   */
  private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
  /**
   * Holds the toolbar background colour from the last swatch whose background was not -1;
   * onToolbarSwatchReady then paints the music controls with it.
   */
  private int toolbarColor;
  /**
   * The text last put in the title view by setTrackTitleText. It is saved and restored with the
   * instance state, and the Stopped and now-playing handlers compare it with the no_track string
   * before clearing it.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy. Most callers test it
   * for null because broadcasts and clicks can arrive before the connection completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set to true just before bindService in onStart rather than in the connection callback, so a
   * second onStart cannot bind twice; onStop clears it after unbinding.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * At most one sync task runs at a time, because startCacheSyncTask cancels the previous one
   * before it starts a new one and onStop cancels whatever is left.
   */
  private CacheSyncTask cacheTask;
  // Receives cache state changes from the audio cache service
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Inflated each time dialog 2 is created. onPrepareDialog fills its sections, and
   * onSaveInstanceState reads its scroll position while the dialog is showing.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
   * restored by a post in onPrepareDialog once the description is laid out.
   */
  int trackInfoScrollY;
  /**
   * These six strings are the contents of the track info dialog. setTrackInfo or
   * TrackInfoReadyCallback writes them, onPrepareDialog shows them, and the bundle carries them
   * across recreation; a null or empty one hides its section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info dialog 3 is fetching. It goes into the bundle, so a recreated activity
   * counts the info as pending and onCreate loads the playlist with a max age of 0.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup task. It is cancelled when dialog 3 is cancelled and in onDestroy, and it
   * is cleared once results arrive through showTrackInfo or clearTrackInfoTask.
   */
  TrackInfoTask infoTask;
  /**
   * Restored from the bundle in onCreate. isNewErrorHtml compares a live stream's uri with it to
   * choose between a fresh metadata fetch and the empty info.
   */
  volatile String lastErrorHtml;
  /**
   * True when the track resources call for expansion by the playlist manager service. The playlist
   * then goes through load, expand and save requests instead of being built directly, and onStop
   * saves it.
   */
  private boolean playlistExpandable;
  private boolean pendingPlay;
  private boolean retainingConfig;
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, or null while the options menu is not built or has no refresh entry.
   * The progress spinner is attached to it as an action view.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a spinner request made before the menu existed; onCreateOptionsMenu shows the
   * spinner once the refresh item is found.
   */
  private boolean refreshProgressPending;
  /**
   * Controls whether the options menu keeps its refresh entry. It is true only when the playlist
   * is expandable, and it is carried across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be visible. onPrepareDialog fills the dialog only when it is
   * set, and the OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheBinding cacheCallback;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
   * share code later uses it.
   */
  int appNameResId = -1;
  /**
   * Sound type 1, 2 or 3 (ringtone, notification, alarm) and its track index, waiting on a
   * permission answer; -1 in both means nothing is pending. Every path that ends or drops a
   * request resets both.
   */
  private int pendingSoundType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast is created lazily and reused, so each new message replaces the text of the same
   * toast.
   */
  private Toast toast = null;
  /**
   * Tint for active controls, later replaced by applyThemeColors with a colour taken from the
   * toolbar swatch or theme.
   */
  private int activeColor = -536870913;
  /**
   * Tint for shuffle and repeat when off. applyThemeColors derives it from the active colour.
   */
  private int inactiveColor = -536870913;
  /**
   * serviceBound is set by the connection callback, and serviceStarting is set when a bind is
   * requested. Checking both in onStart and playTrackAt stops a second bind while one is in
   * flight.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Phase of the blink; the blinker runnable flips it on each tick.
   */
  private boolean blinkOn = false;
  /**
   * Created on the thread that constructs the activity, which is the main thread, so posted
   * runnables can touch dialogs and views.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * The connection reconciles the activity's playlist with the one the service already holds. A
   * service list that is the same playlist is adopted so both sides share one instance. An empty
   * or missing service list is replaced by the activity's list. A different non-empty list is left
   * in place, and the controls then treat this activity as not playing.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service object, which works only because the service
      // runs in this process.
      Audio292531.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio292531.this.serviceBound = true;
      // Runs after audioService is assigned because updateSeekBar reads the service position,
      // duration and title.
      Audio292531.this.updateSeekBar();
      // A service that is already paused when the activity binds gets the blinking time display at
      // once, matching the Paused broadcast handler.
      if (Audio292531.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Audio292531.this.startBlinking();
      }
      if ((Audio292531.this.playlist != null) && (Audio292531.this.audioService != null))
      {
        Playlist servicePlaylist = Audio292531.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio292531.this.playlist.isSameAs(servicePlaylist))
          {
            // Adopting the service's instance means shuffle order, current index and player state
            // changed by the service show in the rows without copying.
            Audio292531.this.playlist = servicePlaylist;
            Audio292531.this.audioService.startIndex = 0;
            Audio292531.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio292531.this.trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service had no usable list, so it gets this one. Autoplay stays off so only an
          // explicit play starts sound.
          Audio292531.this.audioService.setPlaylist(Audio292531.this.playlist);
          Audio292531.this.audioService.startIndex = 0;
          Audio292531.this.audioService.setAutoPlay(false);
        }
        if (Audio292531.this.pendingPlay)
        {
          Audio292531.this.playTrackAt(0);
          Audio292531.this.pendingPlay = false;
        }
      }
      // Runs even when no playlist exists yet, because the buttons follow the saved preferences,
      // not the playlist object.
      Audio292531.this.updateModeButtons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      Audio292531.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The cache service is reached the same way as the player service, through the in-process
      // binder reference.
      Audio292531.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio292531.this.cacheServiceBound = true;
      // The cache index is loaded before the first sync so the sync task sees the stored entries;
      // the task itself is skipped while the playlist is still missing.
      Audio292531.this.audioCacheService.queueLoad("Audio292531_cache.dat");
      Audio292531.this.startCacheSyncTask();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Dropping the reference makes the context menu actions fall back to starting the cache
      // service with intents.
      Audio292531.this.audioCacheService = null;
      Audio292531.this.cacheCallback = null;
    }
  };
  /**
   * Each tick alternates the current time text between visible and invisible. Starting from
   * blinkOn false, the first tick hides the text and the second shows it. stopBlinking stops the
   * timer and forces the text visible so it never stays hidden.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio292531.this.currentTimeView != null)
      {
        if (Audio292531.this.blinkOn) {
          Audio292531.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio292531.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio292531.this.blinkOn = !Audio292531.this.blinkOn;
      }
    }
  });
  /**
   * Polls the service once a second and reposts itself only while the service is playing, so the
   * loop ends by itself after a pause or stop. A position of -1 means the service has none, and
   * the text then shows 0:00.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Audio292531.this.audioService != null) && (Audio292531.this.seekBar != null))
      {
        int position = Audio292531.this.audioService.getPosition();
        if (position != -1)
        {
          Audio292531.this.seekBar.setProgress(position);
          Audio292531.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          Audio292531.this.seekBar.setProgress(position);
          Audio292531.this.setCurrentTimeText("0:00");
        }
        if (Audio292531.this.audioService.isPlaying()) {
          Audio292531.this.seekBar.postDelayed(Audio292531.this.progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds the share text for one item from its title, details and remote uri, and wraps it in the
   * listening_to string. For example, title "Song", artist "A", empty album and year "1999" give
   * "Song (A, 1999)". A remote item also gets its uri appended after a space. With no title the
   * text is the uri alone, or empty.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text;
    if (item != null)
    {
      text = item.title;
      if ((text != null) && (text.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Opens the parenthesis only when at least one detail is present, so a bare title gets no
        // empty brackets.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = text + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          text = details + ")";
        }
        if (item.isRemote())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    }
    else
    {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Performs the sound change when storage writing is already allowed. Otherwise it records the
   * request and asks for the permission, using the sound type (1 to 3) as the request code, which
   * onRequestPermissionsResult maps back. The recorded pair also lets the positive rationale
   * button reuse the stored type.
   */
  private void setSoundWithPermission(int soundType, int trackIndex)
  {
    this.pendingSoundType = soundType;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // The system reports that a rationale is due after an earlier refusal, so an explanation
      // dialog comes first, and its positive button makes the real request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Declining or any other button drops the pending request.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE: 
              Audio292531.this.pendingSoundType = -1;
              Audio292531.this.pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio292531.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio292531.this.pendingSoundType);
              break;
            default: 
              Audio292531.this.pendingSoundType = -1;
              Audio292531.this.pendingTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio292531.this.pendingSoundType = -1;
            Audio292531.this.pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
      }
    }
    else
    {
      // Menu codes map to RingtoneManager types: 1 is ringtone, 2 notification and 3 alarm. Any
      // other code does nothing, but the pending pair is still cleared.
      switch (soundType)
      {
      case 1: 
        setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default: 
        break;
      }
      this.pendingSoundType = -1;
      this.pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist no older than maxAgeMillis.
   * The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion,
   * both handled in PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.action.LOAD", null, this, Audio292531_PlaylistManager.class);
    intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292531_playlist.json");
    intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Fills the track info fields for a live stream from its Shoutcast data. With a song title the
   * dialog title becomes the item title, two line breaks, then the song, for example "Radio" and
   * "Tune" give "Radio", a blank line, "Tune". Artist, album and year are always blanked because
   * stream data carries none. Stream status, listeners, peak, maximum and bitrate are joined one
   * per line.
   */
  private void setTrackInfo(AudioItem item, StreamInfo info)
  {
    // StreamInfo.empty() is compared by identity. It stands for "no stream data", and only the
    // plain title is shown then.
    if ((info != null) && (info != StreamInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
      } else {
        this.trackInfoTitle = item.title;
      }
      this.trackInfoShoutcast = new StringBuilder()
        .append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Ends the track info lookup: the task is done.
   */
  void clearTrackInfoTask()
  {
    this.infoTask = null;
  }
  
  /**
   * Starts the track info dialog about to show at its top.
   */
  void resetTrackInfoScroll()
  {
    this.trackInfoScrollY = 0;
  }
  
  /**
   * Forgets the track whose info was asked for, so a recreation does not ask again.
   */
  void clearPendingItem()
  {
    this.pendingTrackInfoItem = null;
  }
  
  /**
   * Runs its work through the handler so a lookup finishing off the main thread still shows the
   * dialog on it. The progress dialog 3 is removed before dialog 2 opens, and the scroll resets so
   * the new info starts at the top.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    this.infoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio292531.this.removeDialog(3);
          Audio292531.this.setTrackInfo(item, info);
          Audio292531.this.trackInfoScrollY = 0;
          Audio292531.this.showingTrackInfo = true;
          Audio292531.this.showDialog(2);
          Audio292531.this.isNewErrorHtml(item.uri);
        }
      });
    }
  }
  
  private void updateShuffleButton(Playlist.ShuffleMode order)
  {
    // Looked up on every call rather than cached, so it still works after the controls are
    // re-inflated.
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (order)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      // Shuffle keeps whatever drawable the button has and only changes the tint, while the other
      // modes reset the drawable.
      case SHUFFLE: 
        button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * Applies a shuffle mode to the activity's list and to the service's list, persists it under
   * PLAYLIST_MODE, and optionally toasts. getSavedShuffleMode, which decides the button state and
   * the next toggle, reads that preference back. commit writes synchronously, so the next read
   * sees the value at once.
   */
  private void applyShuffleMode(Playlist.ShuffleMode order, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = order;
      if (order == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = order;
      // When both lists are one instance, the shuffle above already reordered it and hasSameOrder
      // is true, so the list is not shuffled twice. A separate service list is shuffled only when
      // its order differs from the activity's.
      if ((order == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleButton(order);
    SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void updateRepeatButton(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      // OFF gets the plain icon with the inactive tint. ONE_TRACK gets the repeat-one icon and
      // ALL_TRACKS the plain icon, both with the active tint.
      switch (repeatMode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * Sets the repeat mode on the service and on the activity list, updates the icon, persists it
   * under REPEAT_MODE and optionally toasts. The click handler's OFF, ONE_TRACK, ALL_TRACKS cycle
   * starts from this persisted value.
   */
  private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatButton(repeatMode);
    SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one click listener, which tells them apart by the which argument. A back
    // press or an outside tap goes to the cancel listener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  private void updatePlayPauseVisibility(boolean playing)
  {
    // Pause is shown only when the service is playing this activity's playlist; while another list
    // plays, the play button stays visible.
    boolean showPause = (playing) && (isPlayingPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private boolean isCachedFileAvailable(AudioCacheService service, String uri)
  {
    // Asks the cache service where the uri's file would be stored and checks that the file exists
    // on disk. A null service or empty uri counts as not available.
    return (service != null) && (uri != null) && (uri.length() > 0) && (new File(service.getPath(uri)).exists());
  }
  
  private boolean isNewErrorHtml(String html)
  {
    // Used with a track uri: a null uri gives false, and a uri different from lastErrorHtml gives
    // true.
    return (html != null) && (!html.equals(this.lastErrorHtml));
  }
  
  /**
   * Used when the system settings permission is missing. It records the request and explains it;
   * after the system screen returns, onActivityResult resumes through setSoundWithPermission,
   * which may still ask for storage permission.
   */
  private void requestWriteSettingsThenSet(int soundType, int trackIndex)
  {
    this.pendingSoundType = soundType;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        // The positive button opens the system WRITE_SETTINGS screen for this package. The result
        // comes back in onActivityResult with request 50.
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          Audio292531.this.pendingSoundType = -1;
          Audio292531.this.pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
          Audio292531.this.startActivityForResult(intent, 50);
          break;
        default: 
          Audio292531.this.pendingSoundType = -1;
          Audio292531.this.pendingTrackIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio292531.this.pendingSoundType = -1;
        Audio292531.this.pendingTrackIndex = -1;
      }
    });
  }
  
  // Hands the loaded playlist to the service, keeping the current track when the service plays the same list.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Runs only when the service already holds a list, before the comparisons below.
        Playlist.reset();
        // The service list does not match the old activity list. If it is not even the same
        // playlist as the new one, the service keeps its own list and nothing more happens.
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The current index is trusted only if it still points at the item the service plays;
          // otherwise the item is searched in the new list by identity, then by uri. For example,
          // if the playing item sits at index 4 in the service's order and at index 2 in the new
          // list, the new list's current index becomes 2.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's player state so the rows draw the right play or pause
        // state for the current track.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Reached whenever the method gets past its checks, including when the service held no list
      // at all.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }
  
  /**
   * Null and empty messages are ignored, so callers can pass null to mean no toast.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * A colour of -1 means no swatch colour; the active tint then comes from the text colour of the
   * toolbar theme, if one is set. The inactive tint is derived from the active one. The play,
   * pause, previous, next and time controls get the active tint; shuffle and repeat start inactive
   * until updateModeButtons retints them.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else
    {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.activeColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(this.activeColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(this.activeColor);
    }
  }
  
  /**
   * Checks in order: external storage is mounted, a playlist exists, the index is valid, the item
   * is not a live stream, and a ringtone needs a phone. Each failure shows its own toast. On
   * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
   */
  private void setSound(int trackIndex, int soundType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          }
          else if ((!hasPhoneService()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }
  
  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView) findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }
  
  /**
   * Marks the track current, then asks the service to play it only when the adapter has an item at
   * that index and the service is connected. Clearing titleView makes the next updateSeekBar
   * reload the now-playing text. Without a bound service it binds with the same play intent;
   * otherwise the seek bar refreshes at once.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
    if (((adapter != null ? adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
      // Starting the service as well as binding keeps playback running after the activity unbinds
      // in onStop.
      startService(intent);
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.serviceStarting = true;
        bindService(intent, this.audioServiceConnection, 1);
      }
      else
      {
        updateSeekBar();
      }
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView) findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  private static String getAudioEventName()
  {
    // Always returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Turns a RingtoneManager type into its display name for toasts. Any other value throws
   * IllegalArgumentException, so callers must pass one of the three types.
   */
  private String getSoundTypeName(int soundType)
  {
    String name;
    switch (soundType)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      name = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      name = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM: 
      name = getString(R.string.alarm_sound);
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }
  
  private void setTrackTitleText(String text)
  {
    // Stored even when the view is missing, so the text can still be saved in the bundle and shown
    // again after recreation.
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = ((TextView) findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }
  
  /**
   * Builds a fresh playlist from the resource arrays with the saved shuffle and repeat modes, and
   * passes it to the manager through a static handoff before the EXPAND request. The manager
   * expands it and saves it to the same JSON file, and the refresh spinner stays until
   * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292531_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio292531/playlist_775021_703316_292531";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.className = getClass().getName();
    Audio292531_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292531_track_files);
    intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292531_track_titles);
    intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292531_track_descriptions);
    intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292531_track_types);
    intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292531_playlist.json");
    intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }
  
  /**
   * Runs the CacheSyncTask over the playlist, replacing one that is still running.
   */
  private void startCacheSyncTask()
  {
    // Needs both the playlist and the cache service. refreshTrackList and the cache connection
    // callback both call this, so whichever of them finishes last starts the sync.
    if ((this.playlist == null) || (this.audioCacheService == null)) {
      return;
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
    }
    this.cacheTask = new CacheSyncTask();
    this.cacheTask.activity = this;
    this.cacheTask.execute();
  }
  
  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back to
   * the first row that savePlaybackState stored under listIndex.
   */
  private void refreshTrackList()
  {
    if (this.trackList != null)
    {
      if (this.trackList.getAdapter() == null)
      {
        this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio292531));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      if ((this.pendingPlay) && (this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // The first track starts only if the service is stopped, or paused on a different list, so
        // a paused session on this same list is not restarted.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
        this.pendingPlay = false;
      }
      // The new playlist's rows get their cache states
      startCacheSyncTask();
    }
  }
  
  /**
   * Reads the repeat mode saved by applyRepeatMode, defaulting to OFF. valueOf needs the stored
   * string to be an exact enum name, which is how it is written. The playlist or service fallback
   * runs only when no preferences object is returned.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  /**
   * Same scheme as getSavedRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    Playlist.ShuffleMode order = null;
    SharedPreferences preferences = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      order = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (order == null)
    {
      if (this.playlist != null) {
        order = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        order = this.audioService.getShuffleMode();
      } else {
        order = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return order;
  }
  
  /**
   * Saves the first fully visible row into the activity's own preferences, which are separate from
   * the shared mode file. -1 means no row is fully visible and is stored as 0. The player state
   * and current track are saved only when a playlist exists.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  private boolean isPlayingPlaylist()
  {
    // True only when the service is connected and holds the same playlist as this activity. Most
    // controls use this to decide between commanding the service and editing the local list.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Before Android 6.0 the system settings permission is granted at install time, so the check
    // passes.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }
  
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A missing telephony manager counts as having a phone; only a phone type of 0,
    // PHONE_TYPE_NONE, marks a device without calls.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  /**
   * If the menu is not built yet the request is deferred through refreshProgressPending, and
   * onCreateOptionsMenu replays it.
   */
  private void showRefreshAction()
  {
    if (this.refreshItem != null)
    {
      MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      this.refreshProgressPending = false;
    }
    else
    {
      this.refreshProgressPending = true;
    }
  }
  
  private void hideRefreshAction()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.setActionView(this.refreshItem, null);
    }
    this.refreshProgressPending = false;
  }
  
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    // Also resets the time text, so a stopped track shows 0:00 even when no seek bar is found.
    setCurrentTimeText("0:00");
  }
  
  /**
   * Finds the seek bar again on each call because onStop clears the cached reference. The bar is
   * enabled only while the service plays this playlist; its maximum is the track duration and its
   * progress is the current position. A user drag seeks only while that still holds, though the
   * time label follows the drag either way. Play and pause visibility is updated from the same
   * service state.
   */
  private void updateSeekBar()
  {
    this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is set only when no title view is cached. playTrackAt and onStop clear the
          // cache, so the text is reloaded after a track change or a restart.
          if (this.titleView == null) {
            setTrackTitleText(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          // Starts the once-a-second progress polling, which stops by itself when playback stops.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (Audio292531.this.audioService != null))
            {
              if (Audio292531.this.isPlayingPlaylist()) {
                Audio292531.this.audioService.seekTo(progress);
              }
              Audio292531.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseVisibility(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }
  
  /**
   * The playlist goes through the manager's static handoff before the SAVE request, which tells
   * the manager only the file name.
   */
  private void savePlaylistFile()
  {
    Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.action.SAVE", null, this, Audio292531_PlaylistManager.class);
    intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292531_playlist.json");
    Audio292531_PlaylistManager.setLoadedPlaylist(this.playlist);
    startService(intent);
  }
  
  private void startBlinking()
  {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }
  
  private void updateModeButtons()
  {
    // Both icons follow the saved preferences, so they match whatever the toggles last stored even
    // before a playlist is loaded.
    updateShuffleButton(getSavedShuffleMode());
    updateRepeatButton(getSavedRepeatMode());
  }
  
  @Override
  public final void onItemClick(int index)
  {
    // Negative indexes, which mean no valid row, are ignored.
    if (index >= 0)
    {
      playTrackAt(index);
      getAudioEventName();
      getActivityTitleForAnalytics();
    }
  }
  
  /**
   * Each entry takes the row index as its item id and the action as its group id: 6 is info, 1
   * ringtone, 2 notification, 3 alarm and 4 share. Ringtone is offered only on devices with a
   * phone, and all entries depend on the enabled flags.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (hasPhoneService())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio292531_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return themeHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 comes back from the system settings screen opened by requestWriteSettingsThenSet.
    // If the permission is now granted the stored request resumes; otherwise it is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingSoundType != -1) && (this.pendingTrackIndex != -1)) {
          setSoundWithPermission(this.pendingSoundType, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Play hands the playlist to the service and starts it at the current track, or at 0 without a
   * list. Pause and stop go to the service. Previous and next command the service when it plays
   * this list; otherwise they move only the local current index and redraw the rows. Shuffle
   * toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, based on the saved values.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAudioEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // The toggle reads the persisted mode rather than the playlist field, so it works before a
        // playlist is loaded.
        if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        switch (repeatMode)
        {
        case OFF: 
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default: 
          break;
        }
      }
    }
  }
  
  /**
   * The item id is a row index and the group id an action. For groups 11 to 19: 11 and 12 download
   * with and without autoplay, 13 cancels a download, 14 and 15 play, 16 and 17 pause and stop the
   * current track, 18 restarts it from 0, and 19 deletes the cached file. Cache actions call the
   * bound service directly and otherwise start it with an intent. Unknown groups go to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    boolean handled;
    // The item id carries the track index, because onCreateItemContextMenu adds each entry with the
    // index as its id. The group id selects the action.
    if (itemId != -1)
    {
      switch (menuItem.getGroupId())
      {
      case 1: 
        // With the system settings permission the request goes straight to the storage check;
        // otherwise the settings screen is requested first. Groups 2 and 3 follow the same
        // pattern.
        if (this.ringtoneMenuEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(1, itemId);
            break;
          }
          requestWriteSettingsThenSet(1, itemId);
        }
        break;
      case 2: 
        if (this.notificationMenuEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(2, itemId);
            break;
          }
          requestWriteSettingsThenSet(2, itemId);
        }
        break;
      case 3: 
        if (this.alarmMenuEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(3, itemId);
            break;
          }
          requestWriteSettingsThenSet(3, itemId);
        }
        break;
      case 4: 
        if (this.shareMenuEnabled)
        {
          Intent intent;
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null)
            {
              String text = buildNowPlayingText(item);
              String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              intent = null;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            intent = null;
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6: 
        if (this.playlist != null)
        {
          // Opening dialog 3 makes onPrepareDialog start the lookup for the item stored just
          // before.
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
          {
            item.type.isLiveStream();
            this.pendingTrackInfoItem = item;
            showDialog(3);
          }
        }
        break;
      case 11: 
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(item.uri, false, true);
            }
            else
            {
              Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
              intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
              startService(intent);
            }
            getAudioEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12: 
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(item.uri, false, false);
              break;
            }
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;
      case 13: 
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            this.audioCacheService.cancelDownload(item.uri);
          }
        }
        break;
      case 14: 
        playTrackAt(itemId);
        getAudioEventName();
        getActivityTitleForAnalytics();
        break;
      case 15: 
        playTrackAt(itemId);
        getAudioEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: 
        // Acts only when the row is the current track of the list the service is playing, so
        // pausing another row never stops unrelated playback. Group 17 uses the same check to
        // stop.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17: 
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 18: 
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean changed;
          // On the playing track it seeks to 0 and also resets the stored cache progress. On
          // another row it only resets the stored progress, which needs the cache service. Rows
          // are redrawn only if something changed.
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
            }
            changed = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
            changed = true;
          }
          else
          {
            changed = false;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: 
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteCachedFile(item.uri);
              break;
            }
            Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
            startService(intent);
          }
        }
        break;
      default: 
        return super.onContextItemSelected(menuItem);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }
  
  /**
   * Inflates the music controls stub and wires the buttons, restores dialog and menu state from
   * the bundle, then chooses the playlist source. An expandable playlist is loaded through the
   * manager service unless a load is already running. Otherwise the playlist is built from the
   * resource arrays at once. Theme colours are applied last, after the controls exist.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setToolbarTitle(R.string.Audio292531_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.trackList = ((RecyclerView) findViewById(R.id.recycler));
    this.trackList.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.trackList.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1) {
      this.appNameResId = AppInfo.getAppNameResId(this);
    }
    boolean trackInfoPending;
    if (bundle != null)
    {
      boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.lastErrorHtml = bundle.getString("LastBad7Html");
      this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
      // Info counts as pending if a lookup was running or the info dialog was open.
      trackInfoPending = this.pendingTrackInfoItem != null ? true : showing;
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitleText(this.statusText);
      }
      this.refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    this.pendingPlay = false;
    // While the manager is already loading, no new request is made; the running one answers
    // through PlaylistManagerReceiver once onStart registers it.
    if (!Audio292531_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio292531_track_types, R.array.Audio292531_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The max age is one day (86400000 ms) normally, and 0 when track info is shown or
        // pending.
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio292531/playlist_775021_703316_292531";
        Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio292531_track_files, R.array.Audio292531_track_titles, R.array.Audio292531_track_descriptions, R.array.Audio292531_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getSavedShuffleMode();
        loaded.repeatMode = getSavedRepeatMode();
        loaded.className = getClass().getName();
        this.playlist = loaded.build();
        refreshTrackList();
      }
    }
    else
    {
      if (bundle == null) {
        // On a fresh start during a load, the flags are recomputed from resources because there is
        // no bundle to restore them from.
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio292531_track_types, R.array.Audio292531_track_files));
      }
      if (Audio292531_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
    // screen.
    setVolumeControlStream(3);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    applyThemeColors(-1);
  }
  
  /**
   * Dialog 2 shows the track info and dialog 3 is the progress dialog shown while it is fetched.
   * Both are managed dialogs, so onPrepareDialog runs whenever either is shown, which is where the
   * fetch starts and where the fields are filled.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Audio292531.this.showingTrackInfo = false;
          // The next track's info gets a fresh dialog.
          Audio292531.this.removeDialog(2);
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Dismissing the info dialog clears the flag so it is not reopened after recreation.
          Audio292531.this.showingTrackInfo = false;
          Audio292531.this.removeDialog(2);
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling the progress dialog abandons the running lookup and forgets its item, so a
          // late result cannot open dialog 2.
          if (Audio292531.this.infoTask != null)
          {
            Audio292531.this.infoTask.cancel(true);
            Audio292531.this.infoTask = null;
            Audio292531.this.pendingTrackInfoItem = null;
            Audio292531.this.removeDialog(3);
          }
        }
      });
      break;
    default: 
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
  
  /**
   * Share is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) unless the share action is
   * disabled. Refresh is kept only when the playlist is expandable, and a spinner requested before
   * the menu existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshProgressPending) {
        showRefreshAction();
      }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Cancels the lookup so its result does not reach a destroyed activity; the blinker is stopped
    // for the same reason.
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingTrackInfoItem = null;
    this.audioService = null;
    if (this.blinker != null) {
      this.blinker.stop();
    }
  }
  
  /**
   * Refresh saves the scroll position and state before expanding, so the rebuilt list scrolls back
   * to the same row. The repeat items need a loaded playlist. Shuffle items always fall through to
   * the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      savePlaybackState();
      expandPlaylist();
      getAudioEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      // The service's now-playing text is preferred, with the uri added for remote tracks. Without
      // a service track the playlist's current item is used. If both are empty the text names the
      // app instead.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(menuItem));
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving here means the scroll row and current track survive both leaving and recreation of
    // the activity.
    savePlaybackState();
    this.retainingConfig = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each section is shown only when its text is non-empty, with its heading and line hidden
    // along with it. The title falls back to track_has_no_title.
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
            titleText.setText(this.trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll happens after the dialog has laid out its text; an immediate
              // scrollTo could be clamped to a shorter height.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio292531.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 starts the lookup that fits the item. A live stream whose uri differs from
      // lastErrorHtml gets a Shoutcast fetch, and any other live stream shows the empty info. An
      // asset is read from a file descriptor, and anything else from its uri. A missing item posts
      // the error runnable.
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (isNewErrorHtml(item.uri))
          {
            this.pendingTrackInfoItem = item;
            MetadataFetchTask.Listener listener = new ItemMetadataListener(this, item);
            MetadataFetchTask task = new MetadataFetchTask(listener);
            this.infoTask = task;
            task.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfo(item, StreamInfo.empty());
          }
        }
        else
        {
          this.pendingTrackInfoItem = item;
          TrackInfoCallback listener = new TrackInfoReadyCallback(this, item);
          if (item.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(listener);
            this.infoTask = task;
            try
            {
              String uri = item.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // An asset path is the playlist folder joined with the uri; for example folder
              // "music" and uri "a.mp3" give "music/a.mp3", and an empty or null folder leaves
              // "a.mp3".
              String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              e.printStackTrace();
              this.infoTask = null;
              this.pendingTrackInfoItem = null;
              if (this.handler != null) {
                // Shows the basic info of the item when its asset cannot be opened.
                this.handler.post(new TrackInfoRunnable(this, item));
              }
            }
          }
          else
          {
            StreamMetadataTask task = new StreamMetadataTask(listener);
            this.infoTask = task;
            task.execute(new String[] { item.uri });
          }
        }
      }
      else if (this.handler != null)
      {
        this.handler.post(new TrackInfoErrorRunnable(this));
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The checked radio items follow the saved preferences, since the playlist may not be loaded
    // yet.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int checkedId;
        switch (repeatMode)
        {
        case OFF: 
          checkedId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          checkedId = R.id.repeat_mode_off;
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    // Request codes 1 to 3 are the menu sound types that setSoundWithPermission used.
    // An empty array means the request was interrupted.
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Cleared after every result, granted or refused, so a stale pair cannot be resumed later.
    this.pendingSoundType = -1;
    this.pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // When the user comes back, an expandable playlist is refreshed according to the manager's
    // status: expanded lists are expanded again and saved ones reloaded with the one-day age.
    if (this.playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio292531_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Flags that the activity is being recreated for a configuration change; onPause clears it
    // again.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The scroll position is captured only while dialog 2 is showing; otherwise the key is left out
   * and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (this.pendingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastErrorHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds the player service with a START intent, registers receivers for player, ringtone,
   * playlist manager and cache broadcasts, and binds the cache service. The closing updateSeekBar
   * may run before the connection completes, so onServiceConnected repeats it.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceStarting))
    {
      this.serviceStarting = true;
      Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, 1);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        registerReceiver(this.playlistReceiver, filter);
      }
    }
    // The cache service keeps each track's cache state, which the rows show
    if (!this.cacheServiceBound)
    {
      // Set before binding, as for the player; onStop clears it.
      this.cacheServiceBound = true;
      bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
      filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
      filter.addAction(AudioCacheService.BROADCAST_DELETED);
      filter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      registerReceiver(this.cacheReceiver, filter);
    }
    updateSeekBar();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving it.
    if ((this.playlistExpandable) && (!Audio292531_PlaylistManager.isSaving(this))) {
      savePlaylistFile();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinds and unregisters everything onStart set up, so each start gets fresh bindings and
    // receivers with no duplicates.
    if (this.serviceBound)
    {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    if (this.cacheReceiver != null)
    {
      unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
      this.audioCacheService = null;
    }
    // Clearing the cached views forces updateSeekBar and setTrackTitleText to look them up again
    // after a restart.
    this.titleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }
  
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // A background of -1 means the swatch has none and the controls keep their background, while
    // the foreground is still passed on; -1 there makes applyThemeColors use the theme colour.
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(foregroundColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Answers the playlist manager. LOADED and EXPANDED both adopt the handed-over playlist with the
   * saved modes, sync it to the service and redraw. LOADED also saves the file and refreshes the
   * seek bar and blinking. NOT_LOADED triggers expansion, and an expansion error hides the
   * spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist is replaced: the service is updated only when it holds no
        // list or the same list as the old activity playlist, so a different list it is playing
        // stays untouched.
        if ((Audio292531.this.audioService == null) || ((Audio292531.this.audioService.getPlaylist() != null) && (!Audio292531.this.audioService.getPlaylist().isSameAs(Audio292531.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio292531.this.getSavedRepeatMode();
        Playlist.ShuffleMode order = Audio292531.this.getSavedShuffleMode();
        Playlist loaded = Audio292531_PlaylistManager.getLoadedPlaylist();
        if (loaded != null)
        {
          Audio292531.this.playlist = loaded;
          Audio292531.this.playlist.repeatMode = repeatMode;
          Audio292531.this.playlist.shuffleMode = order;
          Audio292531.this.syncServicePlaylist(Audio292531.this.playlist);
          Audio292531.this.refreshTrackList();
          Audio292531.this.updateModeButtons();
          Audio292531.this.savePlaylistFile();
          if (updateService)
          {
            Audio292531.this.audioService.setPlaylist(Audio292531.this.playlist);
            Audio292531.this.audioService.startIndex = 0;
          }
          Audio292531.this.updateSeekBar();
          if ((Audio292531.this.audioService != null) && (Audio292531.this.isPlayingPlaylist()) && (Audio292531.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Audio292531.this.startBlinking();
          }
        }
      }
      else if ("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio292531.this.expandPlaylist();
      }
      else if ("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio292531.this.audioService == null) || ((Audio292531.this.audioService.getPlaylist() != null) && (!Audio292531.this.audioService.getPlaylist().isSameAs(Audio292531.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio292531.this.getSavedRepeatMode();
        Playlist.ShuffleMode order = Audio292531.this.getSavedShuffleMode();
        Playlist loaded = Audio292531_PlaylistManager.getLoadedPlaylist();
        if (loaded != null)
        {
          Audio292531.this.playlist = loaded;
          Audio292531.this.playlist.repeatMode = repeatMode;
          Audio292531.this.playlist.shuffleMode = order;
          Audio292531.this.syncServicePlaylist(Audio292531.this.playlist);
          Audio292531.this.refreshTrackList();
          Audio292531.this.updateModeButtons();
          if (updateService)
          {
            Audio292531.this.audioService.setPlaylist(Audio292531.this.playlist);
            Audio292531.this.audioService.startIndex = 0;
          }
        }
        Audio292531.this.hideRefreshAction();
      }
      else if ((!"com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.jalrizo.bngjtdgjjdnme.Audio292531.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf needs the status extra to be an exact PlaylistStatus name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING: 
            Audio292531.this.hideRefreshAction();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // A track's cache state changed: the rows show it
      if (Audio292531.this.trackList != null)
      {
        RecyclerView.Adapter adapter = Audio292531.this.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    /**
     * Every player broadcast is ignored unless the service is playing this activity's playlist, so
     * another list's playback does not change this screen.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (Audio292531.this.isPlayingPlaylist())
      {
        if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
          intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
          // A missing or unknown state name is ignored.
          AudioService.PlaybackState playbackState;
          try
          {
            playbackState = AudioService.PlaybackState.valueOf(state);
          }
          catch (RuntimeException e)
          {
            return;
          }
          switch (playbackState)
          {
          // Preparing shows the new title, shows pause and resets the time. Stopped resets the
          // seek bar and clears a real title. Playing refreshes the bar and restarts polling.
          // Paused shows play and blinks the time. Every state change then redraws the rows.
          case Preparing: 
            if (Audio292531.this.audioService != null) {
              Audio292531.this.setTrackTitleText(Audio292531.this.audioService.getNowPlayingText());
            }
            Audio292531.this.updatePlayPauseVisibility(true);
            Audio292531.this.stopBlinking();
            if (Audio292531.this.seekBar != null) {
              Audio292531.this.seekBar.setProgress(0);
            }
            Audio292531.this.setCurrentTimeText("0:00");
            break;
          case Stopped: 
            Audio292531.this.resetSeekBar();
            Audio292531.this.updatePlayPauseVisibility(false);
            Audio292531.this.stopBlinking();
            if ((Audio292531.this.statusText != null) && (!Audio292531.this.statusText.equals(Audio292531.this.getString(R.string.no_track)))) {
              Audio292531.this.setTrackTitleText("");
            }
            break;
          case Playing: 
            Audio292531.this.updateSeekBar();
            Audio292531.this.updatePlayPauseVisibility(true);
            Audio292531.this.stopBlinking();
            break;
          case Paused: 
            Audio292531.this.updatePlayPauseVisibility(false);
            Audio292531.this.startBlinking();
            break;
          default: 
            break;
          }
          RecyclerView.Adapter adapter = Audio292531.this.trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          // The current track's row follows the player's state
          Audio292531.this.startCacheSyncTask();
        }
        else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action))
        {
          if (Audio292531.this.seekBar != null)
          {
            int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
            Audio292531.this.seekBar.setProgress(position);
            Audio292531.this.setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          // An empty text means no track. A real text while the service is stopped is replaced by
          // an empty title unless the title already reads no_track.
          String text = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
          if ((text != null) && (text.length() != 0))
          {
            if ((Audio292531.this.audioService != null) && (Audio292531.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio292531.this.statusText != null) && (!Audio292531.this.statusText.equals(Audio292531.this.getString(R.string.no_track)))) {
              text = "";
            }
          }
          else
          {
            text = Audio292531.this.getString(R.string.no_track);
          }
          Audio292531.this.setTrackTitleText(text);
        }
        else if ((!"com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action)) && ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)))
        {
          String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            Audio292531.this.setTrackTitleText(errorMessage);
          }
        }
      }
    }
  }
  
  // Reconciles the cache entries of the playlist with the files on disk and the player state.
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio292531 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Runs off the main thread and reads the activity's fields directly. Each finished entry is
      // marked unfinished unless file checks are on and the file exists. With auto download,
      // queued downloadable tracks start downloading. Playing or streaming entries other than the
      // current track are set to stopped, and the current track takes the service's state. The
      // result is true when any change was made.
      boolean changed;
      AudioCacheService cacheService = this.activity.audioCacheService;
      AudioService audioService = this.activity.audioService;
      if ((this.activity.playlist != null) && (cacheService != null))
      {
        boolean verifyFiles = NetworkUtils.isCacheEnabled();
        boolean autoDownload = NetworkUtils.isDownloadAllowed();
        if (audioService != null)
        {
          boolean samePlaylist = this.activity.playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another list the empty item is used, so no row counts as
          // current.
          AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on each pass, so a replaced or stopped sync ends early.
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = AudioItem.areSame(item, currentItem);
              if (cacheService.contains(uri))
              {
                CacheItem cacheItem = cacheService.getItem(uri);
                if ((cacheItem.finished) && (!((verifyFiles) && (this.activity.isCachedFileAvailable(cacheService, uri)))))
                {
                  cacheService.setFinished(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    cacheService.download(item.uri, false, false);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if ((samePlaylist) && (isCurrent))
              {
                // Marks current-track entries as changed on every run while playing or paused, so
                // each sync then redraws the rows.
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (audioService.isPaused())
                {
                  cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a player service only the finished check runs, since there is no playback
          // state to copy.
          int count = this.activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if ((cacheService.contains(uri)) && (cacheService.getItem(uri).finished) && (!((verifyFiles) && (this.activity.isCachedFileAvailable(cacheService, uri)))))
              {
                cacheService.setFinished(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (this.activity.playlist != null) {
          AudioCacheService service = this.activity.audioCacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // A cancelled task skips the redraw, so a stale result cannot overwrite a newer sync's view.
      if ((!isCancelled()) && (changed.booleanValue()) && (this.activity.trackList != null))
      {
        RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

/**
 * Runnable to show a message of track info error
 * 
 */
final class TrackInfoErrorRunnable implements Runnable {
	/**
	 * Holds the activity so the runnable can remove its progress dialog and show the toast.
	 */
	final Audio292531 activity;
	
	TrackInfoErrorRunnable(Audio292531 activity) {
		this.activity = activity;
	}
	
	/**
	* @see java.lang.Runnable#run()
	*/
	@Override
	public final void run() {
		// The progress dialog is removed first so it does not stay open behind the error toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/**
 * Called when track info has been found
 * 
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	/**
	 * Holds the activity whose fields it fills and the item the lookup was for; the title and
	 * description come from the item, not the lookup.
	 */
	final Audio292531 activity;
	final AudioItem item;
	
	TrackInfoReadyCallback(Audio292531 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * @see com.jalrizo.bngjtdgjjdnme.TrackInfoCallback#onTrackInfo(com.jalrizo.bngjtdgjjdnme.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The finished task is cleared and every field is then set, so nothing from the previous
		// track remains when dialog 2 shows.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			// Any of these may be null; onPrepareDialog hides null sections the same way as empty
			// ones.
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearPendingItem();
		// Opening dialog 2 runs onPrepareDialog, which shows the fields set above.
		activity.showDialog(2);					
	}
}
}
