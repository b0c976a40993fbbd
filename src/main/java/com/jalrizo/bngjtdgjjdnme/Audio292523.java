/*
 * Shows a playlist built from resource arrays, plays it through a bound AudioService, and shows
 * each track's download state from a bound AudioCacheService. onStart binds both services and
 * registers four broadcast receivers, and onStop unbinds and unregisters all of them, saving the
 * playlist file first when the playlist is expandable. An expandable playlist is loaded or
 * expanded by Audio292523_PlaylistManager, whose broadcasts replace the playlist field and push it
 * to the service and the list adapter; a plain one is built at once in onCreate. Shuffle and
 * repeat modes live in a shared-preferences file and are read back from there on every use. The
 * track info feature runs through managed dialogs 2 and 3: preparing dialog 3 starts a background
 * lookup, which ends in showTrackInfo or TrackInfoErrorTask.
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
import android.graphics.Color;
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

public class Audio292523 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Static, so every instance of this activity shares one helper; in this class only
	 * isParentReachable consults it.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Created with the activity, so it posts to the main thread; showTrackInfo goes through it so
	 * dialog work runs on the UI thread whichever thread the lookup result arrives on.
	 */
	private final Handler uiHandler = new Handler();

	private MenuItem refreshItem;
	/**
	 * True when the track arrays describe a playlist the manager must expand; it decides whether
	 * onCreate loads or builds, whether onRestart reloads, and whether onStop saves the file. It
	 * is saved in instance state.
	 */
	private boolean playlistExpandable;

	private int toolbarColor;
	/**
	 * Set when the refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * applies it once the item is created.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
	 */
	private boolean needsRefreshAction;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True while dialog 2 is open; onPrepareDialog fills the dialog only when it is set, and a
	 * saved true value makes onCreate load the playlist with a zero maxAge.
	 */
	boolean showingTrackInfo;
	/**
	 * When set, the next service connection or refreshList call starts playback from track 0 and
	 * then clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string before titles are blanked.
	 */
	private String statusText;

	private boolean showShareAction = true;

	/**
	 * These four flags gate both the context menu entries and the handlers for those entries.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private Playlist playlist;
	private ImageButton playButton, pauseButton;
	private TextView currentTimeView, totalTimeView, titleView;
	private SeekBar seekBar;
	private AudioService audioService;
	private CacheBinding cacheEntry;
	private AudioCacheService cacheService;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceStarting
	 * stops a second bind while one is in flight; cacheBound guards the cache service bind.
	 */
	private boolean serviceBound = false, serviceStarting = false, cacheBound;
	private Toast toast = null;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Stays -1 until onCreate resolves the app name resource, which the share texts fall back to.
	 */
	int appId = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private CacheSyncTask cacheSyncTask;

	// Receives cache state changes from the audio cache service
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Runs the CacheSyncTask over the playlist, replacing one that is still running.
	 */
	private void startCacheSyncTask()
	{
		// Both are needed, because the task compares each playlist row with the cache service's
		// entries.
		if (playlist == null || cacheService == null)
			return;

		// Cancelling the older task makes it skip onPostExecute, so only the newest sync refreshes
		// the adapter.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);

		cacheSyncTask = new CacheSyncTask();
		// The task reads playlist, cacheService and audioService through this reference when it
		// runs, so the reference must be set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Toggles the current time display while blinking
	private boolean blinkOn = false;

	/**
	 * Each tick flips the current-time label; blinkOn starts false, so the first tick hides it,
	 * and stopBlinking makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = ! blinkOn;
			}
		}
	});

	/**
	 * Polls the player about once a second; it reposts itself only while isPlaying is true, so a
	 * pause or stop ends the loop until updateSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the player has none, so the label shows 0:00 instead
					// of a formatted time.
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

					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// Only acts once the time label has been looked up, and it always leaves the label visible
		// so a pause does not end on a hidden time.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		// onStop clears seekBar, so it is looked up again here before the reset.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	// Hands the loaded playlist to the service, carrying over the position of the current track.
	private void applyLoadedPlaylist(Playlist loaded)
	{
		if (audioService != null && loaded != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				// Runs only when the service already holds a list; the early return below can
				// leave the service with its old list.
				Playlist.reset();

				// When the service list matches the old activity list, the loaded list is handed
				// over as is; otherwise it must match the loaded list, or the method returns and
				// the service keeps its own list.
				if (! serviceList.matches((Object) playlist))
				{
					if (! serviceList.matches(loaded))
						return;

					// The service's index is trusted only if its item is the one playing;
					// otherwise the playing item is looked up in the loaded list, first as an item
					// and then by uri. For example, with the playing track now at row 5 of the
					// loaded list, the loaded list's current index becomes 5.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						index = -1;
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = loaded.indexOf(current);
							if (index == -1)
								index = loaded.indexOfUri(current.uri);
						}
					}

					// An index of -1 from a failed lookup is rejected here, so the loaded list
					// keeps its own current index.
					if (loaded.isValidIndex(index))
						loaded.setCurrentIndex(index);
				}

				// Copies the player's state so the loaded list's rows show what the service is
				// doing.
				loaded.playerState = audioService.getState();
			}

			audioService.setPlaylist(loaded);
			// Each place in this class that hands a playlist to the service also sets startIndex
			// to 0.
			audioService.startIndex = 0;
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			// SHUFFLE only recolors the icon and keeps whatever drawable it already has; the other
			// cases set the plain shuffle drawable and the inactive color.
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, updates the icon, saves
	 * the mode, and shows the toast if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			// The service list is shuffled only when its order differs from the activity list, so
			// a list that already matches the newly shuffled order is not shuffled again.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? ! serviceList.hasSameOrder(playlist) : true))
				serviceList.shuffle();
		}

		updateShuffleIcon(mode);

		// This preferences file and key are the ones getShuffleMode reads; commit writes
		// synchronously, so the next read already sees the new mode.
		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null, so only the toolbar toggle shows a toast.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			// OFF uses the plain repeat drawable in the inactive color, ONE_TRACK uses the
			// repeat-one drawable, and ONE_TRACK and ALL_TRACKS both use the active color.
			switch (mode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the activity playlist, updates the icon, then saves it
	 * under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while the service is playing this activity's own playlist;
		// if the service plays another list, the play button stays visible here.
		boolean curResource = (isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (curResource)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (curResource)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Brings the cache service's entries in line with the files on disk and with the player's
	 * state in the background, returning a Boolean that tells onPostExecute whether the rows need
	 * redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio292523 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean needsUpdate = false;

			// The fields are read once, so the main thread cannot change them during the loop.
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;

			if (playlist != null && cacheService != null)
			{
				// cachedFilesAllowed decides whether a finished entry can stay finished;
				// ignoreActiveTrack, taken from isDownloadAllowed, decides whether QUEUED entries
				// start downloading.
				boolean cachedFilesAllowed = NetworkUtils.isCacheEnabled();
				boolean ignoreActiveTrack = NetworkUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem activeTrackCopy;
					// When the service holds another playlist, rows are compared with
					// AudioItem.empty() instead of a playing item, and since isSamePlaylist is
					// false the status block further down never runs.
					if (isSamePlaylist)
						activeTrackCopy = audioService.getCurrentItem();
					else
						activeTrackCopy = AudioItem.empty();

					AudioItem item;
					String fileName;
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Checked on each row, so a cancel from startCacheSyncTask or onStop ends
						// the loop soon.
						if (isCancelled())
							break;

						item = playlist.getItem(i);
						if (item != null)
						{
							fileName = item.uri;

							boolean isActiveTrack = AudioItem.areSame(item, activeTrackCopy);

							if (cacheService.contains(fileName))
							{
								CacheItem cacheItem = cacheService.getItem(fileName);
								// A finished entry whose file no longer exists, or any finished
								// entry while caching is off, is marked unfinished. For example, a
								// file removed from storage turns its row back to not downloaded.
								if (cacheItem.finished && ! (cachedFilesAllowed && activity.isCachedFile(cacheService, fileName)))
								{
									cacheService.setFinished(fileName, false);
									needsUpdate = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start a download with the same arguments as the
								// download-only menu action, skipping live streams and items that
								// cannot be downloaded.
								if (ignoreActiveTrack && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && ! item.type.isLiveStream())
										cacheService.download(item.uri, false, false);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark left on a row that is not the
									// service's current track becomes STOPPED.
									if (! isSamePlaylist || ! isActiveTrack)
									{
										cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
										needsUpdate = true;
									}
								}
							}

							// The active track's row takes the player's live state: STREAMING or
							// PLAYING while playing, PAUSED while paused; any other player state
							// leaves the status as it is.
							if (isSamePlaylist && isActiveTrack)
							{
								if (audioService.isPlaying())
								{
									// Mark whether the active track plays from a stream or from a local file.
									if (audioService.isStreaming())
									{
										cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
										needsUpdate = true;
									}
									else
									{
										cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
										needsUpdate = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the file-existence check runs, because there is
					// no playing track to mark.
					AudioItem item;
					String fileName;
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						item = playlist.getItem(i);
						if (item != null)
						{
							fileName = item.uri;
							if (cacheService.contains(fileName))
							{
								CacheItem cacheItem = cacheService.getItem(fileName);
								if (cacheItem.finished && ! (cachedFilesAllowed && activity.isCachedFile(cacheService, fileName)))
								{
									cacheService.setFinished(fileName, false);
									needsUpdate = true;
								}
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
			}

			// True as soon as any setFinished or setStatus call was made during the loop.
			return new Boolean(needsUpdate);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object needsUpdate)
		{
			// Runs on the main thread, so it can touch the adapter; a cancelled task skips the
			// redraw.
			if (! isCancelled())
			{
				if (((Boolean) needsUpdate).booleanValue())
				{
					if (activity.playlistView != null)
					{
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The text shown in dialog 2, filled by showTrackInfo and saved and restored with the instance
	 * state; infoScrollY keeps the description's scroll offset.
	 */
	int infoScrollY;
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;

	/**
	 * The item whose info is wanted; preparing dialog 3 starts a lookup for it, and a saved value
	 * makes onCreate load the playlist with a zero maxAge.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup, which dialog 3's cancel and onDestroy cancel; it can be a
	 * MetadataFetchTask, AssetInfoTask or StreamMetadataTask.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the html value from the last lookup that failed with code -1 or -3; isNewHtml compares
	 * item uris against it, and it is saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the lookup state at once, then on the UI thread closes progress dialog 3, fills the
	 * info fields and opens dialog 2.
	 */
	void showTrackInfo(AudioItem item, StreamInfo description)
	{
		trackInfoTask = null;
		pendingTrack = null;

		if (uiHandler != null)
		{
			final AudioItem finalItem = item;
			final StreamInfo info = description;
			uiHandler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);

					// StreamInfo.empty() is compared by identity, as the marker for "no metadata".
					if (info != null && info != StreamInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						// With a song title the dialog title is the item title, a blank line, then
						// the song, for example a station title followed by the current track;
						// otherwise it is just the item title.
						if (info.getSongTitle().length() > 0)
							infoTitle = finalItem.title + newLine + newLine + info.getSongTitle();
						else
							infoTitle = finalItem.title;

						// A nonzero online value picks the online text; the listener, peak, max
						// and bitrate lines follow, each on its own line.
						infoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						infoTitle = finalItem.title;
						infoShoutcast = "";
					}

					// These stay empty on this path, so onPrepareDialog hides the artist, album
					// and year sections.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = finalItem.description;

					// Each new info dialog starts scrolled to the top.
					infoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(finalItem.uri);
				}
			});
		}
	}

	/**
	 * Ends the track info lookup: the task is done.
	 */
	void clearTrackInfoTask()
	{
		trackInfoTask = null;
	}

	/**
	 * Starts the track info dialog about to show at its top.
	 */
	void resetTrackInfoScroll()
	{
		infoScrollY = 0;
	}

	/**
	 * Forgets the track whose info was asked for, so a recreation does not ask again.
	 */
	void clearPendingItem()
	{
		pendingTrack = null;
	}

	// False when metadata for this address has already failed to load.
	private boolean isNewHtml(String html)
	{
		// A null uri also counts as not new, so no lookup starts for it.
		return (html != null && ! html.equals(lastBadHtml));
	}

	/**
	 * Builds the share text for one item. For example, title Song, artist A, no album and year
	 * 1999 gives "Song (A, 1999)"; a remote item then gets a space and its uri. With no title the
	 * uri is used alone, and the result is always wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";

					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							text += album;
							if (hasYear)
								text += ", " + year;
						}
						else if (hasYear)
						{
							text += year;
						}
					}

					text += ")";
				}

				// The uri is added only on the titled path; an untitled item already shows its uri
				// as the whole text.
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
			else
			{
				text = "";
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm; the type field holds
	 * the playlist index of the chosen track. Both are -1 when nothing is pending, and they carry
	 * the request across the settings screen and the permission dialogs.
	 */
	int pendingRequestCode = -1;
	int pendingRequestType = -1;

	/**
	 * Has three outcomes: a rationale dialog, a direct system request, or, when storage access is
	 * already granted, an immediate setAsSound. For example, a call with (2, 5) and the permission
	 * granted runs setAsSound(5, TYPE_NOTIFICATION) and clears the pending values.
	 */
	private void requestStoragePermission(int requestCode, int type)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = type;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field set at entry, so the system's reply reaches
								// onRequestPermissionsResult with the same code.
								ActivityCompat.requestPermissions(Audio292523.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio292523.this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// When granted, the code just stored picks the sound type; an unknown code does
			// nothing, and both pending fields are cleared either way.
			switch (pendingRequestCode)
			{
				case 1:
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen; its result
	 * comes back to onActivityResult with request code 50, which goes on to the storage step.
	 */
	private void showWriteSettingsPermission(int requestCode, int type)
	{
		pendingRequestCode = requestCode;
		pendingRequestType = type;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens this app's own entry in the write-settings screen.
						intent.setData(Uri.parse("package:com.jalrizo.bngjtdgjjdnme"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		// Before API level 23 there is no runtime grant for writing system settings, so it counts
		// as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used when the write-settings screen is opened above; if the grant
		// is still missing on return, the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Continues with the storage permission step using the values saved before leaving
				// for the settings screen.
				if (pendingRequestCode != -1 &&
					pendingRequestType != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingRequestType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 match the ones passed to requestPermissions; an empty grant array, as after
		// an interrupted request, sets nothing.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, including codes handled by the base class.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * One Toast is reused, so quick toggles replace the visible text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * White means no usable accent, so the active color is taken from the toolbar theme's text
	 * color; the inactive color is then derived from the active one. onCreate calls this with
	 * white, and onToolbarSwatchReady calls it again with the swatch text color.
	 */
	private void applyToolbarColors(int accentColor)
	{
		if (accentColor == Color.WHITE)
		{
			int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// With no toolbar theme attribute, a white accent leaves activeColor at its previous
			// value.
			if (themeAttr != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		}
		else
		{
			activeColor = accentColor;
		}

		inactiveColor = activeColor;

		int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat start inactive here; updateShuffleIcon and updateRepeatIcon recolor
		// them to the active color when their modes are on.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Hands the track at the given playlist index to SetRingtoneService. It needs mounted external
	 * storage, refuses live streams, and refuses ringtones on devices without telephony;
	 * notification and alarm sounds do not need telephony.
	 */
	private void setAsSound(int index, int type)
	{
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);

				if (item != null)
				{
					if (! item.type.isLiveStream())
					{
						// Non-ringtone types pass here whatever the telephony state is.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String soundTypeName = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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
			String soundTypeName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isCachedFile(AudioCacheService service, String uri)
	{
		// An entry counts as cached only when a file exists at the cache service's path for that
		// uri.
		return service != null && uri != null && uri.length() > 0
				&& new File(service.getPath(uri)).exists();
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// From here on the fields give the service to the progress updater, the menus and the
			// click handlers.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// A paused player blinks the time label, as the Paused broadcast does.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					// When the service already holds a matching list, the activity adopts the
					// service's instance, so both share one object with the same order and current
					// index.
					if (playlist.matches(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}
				else
				{
					// An empty service receives this playlist; a non-empty service with an
					// unrelated list keeps its own.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			// The icons read the saved modes, so they are right even before a playlist arrives.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Loads this activity's own cache-state file, then syncs the rows against it.
			cacheService.queueLoad("Audio292523_cache.dat");

			startCacheSyncTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheService = null;
			cacheEntry = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio292523_activity_title);

		// Inflates the player controls into the stub; NO_ID lets the inflated root keep the id
		// from its own layout, and the stub is hidden if nothing was inflated.
		ViewStub layout = (ViewStub) findViewById(R.id.music_controls);
		if (layout != null)
		{
			layout.setLayoutResource(R.layout.music_controls);
			layout.setInflatedId(ViewStub.NO_ID);
			View inflated = layout.inflate();
			if (inflated == null)
				layout.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
		// so it can skip a full relayout on each notifyDataSetChanged.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appId == -1)
			appId = AppInfo.getAppNameResId(this);

		boolean inProgress = false;
		// Restores what onSaveInstanceState wrote; the keys must match exactly.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// An open info dialog or a lookup in progress makes the load below use a zero maxAge.
			inProgress = (pendingTrack != null) || showingTrackInfo;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded from its file, and the reply
		// arrives as a broadcast; a plain playlist is built here from the resource arrays and
		// shown at once.
		if (! Audio292523_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio292523_track_types, R.array.Audio292523_track_files);
			if (playlistExpandable)
			{
				needsRefreshAction = true;
				// 86,400,000 ms is 24 hours, the age limit passed to the manager for the saved
				// playlist file.
				long maxAge = 86400000L;
				if (showingTrackInfo || inProgress)
					maxAge = 0;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio292523/playlist_775021_703316_292523";
				Playlist.PlaylistExpander tracks = expander.withResources(this,
						R.array.Audio292523_track_files, R.array.Audio292523_track_titles,
						R.array.Audio292523_track_descriptions, R.array.Audio292523_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();

				refreshList();
			}
		}
		else
		{
			// The manager is already busy, so the playlist will arrive through the receiver
			// registered in onStart; only the flags are set here, and the spinner only while it
			// expands.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio292523_track_types, R.array.Audio292523_track_files);
				needsRefreshAction = playlistExpandable;
			}

			if (Audio292523_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// White here means the toolbar theme's text color is used until a swatch arrives.
		applyToolbarColors(Color.WHITE);
	}

	private int lastRotation = -1;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio292523_activity_title);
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
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists reload: an EXPANDED status starts a new expansion, SAVED
		// reloads the file with the 24-hour limit, and any other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio292523_PlaylistManager.getStatus(this);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A white background leaves the controls' background as it was; the text color is always
		// applied.
		if (backgroundColor != Color.WHITE)
		{
			toolbarColor = backgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(textColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only written when a lookup is pending, so onCreate reads null otherwise.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while dialog 2 is open; otherwise the key is missing and
		// onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * The content of dialog 2; it is replaced each time onCreateDialog builds that dialog, and
	 * onPrepareDialog and onSaveInstanceState read from it.
	 */
	private View trackInfoView;

	/**
	 * Builds managed dialogs: 2 shows the collected track info, and 3 is the indeterminate
	 * progress dialog shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2: // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
								// The next track's info gets a fresh dialog.
								removeDialog(2);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Back or an outside tap ends dialog 2 the same way as the OK
								// button.
								showingTrackInfo = false;
								removeDialog(2);
							}
						})
						.create();
				break;

			case 3: // fetching track info
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup and forgets the pending
						// track, so no info dialog opens afterwards.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;

							removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 fills each section from the info fields; dialog 3 starts the lookup for
		// pendingTrack.
		switch (id)
		{
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View headingView;
					View separatorView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty title is replaced with the track_has_no_title text.
						if (infoTitle != null && infoTitle.length() > 0)
							textView.setText(infoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					separatorView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section shows its heading, separator and text only when the text is
					// non-empty; otherwise all three are hidden. The same pattern repeats for
					// album, year, status and description.
					if (infoArtist != null && infoArtist.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (separatorView != null)
							separatorView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(infoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (separatorView != null)
							separatorView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					separatorView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (separatorView != null)
							separatorView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(infoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (separatorView != null)
							separatorView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					separatorView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (separatorView != null)
							separatorView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(infoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (separatorView != null)
							separatorView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (separatorView != null)
							separatorView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(infoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (separatorView != null)
							separatorView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					separatorView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (separatorView != null)
							separatorView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(infoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the saved offset is applied after the dialog lays out
								// its text; a restored dialog comes back where it was left.
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (separatorView != null)
							separatorView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				final AudioItem pending = pendingTrack;
				if (pending != null)
				{
					// Live streams use a MetadataFetchTask, unless the uri equals lastBadHtml, in
					// which case the dialog opens at once with empty stream info.
					if (pending.type.isLiveStream())
					{
						if (isNewHtml(pending.uri))
						{
							pendingTrack = pending;
							MetadataFetchTask.Listener fetchListener = new TrackInfoResultListener(this, pending);

							MetadataFetchTask fetchTask = new MetadataFetchTask(fetchListener);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[] {pending.uri});
						}
						else
						{
							showTrackInfo(pending, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrack = pending;

						TrackInfoCallback infoListener = new TrackInfoCallbackHandler(this, pending);

						// Bundled assets are read through a file descriptor in a background
						// AssetInfoTask; other items go to a StreamMetadataTask by uri.
						if (pending.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(infoListener);
							trackInfoTask = assetTask;

							try
							{
								String uri = pending.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder is prefixed when set. For example, folder
								// music and uri a.mp3 open music/a.mp3, while an empty folder
								// opens a.mp3.
								String path = (folder != null && ! "".equals(folder)) ? folder + "/" + uri : uri;

								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							}
							catch (IOException ioe)
							{
								ioe.printStackTrace();

								// When the asset cannot be opened, the lookup state is cleared and
								// ShowTrackInfoTask is posted for the pending item.
								trackInfoTask = null;
								pendingTrack = null;

								if (uiHandler != null)
									uiHandler.post(new ShowTrackInfoTask(this, pending));
							}
						}
						else
						{
							StreamMetadataTask streamTask = new StreamMetadataTask(infoListener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] {pending.uri});
						}
					}
				}
				else
				{
					// With no pending item, such as after dialog 3 was restored without a saved
					// track, the progress dialog is closed with an error toast.
					if (uiHandler != null)
						uiHandler.post(new TrackInfoErrorTask(this));
				}

				break;

			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is shown as a toolbar action with the share icon, or removed when
		// showShareAction is off.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a spinner asked for before the
		// menu existed is applied now.
		if (needsRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the sub-menu entries that match the saved modes; any shuffle mode other than
		// SEQUENTIAL checks the on entry, and an unknown repeat mode checks off.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem item;
				switch (getShuffleMode())
				{
					case SEQUENTIAL:
						item = subMenu.findItem(R.id.shuffle_mode_off);
						break;
					case SHUFFLE:
					default:
						item = subMenu.findItem(R.id.shuffle_mode_on);
						break;
				}

				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				int resId;
				switch (getRepeatMode())
				{
					case OFF:
					default:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}

				MenuItem item = subMenu.findItem(resId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				// The share text prefers the service's now-playing text plus a remote uri, then
				// the label of the playlist's current item, and finally the app name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder is not worth sharing, so it is skipped.
					if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, trackTitle);

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position and state are saved before expanding, so refreshList can
				// return to the same row when the new list arrives.
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(Audio292523.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Shuffle selections apply the mode but leave handled false, so they are also passed
			// to the base class.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat selections need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
			{
				// The stop request goes to the service as a started-service intent with its stop
				// action.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The context menu entries are added with the playlist index as the item id and the action as
	 * the group id, so the id gives the row and the group gives the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;

		int index = item.getItemId();
		if (index != RecyclerView.NO_POSITION)
		{
			AudioItem trackItem;

			switch (item.getGroupId())
			{
				// Groups 1 to 3 first ask for the write-settings grant, then for storage access,
				// then call setAsSound. For example, group 2 on row 4 without the grant goes
				// through the settings screen, onActivityResult(50), requestStoragePermission(2,
				// 4) and finally setAsSound(4, TYPE_NOTIFICATION).
				case 1: // set as ringtone
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(1, index);
						else
							showWriteSettingsPermission(1, index);
					}
					break;

				case 2: // set as notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(2, index);
						else
							showWriteSettingsPermission(2, index);
					}
					break;

				case 3: // set as alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestStoragePermission(3, index);
						else
							showWriteSettingsPermission(3, index);
					}
					break;

				case 4: // share track
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							trackItem = playlist.getItem(index);
							if (trackItem != null)
							{
								String trackLabel = buildTrackLabel(trackItem);

								String contentText = trackLabel;
								if (contentText.length() == 0)
									contentText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, contentText);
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

						if (intent != null)
							startActivity(intent);
					}
					break;

				// Opens progress dialog 3; preparing that dialog starts the lookup for
				// pendingTrack.
				case 6: // track info
					if (playlist != null)
					{
						trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							trackItem.type.isLiveStream();
							pendingTrack = trackItem;
							showDialog(3);
						}
					}
					break;

				// Downloads with autoplay; without a bound cache service the same request is sent
				// to it as a started-service intent.
				case 11: // download and play
					if (playlist != null)
					{
						trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(trackItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true);
								this.startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// The same as group 11 but without autoplay.
				case 12: // download only
					if (playlist != null)
					{
						trackItem = playlist.getItem(index);
						if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(trackItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;

				case 13: // cancel download
					if (playlist != null)
					{
						if (cacheService != null)
						{
							trackItem = playlist.getItem(index);
							if (trackItem != null)
								cacheService.cancelDownload(trackItem.uri);
						}
					}
					break;

				case 14:
				case 15: // play track
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when the service is on this row of this same playlist;
				// requests for other rows are ignored.
				case 16: // pause track
					if (audioService != null)
					{
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case 17: // stop track
					if (audioService != null)
					{
						if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				// On the playing track this seeks to 0 and clears the stored progress; on any
				// other row it only clears the stored progress, which needs the cache service. The
				// rows are redrawn when anything changed.
				case 18: // start over
					if (audioService != null && playlist != null)
					{
						boolean sameTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index));
						boolean changed = false;
						if (sameTrack)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
								changed = true;
							}
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19: // delete downloaded file
					if (playlist != null)
					{
						trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(trackItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", trackItem.uri);
								this.startService(intent);
							}
						}
					}
					break;

				// Unknown groups return the base class result directly, without being counted as
				// handled here.
				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Publishes a starting playlist through the manager's static slot, then starts an EXPAND
	 * request with the track array ids; the manager saves after expanding and the result returns
	 * as PLAYLIST_EXPANDED. The spinner shows until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio292523_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio292523/playlist_775021_703316_292523";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio292523_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292523_track_files);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292523_track_titles);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292523_track_descriptions);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292523_track_types);
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292523_playlist.json");
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		showRefreshAction();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the receiver
	 * starts an expansion.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.action.LOAD",
				null, this, Audio292523_PlaylistManager.class);

		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292523_playlist.json");
		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The current playlist is handed over through the manager's static slot before the save
	 * request starts.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.action.SAVE",
				null, this, Audio292523_PlaylistManager.class);

		intent.putExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", "Audio292523_playlist.json");
		Audio292523_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Always gives audio_event.
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
	 * back to the first row saved by savePlaylistState.
	 */
	private void refreshList()
	{
		if (playlistView != null)
		{
			if (playlistView.getAdapter() == null)
			{
				playlistView.setAdapter(new PlaylistAdapter(this,
						this, this, playlist, R.layout.audio_list_row_audio292523));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int firstVisibleFeed = preferences.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(firstVisibleFeed);
			}

			if (refreshPending && playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// A pending refresh starts track 0 when the player is stopped, or when it is
				// paused on a different playlist.
				if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist))
					playTrack(0);

				refreshPending = false;
			}

			// The new playlist's rows get their cache states
			startCacheSyncTask();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Binds the player and the cache service and registers the four receivers; each field is set
	 * non-null only while registered, so this runs again after every onStop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarting stops a second bind while the first connection is still pending; onStop
		// clears both flags.
		if (! serviceBound && ! serviceStarting)
		{
			serviceStarting = true;

			Intent intent = new Intent("com.jalrizo.bngjtdgjjdnme.audio.action.START", null, Audio292523.this, AudioService.class);
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// The cache service keeps each track's cache state, which the rows show
		if (! cacheBound)
		{
			// Set before binding, as serviceStarting is for the player; onStop clears it.
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
			filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
			filter.addAction(AudioCacheService.BROADCAST_DELETED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		// onStop cleared seekBar, and this looks it up again and resumes progress updates.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && ! Audio292523_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		// Cancelled before the cache service goes away, since the task reads it in the background.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// Nulled so the next start looks the views up again, and updateSeekBar then sets the title
		// afresh.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll position, player state and current index each time the activity leaves
		// the foreground.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Stores the first fully visible row, the playlist's player state and its current index in
	 * this activity's own preferences, separate from the mode file.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as with an empty list or a row taller than the screen, is stored as 0.
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public void onClick(View clickedView)
	{
		if (clickedView != null)
		{
			int id = clickedView.getId();
			// Play hands this playlist to the service and plays its current index, or index 0
			// without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				// While the service holds this playlist, prev and next go to the service;
				// otherwise they only move the local cursor and redraw the rows.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if (index >= 0)
		{
			playTrack(index);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry is added with the action as group and the row index as id, which
	 * onContextItemSelected decodes; the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as telephony present; only PHONE_TYPE_NONE means
		// none.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * When the refresh item does not exist yet, the request is kept in progressWhenReady, which
	 * onCreateOptionsMenu applies and the instance state carries across recreation.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);

		progressWhenReady = false;
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (! "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; setAsSound passes only these three
	 * constants.
	 */
	private String getSoundTypeName(int type)
	{
		String typeName;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist, put the saved modes back on it and push it
	 * to the service; NOT_LOADED starts an expansion; an ERROR with ERROR_EXPANDING hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist before it is replaced; a service with no
				// playlist also counts as current.
				boolean isCurrentPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Read the saved modes first so they override the loaded playlist's.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedList = Audio292523_PlaylistManager.getPlaylist();
				if (savedList != null)
				{
					playlist = savedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// applyLoadedPlaylist keeps the service's current track on the new list before
					// the adapter is pointed at it.
					applyLoadedPlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is written back to the file, saving the modes just applied.
					savePlaylistFile();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// When the service is paused on this list, the time label blinks as it does
					// after a Paused broadcast.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Read the saved modes first so they override the expanded playlist's.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedList = Audio292523_PlaylistManager.getPlaylist();
				if (savedList != null)
				{
					playlist = savedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.jalrizo.bngjtdgjjdnme.Audio292523.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for status-change, downloaded and deleted broadcasts from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A track's cache state changed: the rows show it
			if (playlistView != null)
			{
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Cancels the lookup so no dialog callback runs after the activity is gone, and stops the
	 * blink timer.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;
		audioService = null;
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist. A missing or
	 * unknown state extra is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist())
			{
				if ("com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.STATE");
					intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0);

					AudioService.PlaybackState newState;
					try
					{
						newState = AudioService.PlaybackState.valueOf(stateName);
					}
					catch (RuntimeException e)
					{
						return;
					}
					// Preparing and Playing show the pause button; Stopped and Paused show play.
					// Paused blinks the time label, and the other states stop the blinking.
					switch (newState)
					{
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;

						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();

							// A stopped player blanks the title, unless it already shows the
							// no_track text.
							if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						default:
							break;
					}

					// Every state change redraws the rows and resyncs the cache marks, so the
					// current row follows the player.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					// The current track's row follows the player's state
					startCacheSyncTask();
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String title = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT");

					// An empty title becomes no_track; a non-empty title that arrives while
					// stopped is blanked, unless the current text is no_track.
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
								title = "";
						}
					}

					setTrackTitle(title);
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Looks the label up on first use and writes nothing while the view is missing.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTrackTitle(String title)
	{
		// Stored before the view lookup, so the text survives into onSaveInstanceState even with
		// no title view.
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Looks the seek bar up again each time and enables it only when the service holds this
	 * playlist; it sets the max and times from the service and starts the one-second updater while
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

					// titleView is null only after onStop or playTrack cleared it, which is when
					// the title needs setting again.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());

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

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only drags made by the user seek the player, and only when the service holds
				// this playlist; the time label still follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True whenever the service holds a playlist isSameAs this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isCurrent = false;

		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			isCurrent = true;

		return isCurrent;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			// Reads the saved name, with SEQUENTIAL as the default; the fallback chain below runs
			// only when the preferences object is null.
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.jalrizo.bngjtdgjjdnme.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			// Reads the saved name, with OFF as the default.
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Moves the local cursor, takes the row through the adapter, hands this playlist to the
	 * service and sends a play request with the index. The adapter must already exist, and without
	 * a row or a service nothing is sent.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(index);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the view makes updateSeekBar set the new track's title.
			titleView = null;

			// If the service is not bound yet, the play intent is also used to bind; otherwise the
			// seek bar is refreshed at once.
			if (! serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

/**
 * Receives the live-stream lookup's result and passes it to the activity's showTrackInfo or to the
 * error path.
 */
final class TrackInfoResultListener implements MetadataFetchTask.Listener {

	final Audio292523 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio292523 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo trackInfo) {
		// showTrackInfo posts its UI work through the handler, so the result can be passed on here
		// directly.
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// keep the HTML for these two error codes
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
		// The lookup ends here: the progress dialog goes, with the unable-to-get toast.
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		new TrackInfoErrorTask(owner).run();
	}
	
}

/**
 * Closes progress dialog 3 and shows the unable_to_get_track_info toast; it is run directly from
 * the listener and also posted from onPrepareDialog.
 */
final class TrackInfoErrorTask implements Runnable {

	private final Audio292523 owner;
	
	TrackInfoErrorTask(Audio292523 owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.removeDialog(3);
		
		// Tell the user it didn't work
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
}
