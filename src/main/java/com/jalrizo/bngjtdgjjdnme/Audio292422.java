/*
 * Drives a screen that lists audio tracks from a Playlist in a RecyclerView and controls playback
 * through a bound AudioService, sending it play, pause, stop, next and previous requests as
 * intents. The screen learns what happened from broadcast receivers that onStart registers and
 * onStop removes: AudioServiceReceiver updates the seek bar, title and buttons,
 * PlaylistManagerReceiver takes in playlists that Audio292422_PlaylistManager has loaded or
 * expanded, and AudioCacheServiceReceiver redraws the rows. CacheSyncTask brings each track's
 * record in a bound AudioCacheService into line with the player. From a track's context menu the
 * user can set it as ringtone, notification or alarm sound (after the write-settings and storage
 * permission steps), share it, read its metadata in a dialog, or start and manage downloads.
 * Repeat and shuffle modes are kept in shared preferences and copied onto both the activity's
 * playlist and the service's playlist.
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
 * The activity is its own click, row-click and context-menu listener, so the transport buttons and
 * the PlaylistAdapter rows all lead into onClick, onItemClick and onCreateItemContextMenu below.
 */
public class Audio292422 extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * One static checker serves every instance of the screen; isParentReachable asks it about this
	 * activity.
	 */
	private static ActivityHelper sParentChecker = new ActivityHelper();
	private static boolean sStartupFlag = true;
	// Player state broadcast receivers
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the cache service's status-change, downloaded and deleted
		 * broadcasts. It ignores the intent's action and extras and redraws every row in each
		 * case.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track's cache state changed: the rows show it
			if (recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles the player's position, now-playing text, state and error broadcasts. TRACK_CHANGED
	 * is also in the filter onStart builds, but it matches none of the branches here, so nothing
	 * happens for it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only care about updating UI when it's current playlist
			if (!isPlayingCurrentPlaylist())
				return;
			// Update seekbar position
			if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action)) {
				// onStop sets seekBar to null, so position broadcasts that arrive before the next
				// updateSeekBar leave the UI unchanged.
				if (seekBar != null) {
					// The position uses the same units as service.getDuration(), which
					// updateSeekBar set as the bar's maximum. The one raw value can therefore
					// drive both the bar and TimeFormatter.
					final int progress = intent.getIntExtra(
							"com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			// Change track title label
			else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String title = intent
						.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string. If the text is not empty,
				// the service is stopped, and statusText holds anything other than the no-track
				// string, the label is set to "" instead of the new text.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText
								.equals(getString(R.string.no_track))) {
					// Restore backed up title
					title = "";
				}
				// setTrackTitle also stores the text in statusText. The branch above tests
				// statusText, and onSaveInstanceState saves it.
				setTrackTitle(title);
			}
			// Change state of control buttons, handle common state transitions
			else if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
				intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an exact AudioService.PlaybackState name. A missing or unknown
				// value is ignored.
				AudioService.PlaybackState playbackState;
				// valueOf throws IllegalArgumentException for a name that is not a constant and
				// NullPointerException for null. Both are RuntimeExceptions, so this one catch
				// covers both cases.
				try {
					playbackState = AudioService.PlaybackState.valueOf(stateString);
				} catch (RuntimeException e) {
					return;
				}
				// Every case sets the buttons through updatePlayPauseButtons. That method shows
				// pause only when its argument is true and the service holds this activity's
				// playlist.
				switch (playbackState) {
				// Preparing counts as playing for the buttons. The bar and time are set to zero
				// before real positions arrive. The label is made visible as the blinker starts,
				// so the blinking begins from a shown label.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (progressBlinker != null && currentTimeView != null) {
						progressBlinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				// updateSeekBar reads duration and position from the service again. While the
				// service plays, it also posts progressUpdater to run every second.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (progressBlinker != null && currentTimeView != null) {
						progressBlinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Stopping the blinker leaves the time label in whatever visibility its last
				// toggle set.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null)
						progressBlinker.stop();
					break;
				// resetSeekBar puts the bar at zero and the label at DEFAULT_TIME ("0:00").
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					if (progressBlinker != null && currentTimeView != null) {
						progressBlinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Restore backed up title
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// recyclerView is assigned in onCreate, which runs before onStart registers this
				// receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				// The current track's row follows the player's state
				startCacheSyncTask();
			}
			// Post error message to user
			else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action)) {
				String msg = intent
						.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	/**
	 * Walks the activity's playlist on a background thread and corrects per-track records in
	 * AudioCacheService. It clears the finished flag on downloads whose file is gone, downloads
	 * queued items, and makes the PLAYING, STREAMING and PAUSED marks follow the player. It
	 * returns whether any record changed, and onPostExecute redraws the rows only when one did.
	 * startCacheSyncTask cancels any earlier run before starting a new one.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * startCacheSyncTask sets this before execute(). doInBackground then reads the activity's
		 * fields from the worker thread.
		 */
		Audio292422 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			// The service is read once into a local. If onStop sets activity.cacheService to null
			// during the walk, this run keeps using the service it started with.
			final AudioCacheService cacheService = activity.cacheService;
			if (activity.playlist == null || cacheService == null) {
				return new Boolean(result);
			}
			// A null service means the player is not bound yet. In that case only the expiry pass
			// in the else branch below runs.
			AudioService service = activity.audioService;
			boolean autoExpire = NetworkUtils.isCacheEnabled();
			boolean autoDownload = NetworkUtils.isDownloadAllowed();
			String uri;
			if (service != null) {
				// isPlaying here means only that the service holds an equal playlist, not that
				// audio is sounding. When the playlists differ, each item is compared against
				// AudioItem.empty() instead of the service's current item.
				boolean isPlaying = activity.playlist.isSameAs(service
						.getPlaylist());
				AudioItem currentItem = isPlaying ? service.getCurrentItem()
						: AudioItem.empty();
				boolean isCurrentItem;
				int count = activity.playlist.size();
				// The loop checks isCancelled on each item, so a replaced or stopped task ends
				// partway through the list.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					uri = item.uri;
					isCurrentItem = AudioItem.areSame(item, currentItem);
					// Only items that the cache service already has a record for are checked for
					// expiry or state. Items without a record only take part in the current-item
					// fix below.
					if (cacheService.contains(uri)) {
						CacheItem cacheItem = cacheService
								.getItem(uri);
						// Auto expire cached files
						if (cacheItem.finished) {
							// The file check runs only when autoExpire is true. When it is false,
							// exists stays false, so every finished record is reset to unfinished.
							// When it is true, only a record whose local file is missing is reset.
							boolean exists = false;
							if (autoExpire) {
								if (cacheService != null && uri != null
										&& uri.length() > 0) {
									String localPath = cacheService.getPath(uri);
									File localFile = new File(localPath);
									if (localFile.exists())
										exists = true;
								}
							}
							if (!exists) {
								cacheService.setFinished(uri, false);
								result = true;
							}
						}
						// Auto download queued items
						CacheItem.CacheState state = cacheItem.state;
						// A QUEUED item is downloaded without autoplay only when auto-download is
						// allowed. Live streams and items that cannot be downloaded stay queued.
						if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
							// Download without autoplay
							if (item.isDownloadable()
									&& !item.type.isLiveStream())
								cacheService.download(item.uri, false,
										false);
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (isPlaying == false || isCurrentItem == false)) {
							// Fix playing cached items that shouldn't be
							cacheService.setStatus(uri,
									CacheItem.CacheState.STOPPED);
							// A row marked PLAYING or STREAMING is set back to STOPPED when the
							// service holds another playlist or this row is not its current item.
							result = true;
						}
					}
					// Fix playing status of current item
					if (isPlaying && isCurrentItem) {
						// For the current item, the mark follows the service: STREAMING or PLAYING
						// depending on isStreaming, or PAUSED when paused. If the service is
						// neither playing nor paused, the mark is left as the block above set it.
						if (service.isPlaying()) {
							if (service.isStreaming()) {
								cacheService.setStatus(uri,
										CacheItem.CacheState.STREAMING);
								result = true;
							} else {
								cacheService.setStatus(uri,
										CacheItem.CacheState.PLAYING);
								result = true;
							}
						} else if (service.isPaused()) {
							cacheService.setStatus(uri,
									CacheItem.CacheState.PAUSED);
							result = true;
						}
					}
				}
			} else {
				// With no player connection, only the expiry check runs, and no PLAYING, STREAMING
				// or PAUSED mark is changed.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					uri = item.uri;
					if (cacheService.contains(uri)) {
						CacheItem cacheItem = cacheService
								.getItem(uri);
						if (cacheItem.finished) {
							boolean exists = false;
							if (autoExpire) {
								if (cacheService != null && uri != null
										&& uri.length() > 0) {
									String localPath = cacheService.getPath(uri);
									File localFile = new File(localPath);
									if (localFile.exists())
										exists = true;
								}
							}
							if (!exists) {
								cacheService.setFinished(uri, false);
								result = true;
							}
						}
					}
				}
			}
			// Both returns create a Boolean, so the cast in onPostExecute always succeeds.
			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// onPostExecute runs on the main thread, so it may touch the adapter. A cancelled run
			// skips the redraw.
			final Boolean modified = (Boolean) result;
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reacts to Audio292422_PlaylistManager. A loaded playlist is installed and saved again. A
	 * failed load falls back to expanding from resources. An expanded playlist is installed and
	 * the refresh spinner stopped. An error with status ERROR_EXPANDING only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Get the playlist from the playlist manager and bind it to the list
		 * and the service
		 */
		private void assignPlaylist(boolean loaded) {
			// The flag becomes false only when there is no service, or when the service holds a
			// non-null playlist that differs from the current one; a service with a null playlist
			// counts as playing it. The test runs before this.playlist is replaced, so it compares
			// against the old list.
			boolean wasPlayingPlaylist = true;
			if (audioService == null
					|| audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSameAs(
							Audio292422.this.playlist)) {
				wasPlayingPlaylist = false;
			}
			// The modes come from shared preferences, so a newly loaded or expanded list takes on
			// the user's stored repeat and shuffle choice.
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// The playlist itself comes through the manager's static slot, not through the
			// broadcast intent.
			Playlist playlist = Audio292422_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				Audio292422.this.playlist = playlist;
				Audio292422.this.playlist.repeatMode = repeatMode;
				Audio292422.this.playlist.shuffleMode = shuffleMode;
				// syncServicePlaylist moves the service's current index and player state onto the
				// new list, then hands that list to the service.
				syncServicePlaylist(Audio292422.this.playlist);
				refreshList();
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
				// Only a playlist read from storage is saved here. expandPlaylist already asks the
				// manager to save after expanding.
				if (loaded)
					savePlaylist();
				// audioService is non-null here, because wasPlayingPlaylist stays true only when a
				// service exists.
				if (wasPlayingPlaylist) {
					audioService.setPlaylist(Audio292422.this.playlist);
					audioService.startIndex = 0;
				}
				// After a load, if the service is paused on this playlist, the blinker is stopped
				// so the time label does not keep blinking.
				if (loaded) {
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null)
								progressBlinker.stop();
						}
					}
				}
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				assignPlaylist(true);
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When the saved playlist could not be loaded, the list is rebuilt from the
				// resource arrays through the manager.
				expandPlaylist();
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				assignPlaylist(false);
				stopRefreshAnimation();
			} else if ("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// STATUS must hold the exact name of a PlaylistStatus constant for valueOf to
				// accept it. When STATUS is missing, nothing is done.
				String status = intent
						.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Builds the "listening to" text for a track.
	 */
	private String describeTrack(AudioItem item) {
		// Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A
		// remote item then gets a space and its uri appended. Without a title the uri alone is
		// used. With neither, the name stays "".
		String trackName = "";
		if (item != null) {
			// default to naming the track after the item title
			if (item.title != null && item.title.length() > 0) {
				trackName = item.title;

				boolean hasArtist = item.artist != null
						&& item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;

				// The parentheses are added only when at least one of artist, album or year is
				// present, and the parts are joined with ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";
					if (hasArtist) {
						trackName += item.artist;
						if (hasAlbum) {
							trackName += ", " + item.album;
						}
						if (hasYear) {
							trackName += ", " + item.year;
						}
					} else if (hasAlbum) {
						trackName += item.album;
						if (hasYear) {
							trackName += ", " + item.year;
						}
					} else if (hasYear) {
						trackName += item.year;
					}
					trackName += ")";
				}
				// append the url
				if (item.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0)
				trackName = item.uri;
		}
		// Even an empty name goes through the listening_to format string, so the result is the
		// formatted text, not the bare name.
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Second permission step for ringtone, notification and alarm sounds. It stores the request
	 * code and track index, then sets the sound at once if storage writing is granted. Otherwise
	 * it asks for the permission, first through a rationale dialog when the system says one is
	 * due. A grant reaches onRequestPermissionsResult, which reads pendingItemIndex. Each path
	 * that ends the attempt resets both pending values to -1.
	 */
	private void setSoundWithPermission(int permissionCode, int soundItem) {
		int requestCode = permissionCode;
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = soundItem;
		boolean hasPermission = ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (hasPermission == false) {
			boolean showRationale = ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				// The positive button asks for the permission using the stored code. The negative
				// button, and any other button index, drops the pending request.
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int index) {
						switch (index) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Okay
							ActivityCompat
									.requestPermissions(Audio292422.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
							break;
						default:
							// Cancel
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				// Dismissing the dialog with back or by touching outside it also drops the pending
				// request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						buttonListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Only the three REQUEST_CODE_SET_* values map to a sound type. Any other code does
			// nothing, but the pending pair is still cleared.
			switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				setTrackAsSound(soundItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				setTrackAsSound(soundItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_SET_ALARM:
				setTrackAsSound(soundItem, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Loads the saved playlist
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED. maxAgeMillis is passed as the manager's MAX_AGE extra: onCreate
		// uses ONE_DAY, or 0 when a track-info dialog was open or pending.
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.action.LOAD", null, this,
				Audio292422_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Open dialog to show track information.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clearing the task and the pending item first means that a later recreation does not
		// start the fetch again. The dialog work is posted to handler, so it runs on the main
		// thread whichever thread made this call.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so the next lookup
					// builds a fresh one.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String br = System.getProperty("line.separator");
					// This is an identity comparison with the shared empty StreamInfo, so only a
					// real fetch result fills the listener lines.
					if (info != null && info != StreamInfo.empty()) {
						// Example: item title "Radio" and song title "Tune" give "Radio", a blank
						// line, then "Tune". With an empty song title only "Radio" is shown.
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + br + br
									+ info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A non-zero online value is shown as online. The listener counts and
						// bitrate follow, one per line.
						String status = info.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						trackInfoShoutcast = status
								+ br
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ br
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ br
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ br
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream info has no artist, album or year. Empty strings make onPrepareDialog
					// hide those sections.
					trackInfoYear = "";
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields above must be set before showDialog, because onPrepareDialog
					// copies them into the views.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the track info lookup: the task is done. (TrackInfoLoadedCallback and TrackInfoFallback
	 * call it as the dialog's progress ends.)
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/**
	 * Starts the track info dialog about to show at its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Forgets the track whose info was asked for, so a recreation does not ask again.
	 */
	void clearPendingItem() {
		pendingTrackInfoItem = null;
	}

	/**
	 * Returns true when url is non-null and differs from lastBadHtml. onPrepareDialog starts a
	 * stream metadata fetch only in that case. Example: lastBadHtml "u" with url "u" gives false,
	 * so the dialog opens with empty stream info.
	 */
	private boolean isNewHtml(String url) {
		if (url != null && !url.equals(lastBadHtml))
			return true;
		else
			return false;
	}

	/**
	 * Shows a permission request dialog with an okay and cancel button.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button index. Cancelling
		// goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows/hides the play and pause buttons.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the caller reports playing and the service holds this activity's
		// playlist. So while another playlist plays, this screen keeps showing its play button.
		// Both buttons are looked up once and then cached.
		boolean showPauseButton = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows a dialog asking the user to allow writing system settings.
	 */
	private void requestWriteSettingsPermission(int permissionCode,
			int soundItem) {
		// First permission step, used when canWriteSettings is false. It stores the pending
		// request and, on OK, opens the system screen for changing this package's write-settings
		// access. onActivityResult then checks again and continues with setSoundWithPermission.
		// Cancelling clears the pending pair.
		int requestCode = permissionCode;
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = soundItem;
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Okay
					Intent settingsIntent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package: uri makes the settings screen open directly on this app's
					// entry.
					settingsIntent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
					startActivityForResult(settingsIntent,
							REQUEST_CODE_ANDROID_WRITE_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Cancel
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				buttonListener, cancelListener);
	}
	// Toast
	private Toast toast = null;

	/**
	 * The file name the playlist manager reads and writes for this screen. loadPlaylist,
	 * expandPlaylist and savePlaylist all pass it.
	 */
	private static final String PLAYLIST_FILENAME = "Audio292422_playlist.json";

	/**
	 * Null or empty messages are ignored. A single Toast is created once and reused, so a new
	 * message replaces the text of the one already shown.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A value of -1 means no swatch colour. The active colour then comes from the toolbar theme's
	 * text colour when that attribute resolves, and otherwise stays as it was. The inactive colour
	 * is derived from the active one when the theme resolves, and otherwise equals it. Transport
	 * icons and texts get the active colour; shuffle and repeat start with the inactive one until
	 * their indicator updates recolour them.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.onColor = ThemeUtils.getTextColor(ThemeUtils
						.getThemedContext(this, themeResId));
			}
		} else {
			this.onColor = swatchColor;
		}
		this.offColor = this.onColor;
		int themeResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.offColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, themeResId), this.onColor);
		}
		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(onColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(onColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(onColor);
		iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(onColor);
	}

	// Set a track as ringtone, notification or alarm sound
	private void setTrackAsSound(int requestedItemPosition, int soundType) {
		// Can't do anything unless we have access to external storage
		final String mediaState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
			AudioItem requestedPlaylistItem = null;
			if (playlist != null) {
				Playlist playlist2 = playlist;
				if (playlist2.isValidIndex(requestedItemPosition)) {
					requestedPlaylistItem = playlist2
							.getItem(requestedItemPosition);
				}
				if (requestedPlaylistItem != null) {
					if (requestedPlaylistItem.type.isLiveStream()) {
						// Live streams can't be used
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& soundType == RingtoneManager.TYPE_RINGTONE) {
						// Devices without telephony can't use a ringtone
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM",
								requestedPlaylistItem);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The view is found on first use and cached. If the layout has no such view, the text is
	 * dropped.
	 */
	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	/**
	 * Plays a track.
	 */
	private void playTrack(int requestedItemPosition) {
		// Marks the row current in the activity's playlist first. Then, if the adapter has an item
		// there and the service is connected, it gives the service this playlist and sends a play
		// intent carrying TRACK_INDEX. Without a service, nothing plays, but the current index has
		// already moved.
		int trackIndex = requestedItemPosition;
		// Preset the current position of the playlist
		if (this.playlist != null) {
			Playlist playlist = this.playlist;
			playlist.setCurrentIndex(trackIndex);
		}
		// recyclerView is set in onCreate, so it is present whenever a row click or context menu
		// can call this.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
				.getAdapter();
		AudioItem requestedPlaylistItem = adapter != null ? adapter
				.getItem(requestedItemPosition) : null;
		if (requestedPlaylistItem != null) {
			if (audioService != null) {
				// Setup playlist with defaults
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				// Queue the play intent
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// Customize playback to this track
				intent.putExtra(
						"com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", requestedItemPosition);
				startService(intent);

				// Clear previous track title
				trackTitleView = null;

				// If the service is not bound, binding here with the play intent connects it, and
				// onServiceConnected then refreshes the bar. serviceStarted stops onStart from
				// binding a second time in the meantime.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		String simpleName = "Audio";
		return simpleName.toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String result = null;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);

		}
		return result;
	}

	/**
	 * statusText holds the last text set. AudioServiceReceiver compares it with the no-track
	 * string, and onSaveInstanceState keeps it.
	 */
	private void setTrackTitle(String title) {
		// backup the original status text
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track
	 * resources.
	 */
	private void expandPlaylist() {
		// Start intent to expand the playlist
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio292422_PlaylistManager.class);
		// A playlist built from the expander without the resource arrays goes into the manager's
		// static slot before the service starts. The resource ids travel in the intent, and the
		// manager expands them and answers with PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio292422/playlist_775021_703316_292422";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		
		Audio292422_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292422_track_files);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292422_track_titles);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292422_track_descriptions);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292422_track_types);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
		// savePlaylist.
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Animate the refresh item
		startRefreshAnimation();
	}

	/**
	 * Binds the playlist to the list view and restores the scroll position.
	 */
	private void refreshList() {
		// Creates the adapter on the first call and afterwards only swaps in the playlist. It then
		// scrolls to the top row that savePlaybackState stored in the activity's preferences, or 0
		// when none is stored.
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio292422);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(STATE_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		// Handle the automatic play case
		if (refreshPending && playlist != null && audioService != null) {
			// With refreshPending set, playback starts at track 0 when the service is stopped, or
			// when it is paused on another playlist. A paused service on the same playlist is left
			// paused. The flag is cleared in every case.
			boolean same = playlist
					.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
					|| (audioService.isPaused() && !same)) {
				playTrack(0);
			}
			refreshPending = false;
		}
		// The new playlist's rows get their cache states
		startCacheSyncTask();
	}

	/**
	 * Runs the CacheSyncTask over the playlist, replacing one that is still running.
	 */
	private void startCacheSyncTask() {
		// Without a playlist or a bound cache service there is nothing to sync. refreshList and
		// cacheConnection call this again once each becomes available.
		if (playlist == null || cacheService == null)
			return;
		// cancel(true) may interrupt the old worker. Its onPostExecute also checks isCancelled, so
		// it does not redraw after its replacement has started.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Get the repeat mode from preferences of service or playlist
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Preferences are the main source, with OFF as the default for the key. valueOf either
		// returns a constant or throws for a stored name that is not one. The fallbacks below are
		// reached only if getSharedPreferences returns null.
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences(
				ANDROMO_PLAYLIST_PREFERENCES_NAME,
				Audio292422.MODE_PRIVATE);
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString(
					PLAYLIST_REPEAT_MODE_KEY,
					Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * Get the shuffle mode from preferences of service or playlist
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode. The key defaults to SEQUENTIAL, and the fallbacks apply
		// only when getSharedPreferences returns null.
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences(
				ANDROMO_PLAYLIST_PREFERENCES_NAME,
				Audio292422.MODE_PRIVATE);
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString(
					PLAYLIST_SHUFFLE_MODE_KEY,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Save index of item on top, player state, and selected track
	 */
	private void savePlaybackState() {
		// Stores in the activity's own preferences the first fully visible row (0 when none is),
		// the playlist's player state name and its current index. refreshList reads listIndex
		// back. onPause and the refresh menu item call this method.
		if (layoutManager == null)
			return;
		int top = layoutManager
				.findFirstCompletelyVisibleItemPosition();
		if (top == RecyclerView.NO_POSITION)
			top = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putInt(STATE_LIST_INDEX, top);
		if (playlist != null) {
			if (playlist.playerState != null)
				editor.putString(STATE_PLAYER_STATE,
						playlist.playerState.name());
			editor.putInt(STATE_CURRENT_TRACK,
					playlist.getCurrentIndex());
		}
		// commit writes synchronously, so the values are on disk before onPause returns.
		editor.commit();
	}

	/**
	 * Shows the shuffle mode on the shuffle button
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE only applies the active colour and keeps the current drawable. SEQUENTIAL and
		// any other mode reset the shuffle icon and apply the inactive colour.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shows the repeat mode on the repeat button
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
		// and only OFF gets the inactive colour.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				view.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the playlists, stores it and shows the
	 * message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// Switching to SHUFFLE reorders the activity's playlist. The service's playlist is
		// shuffled too, unless it already has the same order. So when both are one object,
		// shuffled once above, it is not reshuffled; with no activity playlist, the service's list
		// is shuffled on its own.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Stored under PLAYLIST_MODE in the shared playlist preferences, where getShuffleMode and
		// onPrepareOptionsMenu read it back.
		SharedPreferences prefs = getSharedPreferences(
				ANDROMO_PLAYLIST_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_SHUFFLE_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, stores it and
	 * shows the message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service, the activity's playlist, the indicator and the stored preference are all
		// updated, so they agree after the call. The toast is shown only for a non-empty message.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				ANDROMO_PLAYLIST_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Carries the position and state of the service's playlist over to the
	 * given playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// Hands the service a playlist equal to its own while keeping the track it is on. If the
		// service's playlist matches the activity's, the index is kept as it is. Otherwise the
		// index is taken from the service, or found again by item and then by uri. Finally the
		// player state is copied and the list is given to the service.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						// A service holding an unrelated playlist keeps it. The new list is
						// neither synced nor handed over.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Example: the service's index is 3 but a different item is playing.
							// If that item is at 5 in the new list, index becomes 5. If it is
							// found neither by item nor by uri, index is -1 and the new list's
							// current index stays unchanged.
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied so that savePlaybackState can store it with the list.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Used on the Stopped broadcast. The bar is found on first use, because onStop sets the field
	 * to null.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText(DEFAULT_TIME);
	}

	private void savePlaylist() {
		// The manager saves asynchronously. The playlist goes through its static slot, and only
		// the file name travels in the intent.
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.action.SAVE", null, this,
				Audio292422_PlaylistManager.class);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Must pass in playlist statically since it can be large
		Audio292422_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The playlists are compared with isSameAs, not by identity, so an equal copy still counts as
	 * current.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService
						.getPlaylist());
	}

	/**
	 * Verify if user can write settings. Android 6.0 (API 23) introduced this feature.
	 */
	private boolean canWriteSettings() {
		// Below API 23 there is no separate write-settings grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE makes this false,
	 * and that turns off the ringtone menu entry and the ringtone action.
	 */
	private boolean hasTelephony() {
		boolean hasPhone = false;
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telManager == null
				|| telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			hasPhone = true;
		return hasPhone;
	}

	/**
	 * Until the options menu has created the refresh item, the request waits in
	 * startProgressWhenReady. onCreateOptionsMenu starts it later, and the flag survives
	 * recreation through the Bundle.
	 */
	private void startRefreshAnimation() {
		final MenuItem refreshItem = refreshMenuItem;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// delay until refresh menu line is ready
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clearing the flag as well means a later menu creation does not start a spinner that has
	 * already been stopped.
	 */
	private void stopRefreshAnimation() {
		final MenuItem refreshItem = refreshMenuItem;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Binds the seek bar to the audio service
	 */
	private void updateSeekBar() {
		// The bar is looked up on every call, because onStop sets the field to null. It is enabled
		// only while the service holds this activity's playlist. In that case it gets the duration
		// as maximum and the current position, progressUpdater is posted while playing, and a
		// listener is installed that seeks only on user drags.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				final AudioService service = audioService;
				if (service.hasTrack()) {
					seekBar.setMax(service.getDuration());
					if (trackTitleView == null)
						setTrackTitle(service.getNowPlayingText());
					int currentTime = service.getPosition();
					// -1 means the service has no position yet, so the bar shows 0 and the label
					// DEFAULT_TIME.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText(DEFAULT_TIME);
					}
					int totalTime = service.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText(DEFAULT_TIME);
					}
					if (service.isPlaying()) {
						// progressUpdater posts itself again while the service plays, so this one
						// post starts the once-a-second updates.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Changes made by code, such as setProgress from broadcasts, are ignored
						// here. Only user drags seek, and the label follows the drag.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				};
				seekBar.setOnSeekBarChangeListener(listener);
				// The buttons are refreshed from the live service state once the listener is in
				// place.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread. Runnables posted to it, such
	 * as the track-info dialog work, run there.
	 */
	private final Handler handler = new Handler();
	// Blink text at currently playing
	private boolean blinkOn = false;
	/**
	 * Each tick flips the current-time label between visible and invisible. blinkOn decides which
	 * state comes next.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Negative positions are ignored. Any other position starts that track through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		// Item was clicked
		if (position >= 0) {
			// play that track right now
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each menu item gets the row position as its id and an action group. onContextItemSelected
	 * reads both back. Invalid positions get no menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Must have stable playlist
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		// Get the playlist item so the menu can be specialized
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Add context menu items
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_GROUP_SET_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Shown whenever there is no position or the bar is reset.
	 */
	private static final String DEFAULT_TIME = "0:00";

	/**
	 * Keys in the activity's own preferences, written by savePlaybackState.
	 */
	private static final String STATE_CURRENT_TRACK = "currentTrack";

	private static final String STATE_LIST_INDEX = "listIndex";

	private static final String STATE_PLAYER_STATE = "playerState";

	/**
	 * Keys in the instance-state Bundle, written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";

	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String STATE_STATUS_TEXT = "StatusText";

	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Used as the default maximum age
	 * of a saved playlist.
	 */
	private static final long ONE_DAY = 86400000L;

	private ImageButton pauseButton;

	private ImageButton playButton;

	private boolean alarmEnabled = true;

	private CacheBinding pendingDownload;

	/**
	 * Posted on the seek bar about once a second while the service plays. It stops posting itself
	 * when isPlaying turns false, and does nothing once onStop has cleared seekBar. A -1 position
	 * is passed to the bar and shows DEFAULT_TIME.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(DEFAULT_TIME);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connect, the service is taken from the ServiceBinder. If the service has no playlist or
	 * an empty one, it receives this activity's playlist. If it already holds an equal playlist,
	 * that object replaces the activity's copy, so both share one list. A different playlist is
	 * left playing.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Ensure that current playing status is correct
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null)
					progressBlinker.stop();
			}
			// Load playlist into the service when first bound
			if (Audio292422.this.playlist != null
					&& audioService != null) {
				// Pickup current or previously loaded playlist, regardless of
				// load status
				Playlist existingPlaylist = audioService.getPlaylist();
				// The object identity matters here. Once the service's list is adopted, changes
				// made on this screen go straight into the playlist the service plays.
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
					// Update the service from the playlist
					audioService.setPlaylist(Audio292422.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (Audio292422.this.playlist.isSameAs(existingPlaylist)) {
					// Feed the service to this list
					Audio292422.this.playlist = existingPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					// Bind the current list to the UI
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(existingPlaylist);
				}
				// Auto play newly downloaded playlists
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, queueLoad asks the service to read the saved cache records from
	 * AUDIO_CACHE_FILENAME, and then a sync runs. On disconnect, the service reference and
	 * pendingDownload are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.queueLoad(AUDIO_CACHE_FILENAME);

			// If the playlist is not there yet, the sync returns at once. refreshList starts
			// another sync once a playlist arrives.
			startCacheSyncTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheService = null;
			pendingDownload = null;
		}
	};

	// Colors for active and inactive control icons
	private int onColor = -536870913;

	private int offColor = -536870913;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private AudioCacheService cacheService;

	private AudioService audioService;

	/**
	 * serviceBound is true only between onServiceConnected and onStop or a disconnect.
	 */
	private boolean serviceBound = false;

	/**
	 * Marks a bind request in flight, so onStart and playTrack do not bind twice before
	 * onServiceConnected sets serviceBound. onStop resets it together with serviceBound.
	 */
	private boolean serviceStarted = false;

	/**
	 * Set before binding and cleared after unbinding in onStop, so each onStart binds at most
	 * once.
	 */
	private boolean cacheServiceBound;

	/**
	 * Read on the sync task's worker thread as well as on the main thread. After
	 * onServiceConnected it can be the same object the service plays.
	 */
	private Playlist playlist;

	private SeekBar seekBar;

	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private CacheSyncTask cacheSyncTask;

	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private SetRingtoneReceiver setRingtoneReceiver;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	private String statusText;

	private TextView trackTitleView;
	
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	private PlayerType streamType = PlayerType.STREAM;

	private final static int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Shared preferences file that holds the repeat and shuffle mode names under the two keys
	 * below.
	 */
	private static final String ANDROMO_PLAYLIST_PREFERENCES_NAME = "com.jalrizo.bngjtdgjjdnme.AudioActivity";

	private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";

	private static final String PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * File name the cache service is asked to load its per-track records from.
	 */
	private static final String AUDIO_CACHE_FILENAME = "Audio292422_cache.dat";

	// Track info
	int trackInfoScrollY;
	/**
	 * The track-info fields are package-private, so TrackInfoFallback and the metadata callbacks
	 * can fill them. onPrepareDialog copies them into the dialog and hides each empty one.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata lookup is pending. It is saved in the Bundle, and when onCreate
	 * finds it, the playlist is loaded with a maximum age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a write from any thread is visible to the main-thread read in
	 * isNewHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * Decides whether the playlist can be refreshed: onStop saves it, onRestart checks the
	 * manager's status, and the refresh menu item is kept.
	 */
	private boolean playlistExpandable;
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	/**
	 * Set when a refresh animation was asked for before the menu item existed.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;

	private static final int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu groups. onCreateItemContextMenu creates groups 1 to 4 and 6, and
	 * onContextItemSelected also handles the raw groups 11 to 19.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	boolean showingTrackInfo;
	/**
	 * -1 means not looked up yet. onCreate fills it with the app name resource id, used in share
	 * texts.
	 */
	int listeningSourceId = -1;
	/**
	 * -1 in both fields means no ringtone, notification or alarm request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * These codes are the permission request codes and also the switch keys in
	 * setSoundWithPermission and onRequestPermissionsResult.
	 * REQUEST_CODE_ANDROID_WRITE_SETTINGS_PERMISSION is the activity request code for the settings
	 * screen.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	private static final int REQUEST_CODE_ANDROID_WRITE_SETTINGS_PERMISSION = 50;
	private View trackInfoView;
	private int lastRotation = -1;

	/**
	 * Back from the write-settings screen. If access is now granted and a request is pending, the
	 * storage step continues. Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == REQUEST_CODE_ANDROID_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio292422_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * Play hands the service this playlist and starts at its current index, or 0 without a
	 * playlist. Prev and next go to the service only while it plays this playlist; otherwise they
	 * only move the highlighted index in the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// Queue the play intent
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				// Customize playback to this track
				int position = playlist != null ? playlist
						.getCurrentIndex() : 0;
				playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				
				getEventName();
				getActivityTitleForAnalytics();

			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// Send previous intent if playing this playlist
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				// Move the selection in the playlist view if there is one
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// Send next intent if playing this playlist
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				// Move the selection in the playlist view if there is one
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles: SEQUENTIAL goes to SHUFFLE, and any other mode goes back
			// to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming
			// the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			String description;
			switch (mode) {
			case OFF:
				description = getString(R.string.repeating_current_song);
				mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, description);
				break;
			case ONE_TRACK:
				description = getString(R.string.repeating_all_songs);
				mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, description);
				break;
			case ALL_TRACKS:
				description = getString(R.string.repeat_is_off);
				mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, description);
				break;
			default:
				break;

			}
		}
	}

	/**
	 * The item id is the row position given in onCreateItemContextMenu, and the group picks the
	 * action. An id of -1 and unknown groups go to the base class. Every handled group returns
	 * true, even when its action was refused.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get target index from the item pressed
		int itemIndex = item.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		case MENU_GROUP_SET_RINGTONE:
			if (!ringtoneEnabled) {
				// cannot set ringtone
			} else if (canWriteSettings() == false) {
				// The write-settings grant comes first. Once it is present, setSoundWithPermission
				// handles the storage permission and then sets the sound.
				requestWriteSettingsPermission(
						REQUEST_CODE_SET_RINGTONE, itemIndex);
			} else {
				setSoundWithPermission(REQUEST_CODE_SET_RINGTONE,
						itemIndex);
			}
			break;
		case MENU_GROUP_SET_NOTIFICATION_SOUND:
			if (!notificationEnabled) {
				// cannot set notification sound
			} else if (canWriteSettings() == false) {
				requestWriteSettingsPermission(
						REQUEST_CODE_SET_NOTIFICATION, itemIndex);
			} else {
				setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION,
						itemIndex);
			}
			break;
		case MENU_GROUP_SET_ALARM_SOUND:
			if (!alarmEnabled) {
				// cannot set alarm
			} else if (canWriteSettings() == false) {
				requestWriteSettingsPermission(
						REQUEST_CODE_SET_ALARM, itemIndex);
			} else {
				setSoundWithPermission(REQUEST_CODE_SET_ALARM,
						itemIndex);
			}
			break;
		case MENU_GROUP_SHARE: {
			if (!shareEnabled)
				break;
			String trackName = null;
			AudioItem track = null;
			Intent shareIntent = null;
			if (playlist != null) {
				track = playlist.getItem(itemIndex);
				if (track != null) {
					// The share text is the described track. If that is empty, it falls back to
					// listening_to with the app name.
					trackName = describeTrack(track);
					// If we can't get a track name, name the source
					if (trackName.length() == 0)
						trackName = getString(R.string.listening_to,
								AppInfo.getAppName(this,
										listeningSourceId));

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					String extraName = "android.intent.extra.TEXT";
					shareIntent.putExtra(extraName, trackName);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null) {
				this.startActivity(shareIntent);
			}
			break;
		}
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem requestedPlaylistItem = playlist.getItem(itemIndex);
				if (requestedPlaylistItem != null) {
					boolean isStream = requestedPlaylistItem.type.isLiveStream();
					// Storing the item before showDialog lets onPrepareDialog for the progress
					// dialog start the matching lookup.
					pendingTrackInfoItem = requestedPlaylistItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Download and autoplay, only for downloadable items that are not live streams. With the
		// cache service bound, it is asked directly; otherwise a DOWNLOAD intent starts the
		// service with the uri and AUTOPLAY set.
		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem requestedPlaylistItem = playlist.getItem(itemIndex);
				if (requestedPlaylistItem != null && requestedPlaylistItem.isDownloadable()
						&& !requestedPlaylistItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(requestedPlaylistItem.uri, false, true);
					} else {
						Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", requestedPlaylistItem.uri);
						intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12:
			// Download without playing
			if (playlist != null) {
				AudioItem requestedPlaylistItem = playlist.getItem(itemIndex);
				if (requestedPlaylistItem != null && requestedPlaylistItem.isDownloadable()
						&& !requestedPlaylistItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(requestedPlaylistItem.uri, false, false);
						// The break skips the intent fallback, because the bound service already
						// took the request.
						break;
					}
					Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", requestedPlaylistItem.uri);
					intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;
		// Cancelling a download needs the bound cache service. Without it, nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem requestedPlaylistItem = playlist.getItem(itemIndex);
				if (requestedPlaylistItem != null) {
					cacheService.cancelDownload(requestedPlaylistItem.uri);
				}
			}
			break;
		// Groups 14 and 15 both play the row, the same as a row click.
		case 14:
		case 15:
			playTrack(itemIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the service plays this playlist and the row is its current
		// item.
		case 16:
			// Pause the current track
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
			break;
		case 17:
			// Stop the current track
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		// For the playing row, the service seeks to 0 and the cached progress is reset. For
		// another row, only the cached progress is reset. Rows are redrawn only when one of these
		// changes was made.
		case 18:
			// Rewind the track to the start
			if (audioService != null && playlist != null) {
				boolean changed;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemIndex), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(itemIndex), 0);
					changed = true;
				} else {
					changed = false;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes the downloaded file, either directly through the bound cache service or by
		// starting it with a DELETE intent carrying the uri.
		case 19:
			// Delete the downloaded file
			if (playlist != null) {
				AudioItem requestedPlaylistItem = playlist.getItem(itemIndex);
				if (requestedPlaylistItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(requestedPlaylistItem.uri);
						break;
					}
					Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", requestedPlaylistItem.uri);
					startService(intent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the controls stub, connects the buttons and the RecyclerView, and restores dialog
	 * and title state from the Bundle. Then it loads a saved playlist (expandable case), builds
	 * one at once from the resource arrays, or, if the manager is already loading, waits for its
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the title for the activity
		setToolbarTitle(R.string.Audio292422_activity_title);

		// Lookup views in layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID (-1) the inflated layout keeps the id from its own XML.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Source id used in the share text
		if (listeningSourceId == -1) {
			listeningSourceId = AppInfo.getAppNameResId(this);
		}

		// Restore player state
		boolean backgroundLoad = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState
					.getString(STATE_LAST_BAD_7HTML);
			pendingTrackInfoItem = savedInstanceState
					.getParcelable(STATE_GETTING_TRACK_INFO);
			// A lookup pending at save time makes the playlist load below use a maximum age of 0.
			if (pendingTrackInfoItem != null)
				backgroundLoad = true;
			trackInfoTitle = savedInstanceState
					.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
					.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
					.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
					.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
					STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState
					.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState
					.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		refreshPending = false;

		// See if a background service is already performing a playlist load
		if (!Audio292422_PlaylistManager.isLoading(this)) {
			// Playlist.isExpandable checks the track type and file arrays. Only an expandable list
			// gets the refresh menu and is loaded through the manager.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio292422_track_types,
					R.array.Audio292422_track_files);
			if (playlistExpandable) {
				// Load tracks from saved version
				needRefreshAction = true;
				// ONE_DAY is 86,400,000 ms. It becomes 0 when a track-info dialog was showing or
				// pending.
				long freshTime = ONE_DAY;
				if (showingTrackInfo || backgroundLoad) {
					freshTime = 0;
				}
				loadPlaylist(freshTime);
			} else {
				// A list that is not expandable is built directly from the resource arrays and
				// shown at once, without the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio292422/playlist_775021_703316_292422";
				playlistExpander = playlistExpander.withResources(this, R.array.Audio292422_track_files,
						R.array.Audio292422_track_titles,
						R.array.Audio292422_track_descriptions,
						R.array.Audio292422_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.className = getClass().getName();
				
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, its broadcast will deliver the playlist. On a fresh start
			// there is no Bundle, so the refresh-menu flag is recomputed here.
			if (savedInstanceState == null) {
				// Only use action refresh if expandable
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio292422_track_types,
						R.array.Audio292422_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Refresh title bar progress wheel
			if (Audio292422_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// the volume of music stream instead of ringtone or alarm
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Setup ad container
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);
		// Store the current display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The display rotation at creation is kept in lastRotation.
			lastRotation = display.getRotation();
		}

		// Colours come from the theme until onToolbarSwatchReady supplies swatch colours.
		applyThemeColors(-1);

	}

	@Override
    protected boolean isDetailActivity() {
    	return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

	/**
	 * Both dialogs are removed rather than dismissed when they close, so each showDialog builds a
	 * new dialog and onPrepareDialog runs again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		AlertDialog.Builder builder = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			result = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
							// The next track's info gets a fresh dialog.
							removeDialog(DIALOG_TRACK_INFO);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
							removeDialog(DIALOG_TRACK_INFO);
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling the progress dialog stops the lookup, but only while a task
					// exists. Otherwise the dialog simply closes.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}

				}
			});
			result = dialog;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set. If an animation was requested
	 * earlier, it starts once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Customize the share item
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove this item
			menu.removeItem(R.id.share);
		}

		// Completely remove this menu item if the web fetch was not required
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
        else {
        	refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// The blinker holds this activity until stopped
		if (progressBlinker != null)
			progressBlinker.stop();
	}

	/**
	 * success false passes the item on to the base class. Repeat items need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle menu clicks
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// Save the index to the item that is shown at the top
			savePlaybackState();

			// Start the auto load
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				success = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				success = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				success = false;
			break;
		case R.id.share:
			// default to naming the track after the item title
			String title = "";
			String trackName = title;
			Intent shareIntent = null;
			// The share text prefers the service's now-playing text, with a remote item's uri
			// appended. Next comes the playlist's current item through describeTrack, and last the
			// app name.
			if (audioService != null && audioService.hasTrack()) {
				title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					trackName = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (trackName.length() > 0)
						trackName += " ";
					trackName += currentItem.uri;
				}
			} else if (playlist != null
					&& playlist.getCurrentIndex() != -1) {
				// No track in the service, but the playlist has a current item
				AudioItem currentItem = playlist.getCurrentItem();
				trackName = describeTrack(currentItem);
			}
			// If we still can't get a track name, name the source
			if (trackName.length() == 0) {
				trackName = getString(R.string.listening_to,
						AppInfo.getAppName(this, listeningSourceId));
			}
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			String extra = Intent.EXTRA_TEXT;
			shareIntent.putExtra(extra, trackName);
			startActivity(shareIntent);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Also passed on to the base class
			success = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			// Also passed on to the base class
			success = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			success = false;
		}
		return success ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position when the user leaves the screen.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown or hidden together,
	 * depending on whether the field is empty. For the progress dialog, the lookup starts here:
	 * live streams use MetadataFetchTask unless isNewHtml is false, assets use AssetInfoTask on a
	 * file descriptor, and other items use StreamMetadataTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView
								.setText(getString(R.string.track_has_no_title));
				}
				View artistHeadingView = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistBarView = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistBarView != null)
						artistBarView.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistBarView != null)
						artistBarView.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView
						.findViewById(R.id.album_heading);
				View albumBarView = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumBarView != null)
						albumBarView.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumBarView != null)
						albumBarView.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView
						.findViewById(R.id.year_heading);
				View yearBarView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearBarView != null)
						yearBarView.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearBarView != null)
						yearBarView.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastBarView = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastBarView != null)
						shoutcastBarView.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastBarView != null)
						shoutcastBarView.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionBarView = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionBarView != null)
						descriptionBarView.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Make sure scroll is preserved
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the view has been laid out, so the
							// saved offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionBarView != null)
						descriptionBarView.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// After recreation, the restored pendingTrackInfoItem reaches this point again, so the
			// lookup restarts for the same track.
			final AudioItem requestedItem = pendingTrackInfoItem;
			if (requestedItem != null) {
				boolean isStream = requestedItem.type.isLiveStream();
				if (isStream) {
					if (isNewHtml(requestedItem.uri)) {
						// Fetch the stream metadata
						pendingTrackInfoItem = requestedItem;
						TrackResultListener listener = new TrackResultListener(this,
								requestedItem);
						MetadataFetchTask fetchTask = new MetadataFetchTask(
								listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] { requestedItem.uri });
					} else {
						showTrackInfo(requestedItem,
								StreamInfo.empty());
					}
				} else {
					// Try to get some file metadata to display
					pendingTrackInfoItem = requestedItem;
					TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this,
							requestedItem);
					if (requestedItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String filePath = requestedItem.uri;
							// Assets may live in the playlist folder
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are taken relative to the playlist folder when one is
							// set. Example: folder "a" and url "t.mp3" give "a/t.mp3". Without a
							// playlist the url is used as it is.
							if (folder != null && !"".equals(folder)) {
								// Asset paths are relative to the playlist folder when one is set.
								// Example: folder "a" and uri "t.mp3" give "a/t.mp3".
								filePath = folder + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets()
									.openFd(filePath);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e1) {
							e1.printStackTrace();
							// When the asset cannot be opened, the lookup state is cleared and
							// TrackInfoFallback shows the dialog with only the title and
							// description.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new TrackInfoFallback(this,
										requestedItem));
						}
					} else {
						StreamMetadataTask task = new StreamMetadataTask(
								listener);
						trackInfoTask = task;
						task.execute(new String[] { requestedItem.uri });
					}
				}
			} else {
				// try to get back to normal
				if (handler != null)
					handler.post(new TrackInfoErrorToast(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int shuffleMenuId = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleMenuId = R.id.shuffle_mode_off;
				menuItem = subMenu.findItem(shuffleMenuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int repeatMenuId = R.id.repeat_mode_all;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatMenuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatMenuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatMenuId = R.id.repeat_mode_all;
					break;
				default:
					repeatMenuId = R.id.repeat_mode_off;
					break;
				}
				menuItem = subMenu.findItem(repeatMenuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The grant uses pendingItemIndex stored before the request. A denial or an empty result sets
	 * nothing. The pending pair is cleared for every request code, including those passed on to
	 * the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_SET_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_CODE_SET_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_CODE_SET_ALARM:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;

	}

	/**
	 * For an expandable playlist, the manager's status is read again. EXPANDED means a newer
	 * expansion exists, so the list is expanded again; SAVED reloads with a maximum age of one
	 * day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			// See if this playlist has updated
			PlaylistStatus status = Audio292422_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long freshTime = ONE_DAY;
				loadPlaylist(freshTime);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the info dialog shows.
	 * Otherwise the last stored trackInfoScrollY is left unsaved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO,
					pendingTrackInfoItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD_7HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, Audio292422.this.showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY); 
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear); 
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Each bind and registration is guarded by a flag or a null field, so repeated onStart calls
	 * do not double up, and onStop undoes each one. updateSeekBar at the end refreshes the
	 * controls from the service if it is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Get preferences
		streamType = PodcastPreferences.getPlayerType(this);
		// Bind the player service
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent logIntent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null,
					this, AudioService.class);
			// A PLAYER_TYPE of 0 is sent with the start intent, matching the play intents from
			// onClick.
			logIntent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
			bindService(logIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Register for audio service broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		// Register for ringtone set broadcast
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292422.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		// Bind the cache service, which keeps each track's cache state
		if (!cacheServiceBound) {
			// Set before binding, as for the player; onStop clears it after unbinding.
			cacheServiceBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Register for cache state broadcasts
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}
		updateSeekBar();
	}

	/**
	 * Saves the playlist unless the manager is already saving it. Then it cancels the sync task,
	 * unbinds both services and unregisters every receiver. The cached views are cleared, so they
	 * are looked up again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist to the playlist manager if loaded
		if (playlistExpandable
				&& !Audio292422_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// Stop the sync task and its Audio references
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Disconnect the player service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		// Unregister player service receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Unregister ringtone receiver
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		// Unregister playlist manager receiver
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Unregister the cache receiver and unbind the cache service
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
		// Clearing the cached views here means updateSeekBar fetches the now-playing text again
		// after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A toolbar colour of -1 leaves the control bar background as it was. The text colour is
	 * passed on as given, and -1 there means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int windowTextColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(windowTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

	/**
	 * Shows the info dialog with only the item's title and description when the file metadata
	 * cannot be read. It first removes the progress dialog and clears the lookup state, so a
	 * recreation does not retry the lookup.
	 */
	final class TrackInfoFallback implements Runnable {
		final Audio292422 audio;
		final AudioItem item;

		TrackInfoFallback(Audio292422 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		@Override
		public final void run() {
			this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			this.audio.clearTrackInfoTask();
			this.audio.clearPendingItem();
			this.audio.trackInfoTitle = this.item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.resetTrackInfoScroll();
			this.audio.showingTrackInfo = true;
			this.audio.showDialog(DIALOG_TRACK_INFO);
		}
	}
}
