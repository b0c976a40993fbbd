/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, tracks
 * per-track download and cache state through a bound AudioCacheService, and loads, expands and
 * saves the list through the Audio292484_PlaylistManager service. onCreate either asks the manager
 * to load the playlist, whose answer arrives later as a broadcast, or builds it at once from
 * resource arrays. onStart binds both services and registers four receivers, and onStop undoes
 * each of these. The playlist, audioService and cacheService fields are shared by the receivers,
 * the service connections, the menus and a background CacheRefreshTask. Shuffle and repeat modes
 * are persisted in shared preferences so that every rebuilt playlist inherits them.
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
import android.content.res.Resources;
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
 * The activity listens for clicks on its own player buttons and also serves the PlaylistAdapter as
 * its item-click and context-menu listener, so taps and long-presses on rows come back through
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio292484 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;
	/**
	 * This helper is static and so is shared by every instance of the activity; isParentReachable
	 * asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private int toolbarColor;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
	 * in the instance state, and the Stopped and NOW_PLAYING_TEXT_CHANGED handling compare it with
	 * the no_track string.
	 */
	private String statusText;
	/**
	 * A single Toast is reused by showToast, so a quick series of shuffle or repeat messages
	 * replaces the text that is showing instead of queueing more toasts.
	 */
	private Toast toast = null;
	/**
	 * highlightColor tints the active controls and texts, and defaultTintColor tints the inactive
	 * shuffle and repeat indicators. Both keep these initial values until applyToolbarColor
	 * overwrites them.
	 */
	private int highlightColor = -536870913;
	private int defaultTintColor = -536870913;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceStarted is
	 * set as soon as a bind is requested, so that onStart does not bind a second time while the
	 * first connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * With every one of these flags true, all four sound and share entries can appear in the row
	 * context menu, and the share action is pinned to the action bar.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * This flag flips on each blinker tick, alternating the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list that the rows show. After onServiceConnected it can be the same object as the
	 * service's playlist, so index and state changes made through either side are seen by both.
	 */
	private Playlist playlist;
	private CacheBinding pendingCacheRequest;

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu has kept the refresh item.
	 * startProgressWhenReady remembers that a spinner was requested before the item existed.
	 * needRefreshAction decides whether the refresh item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * playlistExpandable is true when the resource arrays name tracks that the manager must
	 * expand. It selects the load path in onCreate and the save path in onStop and onRestart.
	 */
	private boolean playlistExpandable;
	private boolean playFromStart;
	private boolean configChanging;

	int appNameResId = -1;

	/**
	 * Both values are -1 when no request is pending. While the write-settings,
	 * permission-rationale or permission dialogs go back and forth, they remember the sound kind
	 * (1 ringtone, 2 notification, 3 alarm) and the row index.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	/**
	 * Asks the manager to load the saved JSON playlist, passing the age limit the caller chooses
	 * (86400000 ms for one day, or 0). The answer arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which then leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.action.LOAD", null, this, Audio292484_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292484_playlist.json");
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Builds a fresh playlist description carrying the current shuffle and repeat modes and hands
	 * it to the manager. It then asks the manager to expand the tracks from the four resource
	 * arrays and to save the result. A PLAYLIST_EXPANDED broadcast, or an ERROR_EXPANDING error,
	 * stops the spinner that is started here.
	 */
	private void expandPlaylist()
	{
		// Kick off the playlist expander service
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292484_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.path = "Audio292484/playlist_775021_703316_292484";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		// The built playlist is stored on the manager through a static setter before the EXPAND
		// intent is sent, so the playlist is already in place when the service receives the
		// request.
		Audio292484_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292484_track_files);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292484_track_titles);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292484_track_descriptions);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292484_track_types);

		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292484_playlist.json");
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * These fields hold the contents and state of the track info dialogs. onSaveInstanceState
	 * writes them and onCreate reads them back, so an open dialog, or a lookup that is still
	 * pending, survives a recreation.
	 */
	boolean showingTrackInfo;
	AudioItem pendingTrackInfoItem;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	TrackInfoTask trackInfoTask;

	/**
	 * Declared volatile so that a write from another thread is visible to isNewBadHtml. It is
	 * compared against the URL of a live stream before a new metadata fetch is started.
	 */
	volatile String lastBadHtml;

	///////////////////////////////////////////////////////////////////////////
	// UI

	private void applyToolbarColor(int color)
	{
		// A color of -1 means the highlight color is taken from the text color of the toolbar
		// theme. If the theme attribute does not resolve, highlightColor keeps its previous value.
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				highlightColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			highlightColor = color;
		}

		// The inactive tint starts equal to the highlight color. When the toolbar theme resolves,
		// it is replaced by the theme's inactive variant of that color.
		defaultTintColor = highlightColor;
		int themeResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			defaultTintColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, themeResId), highlightColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(highlightColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(highlightColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators get the inactive tint here. updateShuffleIndicator and
		// updateRepeatIndicator later switch them to the highlight color when their mode is on.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(highlightColor);
		}
	}

	/**
	 * The view lookup is cached. playTrackAt and onStop set trackTitleView back to null, which
	 * makes the next call find the view again and lets updateSeekBar refetch the now-playing
	 * title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Like setTrackTitle, this looks up the view lazily and does nothing if the layout has no
	 * current-time view.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Context menu

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex)
	{
		// The menu group id encodes the action and the item id carries the row index, and
		// onContextItemSelected reads both back. For example, a long-press on row 4 with telephony
		// present adds the ringtone entry as group 1, id 4.
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);

				contextMenu.add(6, itemIndex, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices that report a phone type, because
			// setting a ringtone is refused without telephony.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				contextMenu.add(1, itemIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				contextMenu.add(2, itemIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				contextMenu.add(3, itemIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				contextMenu.add(4, itemIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the row index placed there by onCreateItemContextMenu. An id of -1 means
		// the item did not come from a row, and it is passed to the base class.
		int itemIndex = menuItem.getItemId();
		boolean isHandled;

		if (itemIndex != -1)
		{
			switch (menuItem.getGroupId())
			{
				// Ringtone
				case 1:
					if (ringtoneMenuEnabled)
					{
						// Writing system settings is checked first. Without that right, the user
						// is sent to the system settings screen and the flow resumes in
						// onActivityResult with request code 50. With it, the storage permission
						// step comes next.
						if (canWriteSettings())
						{
							setTrackAsSoundWithPermission(1, itemIndex);
						}
						else
						{
							setTrackAsSoundWithSettingsPermission(1, itemIndex);
						}
					}
					break;
				// Notification sound
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setTrackAsSoundWithPermission(2, itemIndex);
						}
						else
						{
							setTrackAsSoundWithSettingsPermission(2, itemIndex);
						}
					}
					break;
				// Alarm sound
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setTrackAsSoundWithPermission(3, itemIndex);
						}
						else
						{
							setTrackAsSoundWithSettingsPermission(3, itemIndex);
						}
					}
					break;
				// Share
				case 4:
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null)
							{
								// If the formatted text comes out empty, the shared text falls
								// back to the listening_to string with the app name.
								String shareText = getNowPlayingText(item);
								if (shareText.length() == 0)
								{
									String appName = AppInfo.getAppName(this, appNameResId);
									shareText = getString(R.string.listening_to, appName);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				// Track info
				case 6:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							item.type.isLiveStream();
							pendingTrackInfoItem = item;
							// Dialog 3 is the progress dialog. Its onPrepareDialog case starts the
							// lookup for pendingTrackInfoItem, which is stored just above.
							showDialog(3);
						}
					}
					break;
				// Download and play
				case 11:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						// Don't download Shoutcast streams
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// When the cache service is bound, it is called directly. Otherwise a
							// DOWNLOAD intent carrying the URI starts the service. AUTOPLAY is
							// true here and false in the download-only case.
							if (cacheService != null)
							{
								cacheService.download(item.uri, false, true);
							}
							else
							{
								Intent intent = new Intent(
										"com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								// Store the URI of the item to be downloaded.
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
										item.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
								startService(intent);
							}

							String eventName = getAnalyticsEventName();
							String activityTitle = getActivityTitleForAnalytics();
						}
					}
					break;
				// Download only
				case 12:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						// Don't download Shoutcast streams
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(item.uri, false, false);
							}
							else
							{
								Intent intent = new Intent(
										"com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								// Store the URI of the item to be downloaded.
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI",
										item.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancel download
				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				// View
				case 14:
					{
						playTrackAt(itemIndex);

						String eventName = getAnalyticsEventName();
						String activityTitle = getActivityTitleForAnalytics();
					}
					break;
				// Play
				case 15:
					{
						playTrackAt(itemIndex);

						String eventName = getAnalyticsEventName();
						String activityTitle = getActivityTitleForAnalytics();
					}
					break;
				// Resume
				case 16:
					// The pause action goes to the service only when the chosen row is the current
					// track of the very playlist the service holds.
					if (audioService != null && playlist != null)
					{
						Playlist audioPlaylist = audioService.getPlaylist();
						boolean isSameList = playlist.isSameAs(audioPlaylist);
						if (isSameList && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Start over
				case 17:
					if (audioService != null && playlist != null)
					{
						Playlist audioPlaylist = audioService.getPlaylist();
						boolean isSameList = playlist.isSameAs(audioPlaylist);
						if (isSameList && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Seek to the beginning
				case 18:
					if (audioService != null && playlist != null)
					{
						Playlist audioPlaylist = audioService.getPlaylist();
						boolean isSameList = playlist.isSameAs(audioPlaylist);
						// For the current track, the player position is rewound. When a cache
						// service is bound, the track's stored progress is also set to 0, so both
						// the row and the player restart from the beginning.
						boolean isCurrent = isSameList && playlist.isCurrentIndex(itemIndex);
						if (isCurrent)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
						}
						if (isCurrent || cacheService != null)
						{
							if (cacheService != null)
							{
								String mediaFileUrl = playlist.getUri(itemIndex);
								cacheService.setProgress(mediaFileUrl, 0);
							}

							// The rows are redrawn so that the reset progress shows at once.
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Delete cached file
				case 19:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(item.uri);
							}
							else
							{
								Intent intent = new Intent(
										"com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								// Store the URI of the item to be deleted.
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Group ids this switch does not know are passed to the base class, and its
					// return value is used directly.
					return super.onContextItemSelected(menuItem);
			}
			isHandled = true;
		}
		else
		{
			isHandled = super.onContextItemSelected(menuItem);
		}

		return isHandled;
	}

	/**
	 * Plays the tapped row. A negative index does not name a row and is ignored.
	 */
	@Override
	public void onItemClick(int itemIndex)
	{
		// Ignore up-clicks.
		if (itemIndex >= 0)
		{
			playTrackAt(itemIndex);

			String eventName = getAnalyticsEventName();
			String activityTitle = getActivityTitleForAnalytics();
		}
	}

	private static String getAnalyticsEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The playlist's current index is set first, so the service receives a playlist that already
	 * points at the chosen track. Without a bound service only the index moves. The service is
	 * sent a play action with TRACK_INDEX, and it is also bound if no binding exists yet.
	 */
	private void playTrackAt(int itemIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(itemIndex);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", itemIndex);

			startService(intent);

			// Clearing the cached title view makes updateSeekBar, or the later connection, fetch
			// the new now-playing text.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts. Any other value throws
	 * IllegalArgumentException, and every caller in this class passes one of the three.
	 */
	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Refuses to proceed when external storage is not mounted, when there is no playlist or item,
	 * when the item is a live stream, or when a ringtone is asked for without telephony, and shows
	 * a toast in each case. Otherwise it hands the item, the playlist folder and the type to
	 * SetRingtoneService.
	 */
	private void setTrackAsSound(int itemIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String soundType = getSoundTypeName(type);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, soundType),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() &&
								type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							// The playlist folder is passed so the service can locate the file.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE",
									type);
							// Start the service
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String soundType = getSoundTypeName(type);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, soundType),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Request code 50 belongs to the write-settings screen opened by
		// setTrackAsSoundWithSettingsPermission. If the right is now granted, the remembered sound
		// kind and row go on to the storage permission step. If not, the pending state is dropped.
		// The base class is called in every case.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionItemIndex != -1)
				{
					setTrackAsSoundWithPermission(permissionRequestCode, permissionItemIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Records the pending request and checks the storage permission. When a rationale should be
	 * shown, a dialog asks first. Otherwise the permission is requested with the sound kind as its
	 * request code, so that onRequestPermissionsResult can map the result back. If the permission
	 * is already granted, it acts at once: for example, code 2 with item 5 calls
	 * setTrackAsSound(5, TYPE_NOTIFICATION).
	 */
	private void setTrackAsSoundWithPermission(int requestCode, final int itemIndex)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								// The request code is read from the field that was set at the
								// start of the method, so it matches the code
								// onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Audio292484.this,
										new String[]
												{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
							default:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				};
				showChoiceDialog(message, onClickListener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission was granted.
			switch (requestCode)
			{
				case 1:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// After acting, the pending state returns to -1 so a later settings result does not
			// repeat the action.
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Explains why the right to write system settings is needed. OK opens the system screen for
	 * this package with request code 50. Cancel, or dismissing the dialog, clears the pending
	 * request.
	 */
	private void setTrackAsSoundWithSettingsPermission(int requestCode, final int itemIndex)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
					default:
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		};
		showChoiceDialog(message, onClickListener, onCancelListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode) {
			// permissionItemIndex holds the item index here, not a sound type. The case label
			// alone chooses ringtone, notification or alarm.
			case 1:
			{
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending state is cleared after every result, granted or not, including codes the
		// base class handles.
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	/**
	 * Before API 23 there is no runtime check for writing settings, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as
		// absent.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the `which` argument. Back
	 * or a tap outside the dialog goes to the cancel listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * Formats the title with optional album, artist and year, and appends the URI for remote
	 * items. For example, title "Song", no album, artist "Band" and year "1999" give "Song (Band,
	 * 1999)". An item without a title uses its URI instead. The result is always wrapped in the
	 * listening_to string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String mediaInfo = "";
		if (item != null)
		{
			String displayName = item.title;
			if (displayName != null && displayName.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String displayYear = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDisplayYear = displayYear != null
						&& displayYear.length() > 0;

				String title = displayName;
				if (hasAlbum || hasArtist || hasDisplayYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasDisplayYear)
						{
							title += ", " + displayYear;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasDisplayYear)
						{
							title += ", " + displayYear;
						}
					}
					else if (hasDisplayYear)
					{
						title += displayYear;
					}
					title += ")";
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				mediaInfo = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				mediaInfo = item.uri;
			}
			else
			{
				mediaInfo = "";
			}
		}
		String nowPlayingText = getString(R.string.listening_to, mediaInfo);
		return nowPlayingText;
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, shuffling each when
	 * SHUFFLE is chosen. The service list is reshuffled only when its order differs from the
	 * activity's, so a list that is the same object, or is already in the same order, is not
	 * shuffled a second time. The mode is then committed to preferences under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean listsAreSame =
						(playlist != null)
								? audioPlaylist.hasSameOrder(playlist)
								: false;
				if (!listsAreSame)
				{
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",
						mode.name());

				// commit writes synchronously, so the getShuffleMode calls that follow read the
				// new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored setting wins; the playlist or service is only consulted without one.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs =
				getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
			// name. Whenever preferences exist, the result is never null, so the fallbacks below
			// run only when there are no preferences.
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// SHUFFLE only changes the tint and keeps the drawable that is in place. The other
			// modes reset the drawable to the plain shuffle icon with the inactive tint.
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode is given to the service first and then to the activity's playlist. The indicator is
	 * updated and the mode is committed under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
						mode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored setting wins; the playlist or service is only consulted without one.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs =
				getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			// As with shuffle, an unknown stored name makes valueOf throw, and the fallbacks run
			// only without preferences.
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			// OFF shows the repeat icon with the inactive tint, ONE_TRACK shows the repeat-one
			// icon highlighted, and ALL_TRACKS shows the repeat icon highlighted.
			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist that isSameAs the one this activity
	 * shows. Receivers and controls use it to ignore playback of other lists.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved. When no row is fully visible, NO_POSITION
			// becomes 0, so that refreshPlaylistView scrolls to the top.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}
			SharedPreferences prefs =
					getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor =
						prefs.edit();
				if (editor != null)
				{
					// These keys live in the activity's private preferences. refreshPlaylistView
					// reads listIndex back. playerState and currentTrack record the playlist's
					// state at the time of saving.
					editor.putInt("listIndex",
							firstVisibleItem);
					if (playlist != null)
					{
						if (playlist.playerState != null)
						{
							editor.putString("playerState",
									playlist.playerState.name());
						}
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}

		}
	}

	/**
	 * Empty or null messages are skipped. Otherwise the shared toast's text is replaced and the
	 * toast is shown again.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Service

	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service object, which becomes the activity's
			// handle for every direct call.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// A service that is already paused makes the current time blink at once, matching what
			// the Paused broadcast would do.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no tracks receives this activity's playlist. A service playing
				// the same list has its playlist object adopted instead, so the rows show its
				// current index and state. A service playing another list is left alone.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSameAs(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.startIndex = 0;

						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// playFromStart is always false in the code shown, so this start from track 0 runs
				// only if something sets the flag before the connection arrives.
				if (playFromStart)
				{
					playTrackAt(0);
					playFromStart = false;
				}

			}
			// The indicators are refreshed from the stored modes, since the service may have
			// changed what the icons should show.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared here. The audioService reference stays in place until
			// onDestroy clears it.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The cache state file is queued for loading before the refresh task runs, so the task
			// works against the loaded entries.
			cacheService.queueLoad("Audio292484_cache.dat");

			startCacheRefreshTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName component)
		{
			// A pending request made for a service that is gone is dropped together with the
			// reference.
			cacheService = null;
			pendingCacheRequest = null;
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// SeekBar functions

	// Blinks the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Visibility follows the flag's previous value, and then the flag flips, so
				// successive ticks alternate between shown and hidden.
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and time label, then posts itself again after 1000 ms while the player
	 * is playing. The loop ends by itself on the first tick after playback stops. A position of -1
	 * shows as "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					boolean isPlaying = audioService.isPlaying();
					if (isPlaying)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The seek bar is looked up on every call because onStop clears the field. It is enabled only
	 * while the service plays this activity's list. When there is a track, the maximum, position,
	 * total time and title are set from the player, and the progress loop starts if the player is
	 * playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromTouch)
							{
								// Only moves made by the user act. The service seeks only when it
								// is playing this list, but the time label follows the thumb in
								// either case.
								if (fromTouch && audioService != null)
								{
									if (isPlayingCurrentPlaylist())
									{
										audioService.seekTo(progress);
									}
									// Update the time text regardless.
									setCurrentTime(TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
						}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The flag is masked by isPlayingCurrentPlaylist, so playback of another list shows the
		// play button. Exactly one of the two buttons is visible after this call, when both exist.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs off the main thread and brings every track's cache entry in line with reality. Finished
	 * entries whose file is gone, or whose keeping is disabled, are unmarked. Queued downloads are
	 * resumed when downloads are allowed. Stale PLAYING or STREAMING entries become STOPPED. The
	 * last-played track takes the player's current state. It returns whether anything changed, so
	 * onPostExecute redraws the rows only when needed.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio292484 activity;
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean cacheChanged = false;
			// Read once, so onStop or onDestroy clearing the activity's fields cannot break the loop
			// mid-track.
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;
			if (activity.playlist != null && cacheService != null)
			{
				boolean keepCached = NetworkUtils.isCacheEnabled();

				boolean resumeQueued =
						NetworkUtils.isDownloadAllowed();

				if (audioService != null)
				{
					boolean isPlayingCurrent =
							activity.playlist.isSameAs(audioService.getPlaylist());

					AudioItem itemLastPlayed;
					if (isPlayingCurrent)
					{
						itemLastPlayed = audioService.getCurrentItem();
					}
					else
					{
						// While another list is playing, the empty item is compared instead, and
						// the isPlayingCurrent checks below keep it from driving any update.
						itemLastPlayed = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();

					// isCancelled is checked before every track, so a replacement task started by
					// startCacheRefreshTask, or the cancel in onStop, ends this loop at the next
					// track.
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem media = activity.playlist.getItem(trackIndex);
						if (media != null)
						{
							String mediaFileUrl = media.uri;
							boolean isLastPlayed = AudioItem.areSame(media, itemLastPlayed);

							if (cacheService.contains(mediaFileUrl))
							{
								CacheItem cacheItem = cacheService.getItem(mediaFileUrl);
								if (cacheItem.finished)
								{
									// Keep an auto-delete file only if keeping is allowed and the file exists.
									boolean keepFile = keepCached && activity.hasCachedFile(cacheService, mediaFileUrl);

									if (!keepFile)
									{
										cacheService.setFinished(mediaFileUrl, false);
										cacheChanged = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Live streams and items that cannot be downloaded stay queued
								// even when downloads are allowed.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED)
								{
									if (media.isDownloadable())
									{
										if (!media.type.isLiveStream())
										{
											cacheService.download(media.uri, false, false);
										}
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
								{
									// A track still marked as playing or streaming is stopped
									// unless it is the track this list is playing now. For
									// example, after moving from track 2 to track 3, track 2's
									// STREAMING entry becomes STOPPED.
									if (!isPlayingCurrent || !isLastPlayed)
									{
										cacheService.setStatus(mediaFileUrl, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The last-played track is written from the player in every pass,
							// whether or not it has a cache entry yet.
							if (isPlayingCurrent && isLastPlayed)
							{
								// Update the state of the last-played track from the player.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(mediaFileUrl, CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									}
									else
									{
										cacheService.setStatus(mediaFileUrl, CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(mediaFileUrl, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the check of finished files runs,
					// because there is no player state to compare against.
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem media = activity.playlist.getItem(trackIndex);
						if (media != null)
						{
							String mediaFileUrl = media.uri;
							if (cacheService.contains(mediaFileUrl))
							{
								CacheItem cacheItem = cacheService.getItem(mediaFileUrl);
								if (cacheItem.finished)
								{
									// Keep an auto-delete file only if keeping is allowed and the file exists.
									boolean keepFile = keepCached && activity.hasCachedFile(cacheService, mediaFileUrl);

									if (!keepFile)
									{
										cacheService.setFinished(mediaFileUrl, false);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				if (cacheService != null)
				{
				}
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean cacheChanged = (Boolean)result;
			// A cancelled task does not touch the rows, and neither does one that changed nothing.
			if (!isCancelled() && cacheChanged && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Runs the CacheRefreshTask over the playlist, replacing one that is still running.
	 */
	private void startCacheRefreshTask()
	{
		// Both the playlist and the cache service are needed. The task is restarted from the cache
		// connection, from refreshPlaylistView and from each state broadcast.
		if (playlist == null || cacheService == null)
		{
			return;
		}
		if (cacheRefreshTask != null)
		{
			// cancel(true) lets the old task stop at its next isCancelled check, so two tasks do
			// not keep walking the list together.
			cacheRefreshTask.cancel(true);
		}
		cacheRefreshTask = new CacheRefreshTask();
		cacheRefreshTask.activity = this;
		cacheRefreshTask.execute();
	}

	/**
	 * True only when both the service and a non-empty URI are present and the file at the
	 * service's path for that URI exists. For example, an empty URI returns false without asking
	 * the service.
	 */
	private boolean hasCachedFile(AudioCacheService cacheService, String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	///////////////////////////////////////////////////////////////////////////
	// Receivers and event handling

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A track's cache state changed, so the rows show it.
			if (trackList != null)
			{
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service's playlist is this activity's list.
	 * STATE_CHANGED refreshes the controls, the rows and the cache states. The other actions
	 * update the seek position, the title text or an error message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
			if (isPlayingCurrentPlaylist)
			{
				if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action))
				{
					String stateId =
							intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
					intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
					// The STATE extra must name an AudioService.PlaybackState; null or an unknown name
					// is ignored.
					AudioService.PlaybackState state;
					try
					{
						state = AudioService.PlaybackState.valueOf(stateId);
					}
					catch (RuntimeException e)
					{
						return;
					}
					switch (state)
					{
					// Preparing shows the pause button before playback begins, stops any blinking
					// and resets the time display to "0:00".
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						// updateSeekBar reads the duration and position from the player and starts
						// the progress loop now that playback runs.
						updateSeekBar();

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused keeps the time visible only every other tick. The blinker is stopped
					// again by the Preparing, Playing and Stopped states.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared unless it already shows the no_track text. For
						// example, a title "Song" becomes "", while no_track stays as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// The rows are redrawn for every state change, and the cache task then writes
					// the new state into the current track's entry.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					// The current track's row follows the player's state.
					startCacheRefreshTask();
				}

				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// SEEK_POSITION defaults to 0 when the extra is missing.
						int seekPos =
								intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				}

				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText =
							intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. A non-empty text arriving while the player
					// is stopped is replaced by "", unless the title already shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}

				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action))
				{
				}

				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action))
				{
					// A player error takes the place of the title, so it shows in the same row as
					// the now-playing text.
					String errorMessage =
							intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's current playlist with the stored modes, hand
	 * it to the service, and refresh the rows and indicators. LOADED also saves it and
	 * resynchronises the seek bar and blinker. EXPANDED stops the spinner. NOT_LOADED starts an
	 * expansion, and only ERROR_EXPANDING among the errors has an effect.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isPlayingCurrentPlaylist = false;
				if (audioService != null)
				{
					Playlist audioPlaylist =
							audioService.getPlaylist();
					// This is evaluated before the playlist field is replaced. It is true when the
					// service holds no list, or holds the old version of this one, and in those
					// cases the service later receives the new list.
					isPlayingCurrentPlaylist =
							audioPlaylist == null
								|| audioPlaylist.isSameAs(playlist);
				}

				// Preserve the stored repeat and shuffle modes for the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist audioPlaylist = Audio292484_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null)
				{
					// Update the playlist
					playlist = audioPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// applyPlaylist runs after the field has been replaced, so its matches check
					// compares the service's list with the new one.
					applyPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlayingCurrentPlaylist = false;
				if (audioService != null)
				{
					Playlist audioPlaylist =
							audioService.getPlaylist();
					isPlayingCurrentPlaylist =
							audioPlaylist == null
								|| audioPlaylist.isSameAs(playlist);
				}

				// Preserve the stored repeat and shuffle modes for the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist audioPlaylist = Audio292484_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null)
				{
					// Update the playlist
					playlist = audioPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlayingCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusId =
						intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
				if (playlistStatusId != null)
				{
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(playlistStatusId);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							// Ignore other errors
							break;
					}
				}
			}
		}
	}

	/**
	 * Ends the track info lookup: the task is done. (The stream info listener, track info callback
	 * and fallback call it as the progress dialog goes.)
	 */
	static void clearTrackInfoTask(Audio292484 activity)
	{
		activity.trackInfoTask = null;
	}

	/**
	 * Starts the track info dialog about to show at its top.
	 */
	static void resetTrackInfoScroll(Audio292484 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Forgets the track whose info was asked for, so a recreation does not ask again.
	 */
	static void clearPendingItem(Audio292484 activity)
	{
		activity.pendingTrackInfoItem = null;
	}

	/**
	 * Clears the pending lookup at once and does the dialog work through the handler, which was
	 * created with the activity and so runs on its thread. Dialog 3 is removed before dialog 2 is
	 * shown with the collected text.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);

				// An empty result is detected by comparing it with StreamInfo.empty() by
				// reference, and then only the item title is shown with no stream section.
				if (info == null || info == StreamInfo.empty())
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else
				{
					String separator = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0)
					{
						// For example, title "Radio" with song "Tune" gives "Radio", two line
						// separators, and then "Tune".
						trackInfoTitle = item.title + separator + separator
								+ info.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// Any non-zero online value counts as online. The stream section then lists
					// the status, the current and unique listeners, the peak and maximum
					// listeners, and the bitrate, one per line.
					String status = info.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline);
					trackInfoShoutcast = status
							+ separator
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ separator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ separator
							+ getString(R.string.metadata_max_listeners, info.maxListeners)
							+ separator
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}

				// Artist, album and year are never filled by this path, so onPrepareDialog hides
				// those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);
				isNewBadHtml(item.uri);
			}
		});
	}

	/**
	 * True when a non-null URL differs from lastBadHtml. For example, with lastBadHtml null and
	 * url "x" the result is true; a null url always gives false.
	 */
	private boolean isNewBadHtml(String url)
	{
		boolean isNew = url != null && !url.equals(lastBadHtml);
		return isNew;
	}

	///////////////////////////////////////////////////////////////////////////
	// Activity callbacks

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio292484_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// NO_ID as the inflated id leaves the inflated root with whatever id the
			// music_controls layout gives it. When inflation returns null, the stub is hidden.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is used without a null check, so the content layout must contain
		// R.id.recycler.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		// The RecyclerView layout doesn't change as the data changes.
		trackList.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean isTrackInfoPending;
		// The keys read here must match those written in onSaveInstanceState, including the
		// "LastBad7Html" spelling. A pending item or an open info dialog marks track info as
		// pending.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo",
					false);
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			isTrackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			isTrackInfoPending = false;
		}

		playFromStart = false;

		// When the manager is idle, an expandable playlist is loaded asynchronously and a fixed
		// playlist is built at once from the four resource arrays. When the manager is already
		// busy, the activity waits for its broadcast and only restores the refresh spinner if an
		// expansion is under way.
		if (!Audio292484_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio292484_track_types, // TYPES
					R.array.Audio292484_track_files) // FILES
					;
			if (playlistExpandable)
			{
				// Reload after a day; while track info is shown or pending, reload right away.
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
				long maxAge = !showingTrackInfo && !isTrackInfoPending
						? 86400000L
						: 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio292484/playlist_775021_703316_292484";
				Playlist.PlaylistExpander expander =
						builder.withResources(this,
								R.array.Audio292484_track_files,
								R.array.Audio292484_track_titles,
								R.array.Audio292484_track_descriptions,
								R.array.Audio292484_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = this.getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio292484_track_types, // TYPES
						R.array.Audio292484_track_files); // FILES
				needRefreshAction = playlistExpandable;
			}

			if (Audio292484_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(
				R.id.contentAdLayout));

		// The display rotation is recorded when the activity is created.
		WindowManager manager = (WindowManager)getSystemService(
			Context.WINDOW_SERVICE);
		Display screen = manager.getDefaultDisplay();
		if (screen != null)
		{
			displayRotation = screen.getRotation();
		}

		// -1 asks applyToolbarColor to take the highlight color from the toolbar theme until a
		// swatch color arrives.
		applyToolbarColor(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// A bind is requested only when none is active or pending. The START intent is used only
		// to bind, so the service's own lifetime is not started here.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
			Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null, so a start after a stop registers once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// The cache service keeps each track's cache state. The flag is set before binding, and
		// onStop clears it after unbinding.
		if (!cacheBound)
		{
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			intentFilter.addAction(AudioCacheService.BROADCAST_DELETED);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, intentFilter);
		}

		// A running player's position and duration show as soon as the screen is visible again.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on every stop unless the manager is already saving.
		if (playlistExpandable && !Audio292484_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// The refresh task is cancelled before the services are unbound, so its onPostExecute does
		// not redraw rows for a stopped screen.
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// The service connection starts the blinking again while paused.
		if (blinker != null)
		{
			blinker.stop();
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			// Clearing serviceStarted lets the next onStart bind again.
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			// The reference is cleared here because onServiceDisconnected is not called for a
			// normal unbind.
			cacheService = null;
		}

		// Cached views are dropped so that the next start looks them up again and refetches the
		// title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist, the manager's stored status decides the next step. EXPANDED
		// starts a new expansion, SAVED reloads with a one-day age limit, and any other status
		// changes nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio292484_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position is saved on every pause, so that refreshPlaylistView can restore it.
		savePlaylistPosition();

		configChanging = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change recreation. onPause sets the flag back to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while the info dialog is showing. Otherwise the
		// key is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(
					R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon. When sharing is not wanted in
		// the bar, the item is removed.
		if (shareInActionBar)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed. A spinner that was
		// requested before the menu existed is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each repeat mode checks its own submenu entry, and any mode not listed falls
				// back to the "off" entry.
				switch (repeatMode)
				{
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = repeatSubMenu.findItem(itemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Id 2 is the track info dialog and id 3 is the indeterminate progress dialog shown while
		// the info is fetched. Other ids go to the base class.
		switch (id)
		{
		// Track info
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.
					inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
							// The next track's info gets a fresh dialog.
							removeDialog(2);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
							// Removing dialog 2 on close makes the next showDialog(2) create it
							// again.
							removeDialog(2);
						}
					});
			dialog = builder.create();
			break;
		// Getting track info
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog cancels the running lookup and
							// forgets the item, so a recreation does not start the lookup again.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					}
			);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);

		switch (id)
		{
		// Track info
		case 2:
			// Each section is shown only when its text is non-empty, and its heading, line and
			// text views are hidden otherwise. A missing title shows the track_has_no_title
			// string.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView)
						trackInfoView.findViewById(
								R.id.title_text);

				if (titleTextView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleTextView.setText(this.trackInfoTitle);
					}
					else
					{
						String text = getString(R.string.track_has_no_title);
						titleTextView.setText(text);
					}
				}

				View infoHeading;
				View infoLine;
				TextView infoTextView;

				infoHeading = trackInfoView.findViewById(R.id.artist_heading);
				infoLine = trackInfoView.findViewById(R.id.artist_line);
				infoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (infoHeading != null)
					{
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null)
					{
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoArtist);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (infoHeading != null)
					{
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null)
					{
						infoLine.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}

				infoHeading = trackInfoView.findViewById(R.id.album_heading);
				infoLine = trackInfoView.findViewById(R.id.album_line);
				infoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (infoHeading != null)
					{
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null)
					{
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoAlbum);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (infoHeading != null)
					{
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null)
					{
						infoLine.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}

				infoHeading = trackInfoView.findViewById(R.id.year_heading);
				infoLine = trackInfoView.findViewById(R.id.year_line);
				infoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (infoHeading != null)
					{
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null)
					{
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoYear);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (infoHeading != null)
					{
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null)
					{
						infoLine.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}

				infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				infoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (infoHeading != null)
					{
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null)
					{
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoShoutcast);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (infoHeading != null)
					{
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null)
					{
						infoLine.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}

				infoHeading = trackInfoView.findViewById(R.id.description_heading);
				infoLine = trackInfoView.findViewById(R.id.description_line);
				infoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0)
				{
					if (infoHeading != null)
					{
						infoHeading.setVisibility(View.VISIBLE);
					}
					if (infoLine != null)
					{
						infoLine.setVisibility(View.VISIBLE);
					}
					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoDescription);
						infoTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
								R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so that it runs after the description has been
							// laid out. Scrolling before layout would have no height to scroll
							// within.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (infoHeading != null)
					{
						infoHeading.setVisibility(View.GONE);
					}
					if (infoLine != null)
					{
						infoLine.setVisibility(View.GONE);
					}
					if (infoTextView != null)
					{
						infoTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Getting track info
		case 3:
			// Starts the lookup for the pending item. Live streams whose URL passes isNewBadHtml
			// get a MetadataFetchTask, and other live streams show empty info at once. Assets are
			// read through an AssetInfoTask from an opened file descriptor. Other items use a
			// StreamMetadataTask. The listener and callback objects receive this activity.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						MetadataFetchTask streamTask = new MetadataFetchTask(new Audio292484_StreamInfoListener(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoCallback infoListener = new Audio292484_TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "track.mp3" give "audio/track.mp3";
							// with no folder the uri is used alone.
							String path = folder != null && !"".equals(folder)
									? folder + "/" + filename
									: filename;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();

							// When the asset cannot be opened, the request is abandoned and the
							// progress dialog removed through the handler, outside this prepare
							// call; the info dialog shows the item's own title and description.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Audio292484_TrackInfoFallback(this, item));
							}
						}
					}
					else
					{
						// It's an online media file
						StreamMetadataTask fetchTask = new StreamMetadataTask(infoListener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// No item: the progress dialog goes, with the unable-to-get toast.
				if (handler != null)
				{
					// With no pending item, the posted action removes the progress dialog and
					// shows the unable-to-get toast.
					handler.post(new Audio292484_TrackInfoErrorToast(this));
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A lookup still running is cancelled, so that its result does not arrive for a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				String text = getString(R.string.no_current_track);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				break;
			// The shuffle and repeat cases leave isHandled false, or set it to false, so the base
			// class also receives the item after the mode has changed.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				isHandled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				isHandled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat modes change only when a playlist exists. Without one, the item goes to
				// the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					isHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					isHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					isHandled = false;
				}
				break;
			case R.id.share:
				String shareText = "";
				// The service's now-playing text is used unless it is empty or equals no_track.
				// The URI of a remote current item is appended.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					// Append the source, too.
					AudioItem sourceItem = audioService.getCurrentItem();
					if (sourceItem != null && sourceItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += sourceItem.uri;
					}
				}
				else
				{
					// Use the current item, if there is one.
					if (playlist != null)
					{
						// Without a playing track, the share text comes from the playlist's
						// current item, if an index is set.
						int itemIndex = playlist.getCurrentIndex();
						if (itemIndex != -1)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							shareText = getNowPlayingText(currentItem);
						}
					}
				}
				// When nothing yielded text, the share text falls back to listening_to with the
				// app name.
				if (shareText.length() == 0)
				{
					String appName =
							AppInfo.getAppName(this, appNameResId);
					shareText = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.refresh:
				{
					// The scroll position is saved before expanding, so that the rebuilt list can
					// scroll back to it.
					savePlaylistPosition();
					expandPlaylist();

					String eventName = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
				break;
			default:
				isHandled = false;
				break;
		}
		if (!isHandled)
		{
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	///////////////////////////////////////////////////////////////////////////
	// Life cycle methods

	void startRefreshAnimation()
	{
		// Without the menu item, the request is kept in startProgressWhenReady.
		// onCreateOptionsMenu starts the spinner later, and the flag survives recreation through
		// the saved state.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(
					refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			// Start once the refresh menu item exists.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
	 * to the saved listIndex. When playFromStart is set, it starts track 0 if the player is
	 * stopped or paused on another list. Finally it restarts the cache task for the new rows.
	 */
	private void refreshPlaylistView()
	{
		if (trackList != null)
		{
			if (trackList.getAdapter() == null)
			{
				trackList.setAdapter(
						new PlaylistAdapter(this, this, this,
								playlist, R.layout.audio_list_row_audio292484));
			}
			else
			{
				PlaylistAdapter adapter =
						(PlaylistAdapter)trackList.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs =
					getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Restore the position within the list
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (playFromStart && playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				boolean isSameList = playlist.isSameAs(audioPlaylist);
				if (audioService.isStopped()
					|| (audioService.isPaused() && !isSameList))
				{
					playTrackAt(0);
				}
				playFromStart = false;
			}

			// The new playlist's rows get their cache states.
			startCacheRefreshTask();
		}
	}

	void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(
				refreshMenuItem, null);
		}
		// The pending flag is cleared even without a menu item, so no spinner starts once the menu
		// appears.
		startProgressWhenReady = false;
	}

	///////////////////////////////////////////////////////////////////////////
	// Life cycle helper methods

	@Override
	protected boolean isParentReachable()
	{
		boolean ok = false;
		// The lookup is made with the "material" argument.
		ok = activityHelper.isReachable(this, "material");
		return ok;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		// The parent class names come from the activity_000_classes string array.
		String array[] = resources.getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Hands the new playlist to the service and keeps the playing track selected in it. If the
	 * service is playing another list, it returns without handing anything over. Otherwise it
	 * locates the playing item in the new list, first by item and then by URI, and makes it
	 * current. For example, a track at index 3 in the old list that moved to index 5 becomes
	 * current index 5. The player state is then copied over.
	 */
	private void applyPlaylist(Playlist sourcePlaylist)
	{
		if (audioService != null && sourcePlaylist != null)
		{
			Playlist targetPlaylist = audioService.getPlaylist();
			if (targetPlaylist != null)
			{
				Playlist.reset();
				if (!targetPlaylist.matches(playlist))
				{
					if (!targetPlaylist.isSameAs(sourcePlaylist))
					{
						return;
					}
					else
					{
						int mediaIndex;
						mediaIndex = targetPlaylist.getCurrentIndex();
						// The service's own current index is trusted only when it is set and still
						// names the item the player reports. Otherwise the new list is searched.
						if (mediaIndex == -1
								|| !AudioItem.areSame(
										targetPlaylist.getItem(mediaIndex),
										audioService.getCurrentItem()))
						{
							// Search the new list for the playing media, in case it has moved.
							AudioItem mediaItem =
									audioService.getCurrentItem();
							if (mediaItem != null)
							{
								mediaIndex = sourcePlaylist.indexOf(mediaItem);
								if (mediaIndex == -1)
								{
									mediaIndex = sourcePlaylist.indexOfUri(mediaItem.uri);
								}
							}
							else
							{
								mediaIndex = -1;
							}
						}
						if (sourcePlaylist.isValidIndex(mediaIndex))
						{
							sourcePlaylist.setCurrentIndex(mediaIndex);
						}
					}
				}

				sourcePlaylist.playerState = audioService.getState();
			}
			// When the service had no playlist, the new list is handed over without any of the
			// index carrying.
			targetPlaylist = sourcePlaylist;
			audioService.setPlaylist(targetPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The playlist is stored on the manager before the SAVE intent is sent. The PLAYLIST_SAVED
	 * answer is received but changes nothing.
	 */
	protected void savePlaylist()
	{
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292484.PlaylistManager.action.SAVE",
				null, this, Audio292484_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292484_playlist.json");
		Audio292484_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio292484_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch color of -1 leaves the controls' background as it is, but the text color is
		// still applied, and -1 there again means the theme color.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				// Play hands this activity's playlist to the service and asks it to play the
				// current index, or 0 when there is no playlist.
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						Intent playIntent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						int trackIndex = 0;
						if (playlist != null)
						{
							trackIndex = playlist.getCurrentIndex();
						}
						playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
						startService(playIntent);

						String eventName = getAnalyticsEventName();
						String activityTitle = getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					// When the service plays this list, prev and next go to the service. Otherwise
					// only the list's own cursor moves and the rows are redrawn, so the chosen
					// track starts on the next play.
					if (isPlayingCurrentPlaylist())
					{
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(prevIntent);
					}
					else if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist())
					{
						Intent nextIntent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
					// new state.
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
					// toast at each step.
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				}
				default:
					break;
			}
		}
	}
}
