/*
 * Lists one audio playlist and drives a bound AudioService for playback and a bound
 * AudioCacheService for each track's cache state, with a player bar for seek, play and pause,
 * previous and next, shuffle and repeat. onCreate builds the playlist directly from resource
 * arrays, or for an expandable playlist asks the Audio292463_PlaylistManager service to load or
 * expand it; the result arrives through PlaylistManagerReceiver, which syncs it into the player
 * and refreshes the list. onStart binds both services and registers four broadcast receivers, and
 * onStop undoes all of it, so the bindings and receivers live between those two calls. Shuffle and
 * repeat modes are stored in shared preferences and pushed to both the local playlist and the
 * player's playlist. Row context menus lead to setting a track as ringtone, notification or alarm
 * sound after permission steps, to sharing and downloading, and to a track info dialog filled by
 * background metadata tasks.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.jalrizo.bngjtdgjjdnme.AudioService.PlaybackState;
import com.jalrizo.bngjtdgjjdnme.CacheItem.CacheState;
import com.jalrizo.bngjtdgjjdnme.Playlist.ShuffleMode;
import com.jalrizo.bngjtdgjjdnme.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for row taps and row context menus from PlaylistAdapter and for the
 * player bar buttons, so onItemClick, onCreateItemContextMenu and onClick all work on the same
 * playlist, audioService and cacheService fields.
 */
public class Audio292463 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
	private static boolean enabled = true;
    /**
     * Stays -1 until onCreate resolves it through AppInfo. The share actions pass it to
     * AppInfo.getAppName for the fallback text used when no track text can be built.
     */
    int appId = -1;
	/*
	 * Support for the ActivityHelper class.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/*
	 * Overrides for Activity.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray( R.array.activity_000_classes );
	}
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable( this, "material" );
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio292463_activity_title );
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

	/*
	 *  Task classes.
	 */

	int		trackInfoScrollY;
	/**
	 * Text shown by the track info dialog. showTrackInfo fills these on the main thread and
	 * onPrepareDialog reads them. onSaveInstanceState and onCreate carry them across recreation. A
	 * null or empty value hides the matching section of the dialog.
	 */
	String	trackInfoTitle;
	String	trackInfoAlbum;
	String	trackInfoArtist;
	String	trackInfoYear;
	String	trackInfoShoutcast;
	String	trackInfoDescription;
	/**
	 * Track whose info has been asked for. The track info menu choice sets it, and so does a
	 * starting lookup. showTrackInfo, clearPendingItem, a cancelled progress dialog, a failed
	 * asset open and onDestroy clear it. When it is non-null it is written to the saved state as a
	 * Parcelable and read back in onCreate.
	 */
	AudioItem trackInfoItem;
	/**
	 * Lookup task in flight, or null. The progress dialog's cancel listener and onDestroy cancel
	 * it; showTrackInfo and clearTrackInfoTask drop the reference once a lookup ends.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared by isNewTrack. A live stream whose uri equals this value skips the metadata fetch
	 * and opens the dialog with empty stream info. It is volatile so a value written on another
	 * thread is seen by the main thread, and it is carried through the saved state.
	 */
	volatile String	lastBadHtml;
	/**
	 * When true, the next refreshList or service connection starts track 0 and then clears the
	 * flag; onCreate always starts it as false.
	 */
	private boolean playOnConnect;
	private boolean retaining;

	/**
	 * Runs the CacheRefreshTask over the playlist, replacing one that is still running.
	 */
	private void startCacheRefreshTask()
	{
		// Both the playlist and a bound cache service are needed. Without them there is nothing to
		// reconcile; the cache connection or the next refreshList starts the task again.
		if ( playlist == null || cacheService == null )
		{
			return;
		}
		if ( cacheTask != null )
		{
			// Only one reconcile runs at a time. The old task quits at its next loop check, and a
			// task cancelled while still running never reaches onPostExecute, so its stale result
			// cannot trigger a redraw.
			cacheTask.cancel( true );
		}
		cacheTask = new CacheRefreshTask();
		// Set before execute because doInBackground reads the playlist and both services through
		// owner on the worker thread.
		cacheTask.owner = this;
		cacheTask.execute();
	}

	/**
	 * Background pass that makes each playlist row's cache entry agree with the files on disk and
	 * with the player. It clears the finished flag of entries whose file is gone and starts queued
	 * downloads when allowed. It resets rows left in PLAYING or STREAMING to STOPPED and gives the
	 * player's current row its live state. The Boolean result says whether anything was written,
	 * and onPostExecute redraws only then.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object>
	{
		Audio292463 owner;

		@Override
		protected Object doInBackground( Object[] params )
		{
			// Becomes true after any cache write below. While the player plays or is paused, the
			// current row is rewritten on every pass, so a pass in those states always asks for a
			// redraw.
			boolean changed = false;
			// Read once, since onStop or onDestroy may clear the fields while this runs.
			AudioCacheService cache = owner.cacheService;
			AudioService audioService = owner.audioService;

			if ( owner.playlist != null && cache != null )
			{
				// With caching disabled, cleanup is false, so exists is false and every finished
				// entry is marked unfinished. For example, an entry with finished true and caching
				// off gets setFinished false even when its file is still on disk.
				boolean cleanup = NetworkUtils.isCacheEnabled();
				boolean download = NetworkUtils.isDownloadAllowed();


				if ( audioService != null )
				{
					// One of these rows can be the playing one only when the player holds this
					// same playlist. Otherwise an empty item stands in as the current one, so the
					// status branches below treat the rows as not current.
					boolean isPlaylist = owner.playlist.isSameAs( audioService.getPlaylist() );
					AudioItem playListItem = isPlaylist? audioService.getCurrentItem() : AudioItem.empty();

					int size = owner.playlist.size();
					// The cancellation check is part of the loop condition, so a replaced or
					// stopped task quits between items instead of finishing the whole list.
					for ( int i = 0; i < size && !isCancelled(); i++ )
					{
						AudioItem item = owner.playlist.getItem( i );
						if ( item != null )
						{
							String uri = item.uri;
							boolean isPlayListItem = AudioItem.areSame( item, playListItem );

							if ( cache.contains( uri ) )
							{
								CacheItem cacheItem = cache.getItem( uri );
								boolean completed = cacheItem.finished;
								if ( completed )
								{
									boolean exists = cleanup && owner.isCachedFilePresent( cache, uri );
									if ( !exists )
									{
										cache.setFinished( uri, false );
										changed = true;
									}
								}

								CacheState status = cacheItem.state;
								// A queued entry is started only when downloads are allowed right
								// now, and never for live streams or items that are not
								// downloadable.
								if ( download && status == CacheState.QUEUED )
								{
									if ( item.isDownloadable() && !item.type.isLiveStream() )
									{
										cache.download( item.uri, false, false );
									}
								}
								else if ( status == CacheState.PLAYING || status == CacheState.STREAMING )
								{
									// A row still marked PLAYING or STREAMING that is not the
									// player's current item of this playlist is reset to STOPPED;
									// for example, the previous track after a skip.
									if ( !isPlaylist || !isPlayListItem )
									{
										cache.setStatus( uri, CacheState.STOPPED );
										changed = true;
									}
								}
							}

							// This runs after the reset above, so the current row ends with the
							// player's live state: STREAMING or PLAYING while playing, PAUSED
							// while paused. In any other player state its status is left as it
							// was.
							if ( isPlaylist && isPlayListItem )
							{
								if ( audioService.isPlaying() )
								{
									if ( audioService.isStreaming() )
									{
										cache.setStatus( uri, CacheState.STREAMING );
										changed = true;
									}
									else
									{
										cache.setStatus( uri, CacheState.PLAYING );
										changed = true;
									}
								}
								else if ( audioService.isPaused() )
								{
									cache.setStatus( uri, CacheState.PAUSED );
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// No player is bound yet, so only the finished-file check runs and no play
					// states are touched.
					int size = owner.playlist.size();
					for ( int i = 0; i < size && !isCancelled(); i++ )
					{
						AudioItem item = owner.playlist.getItem( i );
						if ( item != null )
						{
							String uri = item.uri;
							if ( cache.contains( uri ) )
							{
								CacheItem cacheItem = cache.getItem( uri );
								boolean completed = cacheItem.finished;
								if ( completed )
								{
									boolean exists = cleanup && owner.isCachedFilePresent( cache, uri );
									if ( !exists )
									{
										cache.setFinished( uri, false );
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if ( owner.playlist != null )
				{
					AudioCacheService service = cache;
				}
			}

			Boolean result = new Boolean( changed );
			return result;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute( Object value )
		{
			// The background result is a boxed Boolean and is unboxed in the condition below.
			Boolean result = (Boolean) value;

			if ( !isCancelled() )
			{
				// Redraws every row, but only when the pass wrote something and both the list view
				// and its adapter exist.
				if ( result && owner.recyclerView != null )
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/*
	 * Overrides for Activity.
	 */
	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}
	/*
	 * Custom members and methods.
	 */

	protected RecyclerView recyclerView;
	/**
	 * Used to restore the saved scroll position in refreshList and to read the first fully visible
	 * row in saveListState.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Background of the player bar, taken from the toolbar swatch once it is ready.
	 */
	private int swatchColor;
	/**
	 * Refresh menu item. onCreateOptionsMenu finds it only when needRefresh is set; it stays null
	 * otherwise and before the menu exists, and while it is null progress requests wait in
	 * progressWhenReady.
	 */
	private MenuItem refreshItem;
    /**
     * Remembers a progress request made while refreshItem was null. onCreateOptionsMenu shows the
     * spinner once the item is found, and the flag survives recreation through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from the playlist manager service by load or expansion, rather
     * than being built directly from resources. It also gates the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * This screen's playlist. onServiceConnected may replace it with the player's own instance,
     * and PlaylistManagerReceiver with the manager's result, so other code must not keep an old
     * reference.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Action and row of a ringtone, notification or alarm request that is waiting on a dialog, the
	 * system write-settings screen or a permission prompt. A value of -1 in both means nothing is
	 * pending, and each path that ends or abandons the flow resets both.
	 */
	private int pendingRequest = -1;
	private int pendingPosition = -1;
	/**
	 * Builds share text for an item. It takes the title, adds the non-empty artist, album and year
	 * in parentheses joined by commas, appends the uri after a space for remote items, and passes
	 * the result to the listening_to string. For example, title Song with album Best and year 1999
	 * gives Song (Best, 1999). An item with no title uses its uri, or nothing, and gets no extras.
	 * A null item yields listening_to with an empty argument.
	 */
	private String getNowPlayingText( AudioItem item )
	{
		String nowPlaying = "";

		if ( item != null )
		{
			String title = item.title;
			if ( title == null || title.length() <= 0 )
			{
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 )
				{
					title = item.uri;
				}
				else
				{
					title = "";
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if ( hasArtist || hasAlbum || hasYear )
				{
					String moreInfo = " (";

					if ( hasArtist )
					{
						moreInfo += artist;

						if ( hasAlbum )
						{
							moreInfo += ", " + album;
						}

						if ( hasYear )
						{
							moreInfo += ", " + year;
						}
					}
					else if ( hasAlbum )
					{
						moreInfo += album;

						if ( hasYear )
						{
							moreInfo += ", " + year;
						}
					}
					else if ( hasYear )
					{
						moreInfo += year;
					}

					moreInfo += ")";
					title += moreInfo;
				}

				// Here uri holds the suffix: a space goes before the item's uri only when some
				// title text already exists.
				if ( item.isRemote() )
				{
					String uri = "";
					if ( title.length() > 0 )
					{
						uri = " ";
					}
					uri += item.uri;
					title += uri;
				}
			}

			nowPlaying = title;
		}

		nowPlaying = getString( R.string.listening_to, nowPlaying );
		return nowPlaying;
	}
	/**
	 * Storage-permission step of the set-as-sound flow, entered once writing system settings is
	 * allowed. If the permission is held, the sound is set at once. If Android wants a rationale,
	 * a confirm dialog comes first and its OK requests the permission; otherwise the permission is
	 * requested directly. Results arrive in onRequestPermissionsResult, which reads
	 * pendingPosition.
	 */
	private void requestTrackAction( int action, int position )
	{
		pendingRequest = action;
		pendingPosition = position;

		String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

		int permission = ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if ( permission != android.content.pm.PackageManager.PERMISSION_GRANTED )
		{
			// A rationale is asked for after an earlier refusal. The dialog keeps the pending
			// values until one of its buttons, or a cancel, decides.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				String message = getString( R.string.file_save_permission_request );

				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dlg, int i )
					{
						switch ( i )
						{
							case DialogInterface.BUTTON_POSITIVE:
								{
									// The pending action is the request code, so
									// onRequestPermissionsResult can map it back to a sound type.
									int requestCode = pendingRequest;
									ActivityCompat.requestPermissions( Audio292463.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
								}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequest = -1;
								pendingPosition = -1;
								break;
							default:
								pendingRequest = -1;
								pendingPosition = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						pendingRequest = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog( message, confirmListener, cancelListener );
			}
			else
			{
				// Direct request, with the action doubling as the request code.
				ActivityCompat.requestPermissions( this, permissions, action );
			}
		}
		else
		{
			switch ( action )
			{
				// Action codes 1, 2 and 3 map to sound types 1, 2 and 4. Any other code sets
				// nothing, and the pending values are cleared either way.
				case REQUEST_WRITE_RINGTONE:
					setAsSound( position, RINGTONE_TYPE_RINGTONE );
					break;
				case REQUEST_WRITE_NOTIFICATION:
					setAsSound( position, RINGTONE_TYPE_NOTIFICATION );
					break;
				case REQUEST_WRITE_ALARM:
					setAsSound( position, RINGTONE_TYPE_ALARM );
					break;
			}

			pendingRequest = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * First step when system settings cannot be written: the user is asked, and OK opens the
	 * system write-settings screen for this package. The pending values are kept while that screen
	 * is open. onActivityResult then checks canWriteSettings again and, if writing is allowed,
	 * continues with requestTrackAction using them.
	 */
	private void requestWriteSettings( int action, int position )
	{
		pendingRequest = action;
		pendingPosition = position;

		String message = getString( R.string.write_settings_permission_request );

		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dlg, int i )
			{
				switch ( i )
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequest = -1;
						pendingPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
							intent.setData( Uri.parse( "package:com.jalrizo.bngjtdgjjdnme" ) );
							// onActivityResult re-checks canWriteSettings itself and does not use
							// the result code from this screen.
							startActivityForResult( intent, REQUEST_TURN_ON_WRITE_SETTINGS );
						}
						break;
					default:
						pendingRequest = -1;
						pendingPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialogInterface )
			{
				pendingRequest = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog( message, confirmListener, cancelListener );
	}

	/**
	 * One listener serves both buttons and tells them apart by the which value. The cancel
	 * listener covers back or an outside tap, so each way out of the dialog reaches one of the two
	 * listeners.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum
	 * acceptable age in milliseconds. The outcome arrives later as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist( long maxAge )
	{
		Intent i = new Intent( "com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.action.LOAD", null, this, Audio292463_PlaylistManager.class );
		i.putExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		i.putExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );

		startService( i );
	}

	/**
	 * Ends the track info lookup: the task is done. (The track info callback and fallback call it
	 * as the progress dialog goes.)
	 */
	static void clearTrackInfoTask( Audio292463 activity )
	{
		activity.metadataTask = null;
	}

	/**
	 * Starts the track info dialog about to show at its top.
	 */
	static void resetTrackInfoScroll( Audio292463 activity )
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Forgets the track whose info was asked for, so a recreation does not ask again.
	 */
	static void clearPendingItem( Audio292463 activity )
	{
		activity.trackInfoItem = null;
	}

	/**
	 * Delivers a finished lookup. The task and pending item are dropped at once, and the UI work
	 * is posted to the handler so it runs on the main thread. There the progress dialog is
	 * removed, the title and stream statistics are composed, and the track info dialog is shown.
	 * Stream statistics appear only when info is neither null nor the shared empty instance.
	 * Artist, album and year are always blank here, so onPrepareDialog hides those sections.
	 */
	void showTrackInfo( final AudioItem item, final StreamInfo info )
	{
		metadataTask = null;
		trackInfoItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				public void run()
				{
					removeDialog( DIALOG_PROGRESS );
					if ( info != null && info != StreamInfo.empty() )
					{
						String newln = System.getProperty( "line.separator" );
						String subtitle = info.getSongTitle();
						if ( subtitle.length() > 0 )
						{
							// A non-empty song title from the stream goes below the track title
							// after a blank line: the track title, two line separators, then the
							// current song.
							trackInfoTitle = item.title + newln + newln + subtitle;
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Online status, current and unique listeners, peak listeners, maximum
						// listeners and bitrate, one per line, each formatted by its string
						// resource.
						trackInfoShoutcast = (info.online != 0?getString( R.string.metadata_status_online ):getString( R.string.metadata_status_offline )) + newln +
								getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + newln +
								getString( R.string.metadata_peak_listeners, info.peakListeners ) + newln +
								getString( R.string.metadata_max_listeners, info.maxListeners ) + newln +
								getString( R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A freshly opened dialog starts at the top; only a recreated one restores a
					// saved scroll offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );


					isNewTrack( item.uri );
				}
			} );
		}
	}

	@Override
	public void onItemClick( int position )
	{
		// Negative positions are ignored, such as the -1 that RecyclerView uses for no position.
		if ( position >= 0 )
		{
			playTrack( position );

			String eventName = getEventName();
			String eventDescription = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the row position and its group id is the action, which is how
	 * onContextItemSelected recovers both. An invalid index gets no entries. A null item gets a
	 * generic header and no track info entry. The ringtone entry also needs telephony, so devices
	 * without a phone never offer it.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int position )
	{
		if ( playlist != null )
		{
			if ( playlist.isValidIndex( position ) )
			{
				AudioItem item = playlist.getItem( position );
				if ( item == null )
				{
					menu.setHeaderTitle( R.string.audio_context_menu_title );
				}
				else
				{
					menu.setHeaderTitle( item.title );
					menu.add( TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info );
				}

				if ( ringtoneEnabled && hasPhone() )
				{
					menu.add( SET_RINGTONE_TYPE, position, 0, R.string.audio_context_menu_ringtone );
				}
				if ( notificationEnabled )
				{
					menu.add( SET_NOTIFICATION_TYPE, position, 0, R.string.audio_context_menu_notification_sound );
				}
				if ( alarmEnabled )
				{
					menu.add( SET_ALARM_TYPE, position, 0, R.string.audio_context_menu_alarm_sound );
				}
				if ( shareEnabled )
				{
					menu.add( SHARE_TRACK_GROUP, position, 0, R.string.audio_context_menu_share );
				}
			}
		}
	}

	/**
	 * Managed dialog ids used with showDialog and removeDialog; onCreateDialog builds each one and
	 * onPrepareDialog fills it.
	 */
	private static final int DIALOG_TRACK_INFO 	= 2;
	private static final int DIALOG_PROGRESS	= 3;

	/**
	 * Root of the track info dialog's content, kept from onCreateDialog so onPrepareDialog can
	 * fill it and onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be visible. It is saved across recreation and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;

	/**
	 * Runs in a fixed order: the player bar is inflated and wired, the list and layout manager are
	 * set up, saved state is restored, and then the playlist source is chosen. The restored flags
	 * must be in place first, because a visible or pending track info lookup changes the load age.
	 * The layout manager must exist before refreshList scrolls it.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setToolbarTitle( R.string.Audio292463_activity_title );


		ViewStub playerControls = (ViewStub) findViewById( R.id.music_controls );
		if ( playerControls != null )
		{
			playerControls.setLayoutResource( R.layout.music_controls );
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			playerControls.setInflatedId( View.NO_ID );
			View controlsView = playerControls.inflate();
			if ( controlsView == null )
			{
				playerControls.setVisibility( View.GONE );
			}
		}
		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if ( prevButton != null )
		{
			prevButton.setOnClickListener( this );
		}
		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setOnClickListener( this );
		}
		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			shuffleButton.setOnClickListener( this );
		}
		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
		{
			repeatButton.setOnClickListener( this );
		}

		// The layout is expected to hold this list; later code uses it without a null check.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );

		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );


		if ( appId == -1 )
		{
			appId = AppInfo.getAppNameResId( this );
		}

		boolean startMetdataUpdate = false;
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( STATE_SHOWING_TRACK_INFO );
			lastBadHtml = savedInstanceState.getString( STATE_LAST_BAD7_HTML );
			trackInfoItem = savedInstanceState.getParcelable( STATE_GETTING_TRACK_INFO );
			// Only used to choose the load age below: a pending or visible track info lookup asks
			// for a fresh load.
			startMetdataUpdate = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString( STATE_TITLE );
			trackInfoAlbum = savedInstanceState.getString( STATE_ALBUM );
			trackInfoArtist = savedInstanceState.getString( STATE_ARTIST );
			trackInfoYear = savedInstanceState.getString( STATE_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( STATE_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( STATE_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			// Restores the player bar title as it was, before any service broadcast arrives.
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}
			progressWhenReady = savedInstanceState.getBoolean( STATE_START_PROGRESS_WHEN_ACTION_READY );
			needRefresh = savedInstanceState.getBoolean( STATE_NEED_REFRESH_ACTION );
			playlistExpandable = savedInstanceState.getBoolean( STATE_PLAYLIST_IS_EXPANDABLE );
		}

		playOnConnect = false;
		// While the manager is already loading or expanding, its result will come by broadcast, so
		// no new request starts here.
		boolean managerReady = !Audio292463_PlaylistManager.isLoadingOrExpanding( this );
		if ( managerReady )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio292463_track_types, R.array.Audio292463_track_files );

			if ( playlistExpandable )
			{
				//
				// Update the playlist cache if more than 24 hours old.
				//
				needRefresh = true;
				// One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000) on a normal start, or
				// 0 when track info was being shown or fetched at save time.
				long maxAge = (!showingTrackInfo && !startMetdataUpdate)? 86400000L : 0l;

				loadPlaylist( maxAge );
			}
			else
			{
				// A fixed playlist is built synchronously from the resource arrays with the saved
				// shuffle and repeat modes, and refreshList attaches it to the list at once.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander( this );
				pe.path = "Audio292463/playlist_775021_703316_292463";
				pe = pe.withResources( this, R.array.Audio292463_track_files, R.array.Audio292463_track_titles, R.array.Audio292463_track_descriptions, R.array.Audio292463_track_types );
				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pe.shuffleMode = getPlayOrder();
				pe.repeatMode = getRepeatMode();
				pe.className = getClass().getName();
				playlist = pe.build();
				refreshList();
			}
		}
		else
		{
			// On a first start the expandability is worked out here; after recreation the saved
			// value and refresh flag are kept.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio292463_track_types, R.array.Audio292463_track_files );
				needRefresh = playlistExpandable;
			}

			if ( Audio292463_PlaylistManager.isExpanding( this ) )
			{
				// Shows the spinner now, or defers it through progressWhenReady until the options
				// menu exists.
				showRefreshProgress();
			}
		}

		//
		// Allow the volume buttons to set song volume.
		//
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		//
		// Ads
		//
		LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdHelper.loadContentAd( this, adLayout );

		//
		// Get the current display and initialize other variables.
		//
		WindowManager wm = (WindowManager) getSystemService( WINDOW_SERVICE );
		Display dpy = wm.getDefaultDisplay();
		if( dpy != null )
		{
			rotation = dpy.getRotation();
		}

		// A value of -1 tells applyThemeColor to take the toolbar theme's color;
		// onToolbarSwatchReady calls it again later with the title color.
		applyThemeColor( -1 );
	}
	/**
	 * A swatch of -1 means none was found. The bar background then keeps its layout color, while
	 * the controls are still recolored with the title color.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int titleColor )
	{
		if ( swatchColor != -1 )
		{
			this.swatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if ( controls != null )
			{
				controls.setBackgroundColor( this.swatchColor );
			}
		}

		applyThemeColor( titleColor );
	}
	/**
	 * Sets activeColor from the argument, or from the toolbar theme's text color when the argument
	 * is -1, and derives inactiveColor from it through the theme. Play, pause, previous, next and
	 * the text views take the active color. Shuffle and repeat start in the inactive color until
	 * their indicators are updated for the current modes.
	 */
	private void applyThemeColor( int color )
	{
		if ( color == -1 )
		{
			int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( toolbarTheme != 0 )
			{
				this.activeColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
			}
		}
		else
		{
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;

		int colorAttr = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( colorAttr != 0 )
		{
			inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, colorAttr ), activeColor );
		}

		ImageView playButton = (ImageView) findViewById( R.id.play );
		if ( playButton != null )
		{
			playButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView pauseButton = (ImageView) findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			pauseButton.setColorFilter( this.activeColor, PorterDuff.Mode.SRC_IN );
		}

		TextView titleText = (TextView) findViewById( R.id.track_title );
		if ( titleText != null )
		{
			titleText.setTextColor( activeColor );
		}

		TextView currentText = (TextView) findViewById( R.id.time_current );
		if ( currentText != null )
		{
			currentText.setTextColor( activeColor );
		}

		ImageView prevButton = (ImageView) findViewById( R.id.prev );
		if ( prevButton != null )
		{
			prevButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView nextButton = (ImageView) findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView shuffleButton = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
		{
			repeatButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		TextView totalText = (TextView) findViewById( R.id.time_total );
		if ( totalText != null )
		{
			totalText.setTextColor( activeColor );
		}
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate. A change must be made in both, as
	 * must the literal TrackInfoScrollY and StatusText keys used beside them.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

	private static final String STATE_TITLE = "TrackInfoTitle";
	private static final String STATE_ALBUM = "TrackInfoAlbum";
	private static final String STATE_ARTIST = "TrackInfoArtist";
	private static final String STATE_YEAR = "TrackInfoYear";
	private static final String STATE_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_DESCRIPTION = "TrackInfoDescription";

	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * File the playlist manager loads from and saves to for this screen.
	 */
	private static final String PLAYLIST_FILENAME = "Audio292463_playlist.json";

	/**
	 * Named preferences holding REPEAT_MODE and PLAYLIST_MODE as enum names. The list scroll
	 * position and current track go to the activity's own preferences instead.
	 */
	private static final String PREFS_NAME = "com.jalrizo.bngjtdgjjdnme.AudioActivity";

	/**
	 * Used both as permission request codes and as pendingRequest values; requestTrackAction and
	 * onRequestPermissionsResult map them to sound types.
	 */
	private static final int REQUEST_WRITE_RINGTONE = 1;
	private static final int REQUEST_WRITE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, kept apart from the permission codes.
	 */
	private static final int REQUEST_TURN_ON_WRITE_SETTINGS = 50;

	/**
	 * Sound types passed as-is to SetRingtoneService and getTypeName. For alarms they differ from
	 * the request codes (4 versus 3).
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Text last put in the player bar title. It is kept even when the view is missing so it can be
	 * saved and restored, and the broadcast handlers compare it with the no_track string.
	 */
	private String statusText;

	private int rotation = -1;

	/**
	 * The pending item is saved only when present, and the scroll offset only while the dialog
	 * shows with a scroll view; when absent, onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if ( trackInfoItem != null )
		{
			outState.putParcelable( STATE_GETTING_TRACK_INFO, trackInfoItem );
		}
		outState.putString( STATE_LAST_BAD7_HTML, lastBadHtml );
		outState.putBoolean( STATE_SHOWING_TRACK_INFO, showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( STATE_TITLE, trackInfoTitle );
		outState.putString( STATE_ALBUM, trackInfoAlbum );
		outState.putString( STATE_ARTIST, trackInfoArtist );
		outState.putString( STATE_YEAR, trackInfoYear );
		outState.putString( STATE_SHOUTCAST, trackInfoShoutcast );
		outState.putString( STATE_DESCRIPTION, trackInfoDescription );
		outState.putBoolean( STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady );
		outState.putBoolean( STATE_NEED_REFRESH_ACTION, needRefresh );
		outState.putBoolean( STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable );

		outState.putString( "StatusText", statusText );
	}
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}
	/**
	 * Return from the system write-settings screen. If writing is now allowed and a request is
	 * pending, the flow goes on to the storage-permission step; otherwise the pending request is
	 * dropped. Other request codes go straight to the superclass.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		switch ( requestCode )
		{
			case REQUEST_TURN_ON_WRITE_SETTINGS:
				{
					boolean newSetting = canWriteSettings();

					if ( newSetting )
					{
						// Both values must still be set; a cancel or a permission result in
						// between resets them to -1.
						if ( pendingRequest != -1 && pendingPosition != -1 )
						{
							requestTrackAction( pendingRequest, pendingPosition );
						}
					}
					else
					{
						pendingRequest = -1;
						pendingPosition = -1;
					}
				}
				break;
		}
		super.onActivityResult( requestCode, resultCode, data );
	}
	/**
	 * Player service taken from the binder: set in onServiceConnected and nulled in onDestroy. The
	 * click and broadcast paths check it before use, since they may run before the connection
	 * exists.
	 */
	private AudioService audioService;

	/**
	 * serviceStarting is set before bindService, so onStart and playTrack do not bind twice while
	 * a connection is pending. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Feature switches that gate the matching context menu entries and actions.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Replaced by applyThemeColor when the toolbar theme resolves, or by the title color from
     * onToolbarSwatchReady.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
	/**
	 * Visibility that the current time gets on the next blink tick; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Read from the podcast preferences on each start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService cacheService;
    /**
     * Set before binding in onStart so a second onStart does not bind again. It is cleared in
     * onStop after unbinding and on a disconnect.
     */
    private boolean cacheBound;
    private CacheBinding cacheBinding;
    private CacheRefreshTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * One toast is reused, so quick toggles replace its text rather than queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing, which is how callers passing null skip the toast.
     */
    private void showToast( String text )
    {
	    if ( text != null && text.length() > 0 )
	    {
		    if ( toast == null )
		    {
		        toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
		    }
		    if ( toast != null )
		    {
			    toast.setText( text );
			    toast.show();
		    }
        }
    }
	/**
	 * Applies a repeat mode in every place it is kept: the player, the local playlist, the
	 * indicator and the stored preference. The preference is written with commit so it is stored
	 * before returning, because getRepeatMode reads it back at once.
	 */
	private void setRepeatMode( RepeatMode repeat, String toastText )
	{
		if ( audioService != null )
        {
			audioService.setRepeatMode( repeat );
		}
		if ( playlist != null )
        {
			playlist.repeatMode = repeat;
		}

        updateRepeatIndicator( repeat );

		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeat.name() );
				editor.commit();
			}
        }

		showToast( toastText );
	}
	/**
	 * The stored name wins, with OFF as its default, so the fallbacks below are reached only when
	 * the preferences object is null. The stored string must name a RepeatMode constant, since
	 * valueOf throws for anything else.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeat = null;

		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			repeat = RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}

		if ( repeat == null )
		{
			if ( playlist != null )
            {
				repeat = playlist.repeatMode;
			}
			else if ( audioService != null )
            {
				repeat = audioService.getRepeatMode();
			}
			else
            {
				repeat = Playlist.RepeatMode.OFF;
			}
        }

		return repeat;
	}
    /**
     * OFF and any other value show the plain repeat icon in the inactive color. ONE_TRACK switches
     * to the repeat-one icon, and ALL_TRACKS keeps the plain icon; both use the active color.
     */
    private void updateRepeatIndicator( RepeatMode repeat )
    {
        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            Resources res = getResources();

			switch ( repeat )
			{
			    case OFF:
					repeatIndicator.setImageDrawable( res.getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
			        break;
			    case ONE_TRACK:
					repeatIndicator.setImageDrawable( res.getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
			        break;
			    case ALL_TRACKS:
					repeatIndicator.setImageDrawable( res.getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
			        break;
			    default:
					repeatIndicator.setImageDrawable( res.getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
			        break;
			}
        }
    }
	/**
	 * The local playlist takes the new mode and is reshuffled for SHUFFLE. The player's playlist
	 * is reshuffled only when there is no local playlist or hasSameOrder reports a different
	 * order. So when both names refer to one object, as after onServiceConnected adopts the
	 * player's instance, it is not shuffled twice. The choice is then shown and stored under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode( ShuffleMode order, String toastText )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = order;

			if ( order == ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
        }

		Playlist plist = null;

		if ( audioService != null )
        {
            plist = audioService.getPlaylist();
        }

		if ( plist != null )
        {
			plist.shuffleMode = order;

			if ( order == ShuffleMode.SHUFFLE )
            {
				if ( playlist == null || !plist.hasSameOrder( playlist ) )
                {
					plist.shuffle();
				}
			}
		}

		updateShuffleIndicator( order );

		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", order.name() );
				editor.commit();
			}
        }

		if ( toastText != null && toastText.length() > 0 )
        {
			showToast( toastText );
		}
	}
	/**
	 * SHUFFLE keeps the view's current drawable and only takes the active color; SEQUENTIAL and
	 * other values reset the shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator( ShuffleMode order )
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            Resources res = getResources();

			switch ( order )
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable( res.getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
                    shuffleIndicator.setImageDrawable( res.getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;

			}
        }
    }
	/**
	 * Works the same way as getRepeatMode: the stored name must be a ShuffleMode constant, and the
	 * default is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode order = null;

		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			order = ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}

		if ( order == null )
		{
			if ( playlist != null )
            {
				order = playlist.shuffleMode;
			}
			else if ( audioService != null )
            {
				order = audioService.getShuffleMode();
			}
			else
            {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
        }

		return order;
	}
    /**
     * Created with the looper of the thread that constructs the activity, which is the main
     * thread, so posted work may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * While paused, each tick flips the current-time view between visible and invisible. It starts
     * when the player is seen paused and stops on Playing, Preparing, Stopped and in onStop; each
     * stop also makes the time visible again.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable()
    {
        public void run()
        {
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }

                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Moves the seek bar and time text to the player's position. While playing, it posts itself
     * again one second later through the seek bar, so ticking ends once playback stops or onStop
     * clears seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            boolean playing = false;

            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );

                        String time = TimeFormatter.format( position );
                        setCurrentTime( time );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }

                    playing = audioService.isPlaying();
                    if ( playing )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

	/**
	 * Finds the title view lazily. playTrack and onStop set it to null, which also tells
	 * updateSeekBar that the title must be fetched again.
	 */
	private void setTrackTitle( String title )
    {
	    statusText = title;
        if ( titleView == null )
        {
            titleView = (TextView) findViewById( R.id.track_title );
        }
        if ( titleView != null )
        {
	        titleView.setText( title );
        }
    }

	private void setTotalTime( String time )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( time );
        }
    }
	private void setCurrentTime( String time )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( time );
        }
    }

	/**
	 * Pause shows only when the player is playing this screen's playlist. In every other case,
	 * including playback started from another screen, play shows instead. Exactly one of the two
	 * buttons is visible when both exist.
	 */
	private void updatePlayButtons( boolean isPlaying )
	{
		boolean playing = isPlaying && isCurrentPlaylistActive();

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( playing )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( playing )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Looks up the seek bar afresh each call, and enables it only when the player is bound and
	 * holds this playlist. In that case its maximum becomes the track duration, and the position
	 * and both times are filled in (0:00 for -1). Progress ticking starts if playing, the drag
	 * listener is installed and the play buttons are updated. Otherwise the bar is disabled and
	 * nothing else changes.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			if ( audioService != null && isCurrentPlaylistActive() )
			{
				seekBar.setEnabled( true );
				if ( audioService.hasTrack() )
				{
					seekBar.setMax( audioService.getDuration() );
					// The now-playing text is fetched only after the title view was reset, as
					// playTrack and onStop do, so a title set by a broadcast is not overwritten.
					if ( titleView == null )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
					int duration = audioService.getDuration();
					if ( duration != -1 )
					{
						setTotalTime( TimeFormatter.format( duration ) );
					}
					else
					{
						setTotalTime( "0:00" );
					}
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
					{
						if ( fromUser && audioService != null )
						{
							// Dragging while another playlist plays only moves the time text; the
							// player is asked to seek only for this screen's playlist.
							if ( isCurrentPlaylistActive() )
							{
								audioService.seekTo( progress );
							}
							setCurrentTime( TimeFormatter.format( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar bar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar bar )
					{
					}
				} );
				updatePlayButtons( audioService.isPlaying() );
			}
			else
			{
				seekBar.setEnabled( false );
			}
		}
	}

	/**
	 * Makes the row the local current index, hands this playlist to the player, and sends a play
	 * command with the index through startService, so playback continues after the activity
	 * unbinds. If not yet bound it binds, and onServiceConnected updates the bar; otherwise the
	 * bar is updated now. A row with no adapter item changes only the local index.
	 */
	private void playTrack( int position )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( position );
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem( position ) : null;
		if ( item != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoPlay( false );
			Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			playIntent.putExtra( "com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position );
			startService( playIntent );
			// Forces updateSeekBar to fetch the new track's now-playing text.
			titleView = null;
			if ( !serviceBound )
			{
				serviceStarting = true;
				bindService( playIntent, serviceConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Attaches the adapter the first time and afterwards only swaps its playlist. It then scrolls
	 * to the saved row, may start playback, and reconciles cache states for the new rows.
	 */
	private void refreshList()
	{
		if ( recyclerView != null )
		{
			if ( recyclerView.getAdapter() == null )
			{
				recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio292463 ) );
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.setPlaylist( playlist );
				}
			}

			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				// Defaults to the top row when nothing was saved.
				int listIndex = prefs.getInt( "listIndex", 0 );
				if ( layoutManager != null )
				{
					layoutManager.scrollToPosition( listIndex );
				}
			}

			if ( playOnConnect && playlist != null && audioService != null )
			{
				boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
				// && binds tighter than ||, so this reads: stopped, or paused on a different
				// playlist. For example, a player paused on this same playlist is not restarted at
				// track 0.
				if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
				{
					playTrack( 0 );
				}
				playOnConnect = false;
			}

			// The new playlist's rows get their cache states
			startCacheRefreshTask();
		}
	}

	/**
	 * Stores the first fully visible row, with the player state and the current track, in the
	 * activity's own preferences; refreshList reads listIndex back.
	 */
	private void saveListState()
	{
		if ( layoutManager != null )
		{
			// -1 means no row is fully visible; the top row is stored then.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( position == -1 )
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", position );
					if ( playlist != null )
					{
						if ( playlist.playerState != null )
						{
							editor.putString( "playerState", playlist.playerState.name() );
						}
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gives the player a newly loaded or expanded playlist while keeping its current track. If the
	 * player's playlist matches the old local one, the index is not recomputed. If the player's
	 * playlist differs from the new one, the method returns without handing it over. Otherwise the
	 * old index is kept when it still points at the player's current item. If not, the item is
	 * looked up in the new list by value, then by uri.
	 */
	private void syncPlayerPlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist current = audioService.getPlaylist();
			if ( current != null )
			{
				Playlist.reset();
				if ( !current.matches( playlist ) )
				{
					if ( !current.isSameAs( newPlaylist ) )
					{
						return;
					}
					int index = current.getCurrentIndex();
					// An index of -1, or one that now points at another item, means the player's
					// current track must be found in the new list.
					if ( index == -1 || !AudioItem.areSame( current.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem item = audioService.getCurrentItem();
						if ( item != null )
						{
							index = newPlaylist.indexOf( item );
							if ( index == -1 )
							{
								index = newPlaylist.indexOfUri( item.uri );
							}
						}
						else
						{
							index = -1;
						}
					}
					// A lookup that found nothing leaves the new list's own index unchanged.
					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The player's state is copied to the new playlist even when no index could be
				// found.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the player had no playlist; it then simply takes the new one.
			audioService.setPlaylist( newPlaylist );
			audioService.startIndex = 0;
		}
	}

	/**
	 * A finished entry counts as present only if a file exists at the cache service's path for its
	 * uri; a null or empty uri counts as absent.
	 */
	private boolean isCachedFilePresent( AudioCacheService cache, String uri )
	{
		return cache != null && uri != null && uri.length() > 0 && new File( cache.getPath( uri ) ).exists();
	}

    /**
     * Player broadcasts update the bar only while this screen's playlist is the one the player
     * holds, so playback started elsewhere does not move this bar. Registered in onStart and
     * removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( isCurrentPlaylistActive() )
            {
                if ( "com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED".equals( action ) )
                {
                    String state = intent.getStringExtra( "com.jalrizo.bngjtdgjjdnme.extra.STATE" );
                    int limitType = intent.getIntExtra( "com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0 );

                    PlaybackState playbackState;
                    try
                    {
                        // The state extra must be a PlaybackState name; an unknown name or a
                        // missing extra makes valueOf throw, and the broadcast is dropped.
                        playbackState = PlaybackState.valueOf( state );
                    }
                    catch ( RuntimeException e )
                    {
                        return;
                    }
                    switch ( playbackState )
                    {
                        case Paused:
                            updatePlayButtons( false );
                            if ( blinker != null )
                            {
                                blinker.start();
                            }
                            break;
                        case Playing:
                            {
                                updateSeekBar();
                                updatePlayButtons( true );
                                if ( blinker != null && currentTimeView != null )
                                {
                                    blinker.stop();
                                    currentTimeView.setVisibility( View.VISIBLE );
                                }
                            }
                            break;
                        case Stopped:
                            {
                                if ( seekBar == null )
                                {
                                    seekBar = (SeekBar) findViewById( R.id.seekbar );
                                }
                                if ( seekBar != null )
                                {
                                    seekBar.setProgress( 0 );
                                }
                                setCurrentTime( "0:00" );
                                updatePlayButtons( false );

                                if ( blinker != null && currentTimeView != null )
                                {
                                    blinker.stop();
                                    currentTimeView.setVisibility( View.VISIBLE );
                                }

                                // The title is blanked on stop unless it already shows the
                                // no-track text.
                                if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                                {
                                    setTrackTitle( "" );
                                }
                            }
                            break;
                        case Preparing:
                            {
                                if ( audioService != null )
                                {
                                    setTrackTitle( audioService.getNowPlayingText() );
                                }

                                updatePlayButtons( true );
                                if ( blinker != null && currentTimeView != null )
                                {
                                    blinker.stop();
                                    currentTimeView.setVisibility( View.VISIBLE );
                                }

                                if ( seekBar != null )
                                {
                                    seekBar.setProgress( 0 );
                                }
                                setCurrentTime( "0:00" );
                            }
                            break;
                    }

                    // Any state change redraws the rows so the playing marker follows the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                    // The current track's row follows the player's state
                    startCacheRefreshTask();
                }
                else if ( "com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    if ( seekBar != null )
                    {
                        int progress = intent.getIntExtra( "com.jalrizo.bngjtdgjjdnme.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( progress );
                        setCurrentTime( TimeFormatter.format( progress ) );
                    }
                }
                else if ( "com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    String text = intent.getStringExtra( "com.jalrizo.bngjtdgjjdnme.extra.NOW_PLAYING_TEXT" );
                    // Empty text becomes the no-track string. Other text is blanked while the
                    // player is stopped and the title shows something other than no-track; if the
                    // title shows no-track, the new text is shown.
                    if ( text == null || text.length() == 0 )
                    {
                        text = getString( R.string.no_track );
                    }
                    else
                    {
                        if ( audioService != null && audioService.getState() == PlaybackState.Stopped &&
                                statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            text = "";
                        }
                    }
                    setTrackTitle( text );
                }
                else if ( "com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED".equals( action ) )
                {
                }
                else if ( "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR".equals( action ) )
                {
                    String message = intent.getStringExtra( "com.jalrizo.bngjtdgjjdnme.extra.ERROR_MESSAGE" );
                    if ( message != null )
                    {
                        setTrackTitle( message );
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {

            }
            else if ( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR".equals( action ) )
            {

            }
        }
    }

    /**
     * Any of the status, downloaded and deleted broadcasts redraws every row, because rows show
     * the cache state of each track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // A track's cache state changed: the rows show it
            if ( recyclerView != null )
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Results from the playlist manager. A loaded or expanded playlist replaces the local one,
	 * takes the stored shuffle and repeat modes, is synced into the player and shown, and the
	 * indicators are refreshed. A failed load falls back to expansion from resources; an expansion
	 * error only hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			if ( "com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				boolean togglePlayer = true;
				// Worked out before the local playlist is replaced. The player gets the new
				// playlist only when it is bound and holds either no playlist or the old local
				// one; && binds tighter than ||.
				if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
                {
					togglePlayer = false;
				}

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playOrder = getPlayOrder();

				Playlist newPlaylist = Audio292463_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
                {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncPlayerPlaylist( playlist );
					refreshList();

                    updateShuffleIndicator( getPlayOrder() );
					updateRepeatIndicator( getRepeatMode() );

					// Writes the loaded playlist back through the manager.
					savePlaylist();

					if ( togglePlayer )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if ( audioService != null && isCurrentPlaylistActive() )
					{
						boolean paused = audioService.getState() == PlaybackState.Paused;
						if ( paused )
						{
							if ( blinker != null )
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ( "com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// No usable saved playlist exists, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ( "com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean togglePlayer = true;
				if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) )
                {
					togglePlayer = false;
				}

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playOrder = getPlayOrder();

				Playlist newPlaylist = Audio292463_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null )
                {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncPlayerPlaylist( playlist );
					refreshList();

                    updateShuffleIndicator( getPlayOrder() );
					updateRepeatIndicator( getRepeatMode() );

					if ( togglePlayer )
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}
				// Ends the spinner started by expandPlaylist, whether or not a playlist arrived.
				hideRefreshProgress();
			}
			else if ( "com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
				// Nothing to do here.
			}
			else if ( "com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String statusDesc = intent.getStringExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.STATUS" );
				if ( statusDesc != null )
				{
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf( statusDesc );
					switch ( status )
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the playlist from resources through the manager. A playlist built by the expander
	 * with the saved modes becomes the manager's current one, the resource array ids go in the
	 * intent, and the manager is told to save after expanding. The spinner runs until a
	 * PLAYLIST_EXPANDED broadcast or an expansion-error broadcast.
	 */
	private void expandPlaylist()
	{
		Intent i = new Intent( "com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio292463_PlaylistManager.class );

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
        playlistExpander.path = "Audio292463/playlist_775021_703316_292463";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlayOrder();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio292463_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );

        i.putExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILES_RES_ID", R.array.Audio292463_track_files );
        i.putExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio292463_track_titles );
        i.putExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio292463_track_descriptions );
        i.putExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio292463_track_types );

        i.putExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		i.putExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( i );

		showRefreshProgress();
	}

    /**
     * The manager saves its current playlist, so this screen's playlist is made current before the
     * request is sent.
     */
    private void savePlaylist()
    {
		Intent i = new Intent( "com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.action.SAVE", null, this, Audio292463_PlaylistManager.class );
		i.putExtra( "com.jalrizo.bngjtdgjjdnme.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );

		Audio292463_PlaylistManager.setCurrentPlaylist( this.playlist );
		startService( i );
    }
	/**
	 * Stores the player, shows its state in the bar, and reconciles playlists. If the player holds
	 * a non-empty playlist that is the same as this one, its instance replaces the local one so
	 * both share order and index. If it holds none or an empty one, this playlist is handed over.
	 * A different playlist is left alone. Finally the connection honours playOnConnect and
	 * repaints the indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

			updateSeekBar();

			boolean paused = audioService.getState() == PlaybackState.Paused;
			if ( paused )
			{
				if ( blinker != null )
				{
					blinker.start();
				}
			}

			if ( playlist != null && audioService != null )
            {
		        Playlist plist = audioService.getPlaylist();
				if ( plist != null && plist.size() != 0 )
				{
					if ( playlist.isSameAs( plist ) )
					{
						playlist = plist;
						// From here both refer to one instance, so index and order changes made on
						// this screen reach the player.
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );

						PlaylistAdapter plistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				        if ( plistAdapter != null )
				        {
		        			plistAdapter.setPlaylist( plist );
				        }
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
				}

				if ( playOnConnect )
				{
					playTrack( 0 );
					playOnConnect = false;
				}
			}


			updateShuffleIndicator( getPlayOrder() );
			updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
	        // Only the bound flag drops; audioService keeps its reference until onDestroy.
	        serviceBound = false;
        }
    };
	private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

			// Asks the cache service to load this screen's own cache file; the rows are reconciled
			// right after.
			cacheService.queueLoad( "Audio292463_cache.dat" );
			startCacheRefreshTask();
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
	        cacheBound = false;
	        cacheBinding = null;
        }
    };


	/**
	 * Binds the player service and registers the four receivers, each only if absent, since onStop
	 * sets them to null. Binding alone does not pass the intent's action to the service's start
	 * command.
	 */
	@Override
    protected void onStart()
    {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType( this );

		// Skipped while a bind from playTrack or an earlier start is still pending.
		if ( !serviceBound && !serviceStarting )
        {
            serviceStarting = true;
			Intent i = new Intent( "com.jalrizo.bngjtdgjjdnme.audio.action.START", null, this, AudioService.class );
			i.putExtra( "com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0 );
			bindService( i, serviceConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.jalrizo.bngjtdgjjdnme.broadcast.STATE_CHANGED" );
            filter.addAction( "com.jalrizo.bngjtdgjjdnme.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.jalrizo.bngjtdgjjdnme.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.jalrizo.bngjtdgjjdnme.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.jalrizo.bngjtdgjjdnme.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioReceiver = new AudioServiceReceiver();
	        if ( audioReceiver != null )
	        {
				registerReceiver( audioReceiver, filter );
	        }
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				registerReceiver( ringtoneReceiver, filter );
			}
        }

		if ( playlistReceiver == null )
        {
			IntentFilter filter = new IntentFilter( "com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.jalrizo.bngjtdgjjdnme.Audio292463.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				registerReceiver( playlistReceiver, filter );
			}
        }

		// The cache service keeps each track's cache state; the flag is set before binding, as
		// for the player, and cleared by onStop after unbinding.
		if ( !cacheBound )
		{
			cacheBound = true;
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		if ( cacheReceiver == null )
		{
			IntentFilter filter = new IntentFilter( AudioCacheService.BROADCAST_STATUS_CHANGE );
			filter.addAction( AudioCacheService.BROADCAST_DOWNLOADED );
			filter.addAction( AudioCacheService.BROADCAST_DELETED );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver( cacheReceiver, filter );
		}

		// Leaves the bar disabled until the service connects, unless a connection is already live.
		updateSeekBar();
    }
    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's status. EXPANDED starts a new expansion, and SAVED starts a load that accepts
     * files up to a day old. Other statuses start nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

		if ( playlistExpandable )
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio292463_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				long maxAge = 86400000L;
				loadPlaylist( maxAge );
			}
		}
    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    protected void onPause()
    {
        super.onPause();

        // Keeps the scroll position for refreshList on the next start.
        saveListState();
        retaining = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Cancels a lookup that is still running and drops audioService, so later callbacks see no
     * player.
     */
    @Override
    protected void onDestroy()
    {
		super.onDestroy();

		if ( metadataTask != null )
        {
			metadataTask.cancel( true );
			metadataTask = null;
		}

		trackInfoItem = null;
        audioService = null;
    }
	@Override
	public void onBackPressed()
    {
		super.onBackPressed();
	}
    /**
     * Cases that leave handled false also go to the superclass: the shuffle choices, and the
     * repeat choices when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;
        switch ( item.getItemId() )
        {
	        case R.id.goto_current_track:
				handled = true;
				// Always reports that there is no current track.
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;
            case R.id.refresh:
				{
					handled = true;
					// The scroll position is saved before the rebuild so refreshList can come back
					// to it.
					saveListState();
	                expandPlaylist();

					String eventName = getEventName();
					String eventDescription = getActivityTitleForAnalytics();
				}
                break;

			case R.id.shuffle_mode_off:
				{
					setShuffleMode( ShuffleMode.SEQUENTIAL, null );
				}
				break;
			case R.id.shuffle_mode_on:
				{
					setShuffleMode( ShuffleMode.SHUFFLE, null );
				}
				break;

			case R.id.repeat_mode_off:
				{
					if ( playlist != null )
                    {
						setRepeatMode( Playlist.RepeatMode.OFF, null );
						handled = true;
					}
				}
				break;
			case R.id.repeat_mode_single:
				{
					if ( playlist != null )
                    {
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
						handled = true;
					}
				}
				break;
			case R.id.repeat_mode_all:
				{
					if ( playlist != null )
                    {
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
						handled = true;
					}
				}
				break;

			case R.id.share:
                {
	                handled = true;

                    String text = "";
                    // When the player has a track, the text is its now-playing text wrapped in
                    // listening_to (empty for the no-track text), plus the uri for a remote item.
                    // Otherwise it comes from the local current item through getNowPlayingText. If
                    // that is empty too, it becomes listening_to with the app name.
                    if ( audioService != null && audioService.hasTrack() )
                    {
	                    String track = audioService.getNowPlayingText();
	                    if ( track == null || track.length() <= 0 || track.equals( getString( R.string.no_track ) ) )
	                    {
		                    track = "";
	                    }
	                    else
	                    {
							track = getString( R.string.listening_to, track );
	                    }

	                    text = track;

	                    AudioItem currentItem = audioService.getCurrentItem();
	                    if ( currentItem != null )
	                    {
		                    if ( currentItem.isRemote() )
		                    {
			                    String uri = "";
			                    if ( text.length() > 0 )
			                    {
				                    uri = " ";
			                    }
			                    uri += currentItem.uri;
			                    text += uri;
		                    }
	                    }
                    }
	                else
	                {
		                if ( playlist != null )
		                {
			                int index = playlist.getCurrentIndex();
			                // With no local current index no text is built, and the app-name text
			                // is used.
			                if ( index != -1 )
			                {
				                AudioItem currentItem = playlist.getCurrentItem();
				                text = getNowPlayingText( currentItem );
			                }
		                }
	                }
	                if ( text.length() == 0 )
	                {
		                text = getString( R.string.listening_to, AppInfo.getAppName( this, appId ) );
	                }

                    Intent intent = new Intent( Intent.ACTION_SEND );
	                intent.setType( "text/plain" );
	                intent.putExtra( Intent.EXTRA_TEXT, text );
		            startActivity( intent );
                }
                break;

            case R.id.stop:
                {
	                handled = true;
	                if ( audioService != null )
	                {
		                Intent i = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
		                startService( i );
	                }
                }
                break;
        }

        if ( !handled )
        {
            handled = super.onOptionsItemSelected( item );
        }

        return handled;
    }
    /**
     * Share is pinned as an action with its icon. Refresh stays only for refreshable playlists,
     * and a spinner request made before the menu existed is shown now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareInMenu )
        {
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
            {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			}
			if ( shareItem != null )
            {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		}
		else
        {
			menu.removeItem( R.id.share );
		}

        if ( needRefresh )
        {
	        refreshItem = menu.findItem( R.id.refresh );
	        if ( progressWhenReady )
	        {
		        showRefreshProgress();
	        }
        }
        else
        {
			refreshItem = null;
	        menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }
    /**
     * Each time the menu is prepared, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
	    MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
	    if ( shuffleItem != null )
	    {
		    SubMenu subMenu = shuffleItem.getSubMenu();
		    if ( subMenu != null )
		    {
			    // Any order other than SEQUENTIAL checks the shuffle-on entry.
			    MenuItem checkedItem = subMenu.findItem( getPlayOrder() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
			    if ( checkedItem != null )
			    {
				    checkedItem.setChecked( true );
			    }
		    }
	    }

	    MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
	    if ( repeatItem != null )
	    {
		    SubMenu subMenu = repeatItem.getSubMenu();
		    if ( subMenu != null )
		    {
			    RepeatMode mode = getRepeatMode();
			    int itemId;
			    switch ( mode )
			    {
				    case OFF:
					    itemId = R.id.repeat_mode_off;
					    break;
				    case ONE_TRACK:
					    itemId = R.id.repeat_mode_single;
					    break;
				    case ALL_TRACKS:
					    itemId = R.id.repeat_mode_all;
					    break;
				    default:
					    itemId = R.id.repeat_mode_off;
					    break;
			    }
			    MenuItem checkedItem = subMenu.findItem( itemId );
			    if ( checkedItem != null )
			    {
				    checkedItem.setChecked( true );
			    }
		    }
	    }

	    return super.onPrepareOptionsMenu( menu );
    }

	/**
	 * Puts a spinner in the refresh item's action view. When there is no item yet, the request
	 * waits in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if ( refreshItem != null )
        {
			MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );
			progressWhenReady = false;
		}
        else
        {
			progressWhenReady = true;
		}
	}
	/**
	 * Restores the refresh icon and drops any deferred request.
	 */
	private void hideRefreshProgress()
	{
		if ( refreshItem != null )
        {
			MenuItemCompat.setActionView( refreshItem, null );
		}
		progressWhenReady = false;
	}
    /**
     * Player bar buttons. Play hands this playlist to the player and starts its current index, or
     * 0 without a playlist. Pause and stop go to the service. Previous and next go to the player
     * when it holds this playlist; otherwise they move the local index and redraw. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick( View view )
    {
        if ( view != null )
        {
            int id = view.getId();
            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    int position = playlist != null? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra( "com.jalrizo.bngjtdgjjdnme.extra.TRACK_INDEX", position );
                    playIntent.putExtra( "com.jalrizo.bngjtdgjjdnme.extra.PLAYER_TYPE", 0 );
                    startService( playIntent );

                    String eventName = getEventName();
                    String eventDescription = getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( pauseIntent );
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
            }
            else if ( id == R.id.prev )
            {
                if ( isCurrentPlaylistActive() )
                {
                    Intent prevIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( prevIntent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( id == R.id.next )
            {
                if ( isCurrentPlaylistActive() )
                {
                    Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( nextIntent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.next( Playlist.AdvanceReason.MANUAL );

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
			else if ( id == R.id.indicator_shuffle )
			{
				ShuffleMode order = getPlayOrder();
				// The stored order decides: SEQUENTIAL turns shuffle on, anything else turns it
				// off.
				if ( order == ShuffleMode.SEQUENTIAL )
				{
					String toastText = getString( R.string.audio_shuffle_is_on );
					setShuffleMode( ShuffleMode.SHUFFLE, toastText );
				}
				else
				{
					String toastText = getString( R.string.audio_shuffle_is_off );
					setShuffleMode( ShuffleMode.SEQUENTIAL, toastText );
				}
			}
			else if ( id == R.id.indicator_repeat )
			{
				Playlist.RepeatMode mode = getRepeatMode();
				String toastText = null;

				switch ( mode )
                {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						toastText = getString( R.string.repeating_current_song );
						setRepeatMode( mode, toastText );
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						toastText = getString( R.string.repeating_all_songs );
						setRepeatMode( mode, toastText );
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						toastText = getString( R.string.repeat_is_off );
						setRepeatMode( mode, toastText );
						break;
				}
            }
        }
    }
    /**
     * For row menus, the item id is the row position and the group id selects the action. An id of
     * -1 means the item was not built by onCreateItemContextMenu and goes to the superclass. Unknown
     * groups return the superclass result directly, bypassing handled.
     */
    @Override
    public boolean onContextItemSelected( MenuItem menuItem )
    {
	    boolean handled;
	    int itemId = menuItem.getItemId();
	    if ( itemId != -1 )
	    {
		    switch ( menuItem.getGroupId() )
		    {
			    case SET_RINGTONE_TYPE:
				    // Setting a sound takes two steps: permission to write system settings,
				    // through the settings screen if needed, then the storage permission in
				    // requestTrackAction. For example, on Android 6 without settings access the
				    // path is confirm dialog, settings screen, onActivityResult, permission
				    // prompt, onRequestPermissionsResult, then setAsSound.
				    if ( ringtoneEnabled )
				    {
					    if ( canWriteSettings() )
					    {
						    requestTrackAction( REQUEST_WRITE_RINGTONE, itemId );
					    }
					    else
					    {
						    requestWriteSettings( REQUEST_WRITE_RINGTONE, itemId );
					    }
				    }
				    break;
			    case SET_NOTIFICATION_TYPE:
				    if ( notificationEnabled )
				    {
					    if ( canWriteSettings() )
					    {
						    requestTrackAction( REQUEST_WRITE_NOTIFICATION, itemId );
					    }
					    else
					    {
						    requestWriteSettings( REQUEST_WRITE_NOTIFICATION, itemId );
					    }
				    }
				    break;
			    case SET_ALARM_TYPE:
				    if ( alarmEnabled )
				    {
					    if ( canWriteSettings() )
					    {
						    requestTrackAction( REQUEST_WRITE_ALARM, itemId );
					    }
					    else
					    {
						    requestWriteSettings( REQUEST_WRITE_ALARM, itemId );
					    }
				    }
				    break;
			    case SHARE_TRACK_GROUP:
				    if ( shareEnabled )
				    {
					    Intent intent;
					    if ( playlist != null )
					    {
						    AudioItem item = playlist.getItem( itemId );
						    if ( item != null )
						    {
							    String text = getNowPlayingText( item );
							    if ( text.length() == 0 )
							    {
								    text = getString( R.string.listening_to, AppInfo.getAppName( this, appId ) );
							    }
							    intent = new Intent( Intent.ACTION_SEND );
							    intent.setType( "text/plain" );
							    intent.putExtra( Intent.EXTRA_TEXT, text );
						    }
						    else
						    {
							    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							    intent = null;
						    }
					    }
					    else
					    {
						    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						    intent = null;
					    }
					    if ( intent != null )
					    {
						    startActivity( intent );
					    }
				    }
				    break;
			    case TRACK_INFO_GROUP:
				    if ( playlist != null )
				    {
					    AudioItem item = playlist.getItem( itemId );
					    if ( item != null )
					    {
						    item.type.isLiveStream();
						    // Only the item is stored here; onPrepareDialog for the progress
						    // dialog starts the lookup.
						    trackInfoItem = item;
						    showDialog( DIALOG_PROGRESS );
					    }
				    }
				    break;
			    case DOWNLOAD_AND_PLAY_GROUP:
				    if ( playlist != null )
				    {
					    AudioItem item = playlist.getItem( itemId );
					    if ( item != null && item.isDownloadable() && !item.type.isLiveStream() )
					    {
						    // A bound cache service is called directly; otherwise the request goes
						    // as a start intent carrying the autoplay flag.
						    if ( cacheService != null )
						    {
							    cacheService.download( item.uri, false, true );
						    }
						    else
						    {
							    Intent i = new Intent( "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							    i.putExtra( "com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri );
							    i.putExtra( "com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", true );
							    startService( i );
						    }

						    String eventName = getEventName();
						    String eventDescription = getActivityTitleForAnalytics();
					    }
				    }
				    break;
			    case DOWNLOAD_TRACK_GROUP:
				    if ( playlist != null )
				    {
					    AudioItem item = playlist.getItem( itemId );
					    if ( item != null && item.isDownloadable() && !item.type.isLiveStream() )
					    {
						    if ( cacheService != null )
						    {
							    cacheService.download( item.uri, false, false );
						    }
						    else
						    {
							    Intent i = new Intent( "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							    i.putExtra( "com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri );
							    i.putExtra( "com.jalrizo.bngjtdgjjdnme.extra.AUTOPLAY", false );
							    startService( i );
						    }
					    }
				    }
				    break;
			    case CANCEL_TRACK_GROUP:
				    if ( playlist != null && cacheService != null )
				    {
					    AudioItem item = playlist.getItem( itemId );
					    if ( item != null )
					    {
						    cacheService.cancelDownload( item.uri );
					    }
				    }
				    break;
			    case PLAY_FROM_SELECTED_GROUP:
			    case PLAY_TO_SELECTED_GROUP:
				    {
					    playTrack( itemId );

					    String eventName = getEventName();
					    String eventDescription = getActivityTitleForAnalytics();
				    }
				    break;
			    case PAUSE_FROM_SELECTED_GROUP:
				    // Pause and stop act only when the row is the current track of the playlist
				    // the player holds.
				    if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
				    {
					    audioService.startIndex = 0;
					    audioService.setAutoPlay( false );
					    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				    }
				    break;
			    case STOP_FROM_SELECTED_GROUP:
				    if ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
				    {
					    audioService.startIndex = 0;
					    audioService.setAutoPlay( false );
					    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				    }
				    break;
			    case RESET_POSITION_FROM_SELECTED_GROUP:
				    if ( audioService != null && playlist != null )
				    {
					    boolean changed;
					    // The playing row of this playlist is also sought back to 0. For other
					    // rows only the stored progress is reset, and only when the cache service
					    // is bound; if nothing changed, no redraw happens.
					    if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
					    {
						    audioService.startIndex = 0;
						    audioService.setAutoPlay( false );
						    audioService.seekTo( 0 );
						    if ( cacheService != null )
						    {
							    cacheService.setProgress( playlist.getUri( itemId ), 0 );
						    }
						    changed = true;
					    }
					    else if ( cacheService != null )
					    {
						    cacheService.setProgress( playlist.getUri( itemId ), 0 );
						    changed = true;
					    }
					    else
					    {
						    changed = false;
					    }
					    if ( changed )
					    {
						    RecyclerView.Adapter adapter = recyclerView.getAdapter();
						    if ( adapter != null )
						    {
							    adapter.notifyDataSetChanged();
						    }
					    }
				    }
				    break;
			    case DELETE_TRACK_GROUP:
				    if ( playlist != null )
				    {
					    AudioItem item = playlist.getItem( itemId );
					    if ( item != null )
					    {
						    if ( cacheService != null )
						    {
							    cacheService.deleteCachedFile( item.uri );
						    }
						    else
						    {
							    Intent i = new Intent( "com.jalrizo.bngjtdgjjdnme.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							    i.putExtra( "com.jalrizo.bngjtdgjjdnme.extra.FROM_URI", item.uri );
							    startService( i );
						    }
					    }
				    }
				    break;
			    default:
				    return super.onContextItemSelected( menuItem );
		    }
		    handled = true;
	    }
	    else
	    {
		    handled = super.onContextItemSelected( menuItem );
	    }
	    return handled;
    }
    /**
     * The track info dialog keeps its view in trackInfoView, and its OK and cancel handlers clear
     * showingTrackInfo and remove the dialog. The progress dialog's cancel stops a running lookup
     * and removes the dialog; with no task running, that cancel does nothing more.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
	    Dialog dialog;
	    switch ( id )
	    {
		    case DIALOG_TRACK_INFO:
			    trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			    dialog = new AlertDialog.Builder( this )
					    .setTitle( R.string.track_info_dialog_title )
					    .setView( trackInfoView )
					    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
					    {
						    @Override
						    public void onClick( DialogInterface dlg, int which )
						    {
							    showingTrackInfo = false;
							    // The next track's info gets a fresh dialog.
							    removeDialog( DIALOG_TRACK_INFO );
						    }
					    } )
					    .setOnCancelListener( new DialogInterface.OnCancelListener()
					    {
						    @Override
						    public void onCancel( DialogInterface dlg )
						    {
							    showingTrackInfo = false;
							    removeDialog( DIALOG_TRACK_INFO );
						    }
					    } )
					    .create();
			    break;
		    case DIALOG_PROGRESS:
			    {
				    ProgressDialog progressDialog = new ProgressDialog( this );
				    dialog = progressDialog;
				    progressDialog.setMessage( getString( R.string.getting_track_info ) );
				    progressDialog.setIndeterminate( true );
				    progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				    {
					    @Override
					    public void onCancel( DialogInterface dlg )
					    {
						    if ( metadataTask != null )
						    {
							    metadataTask.cancel( true );
							    // The task is cancelled with interruption and all lookup state is
							    // dropped, so a later request starts clean.
							    metadataTask = null;
							    trackInfoItem = null;
							    removeDialog( DIALOG_PROGRESS );
						    }
					    }
				    } );
			    }
			    break;
		    default:
			    dialog = super.onCreateDialog( id );
			    break;
	    }
	    return dialog;
    }
    /**
     * Runs each time a managed dialog is shown. For track info it fills in the title, or the
     * no-title text. It shows artist, album, year, stream and description, each with its heading
     * and divider, only when that text is non-empty. For the progress dialog it starts the lookup
     * that ends in showTrackInfo or a fallback.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
	    super.onPrepareDialog( id, dialog );

	    if ( id == DIALOG_TRACK_INFO )
	    {
		    if ( showingTrackInfo && trackInfoView != null )
		    {
			    TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
			    if ( titleText != null )
			    {
				    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
				    {
					    titleText.setText( trackInfoTitle );
				    }
				    else
				    {
					    titleText.setText( getString( R.string.track_has_no_title ) );
				    }
			    }

			    View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
			    View artistLine = trackInfoView.findViewById( R.id.artist_line );
			    TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
			    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
			    {
				    if ( artistHeading != null )
				    {
					    artistHeading.setVisibility( View.VISIBLE );
				    }
				    if ( artistLine != null )
				    {
					    artistLine.setVisibility( View.VISIBLE );
				    }
				    if ( artistText != null )
				    {
					    artistText.setText( trackInfoArtist );
					    artistText.setVisibility( View.VISIBLE );
				    }
			    }
			    else
			    {
				    if ( artistHeading != null )
				    {
					    artistHeading.setVisibility( View.GONE );
				    }
				    if ( artistLine != null )
				    {
					    artistLine.setVisibility( View.GONE );
				    }
				    if ( artistText != null )
				    {
					    artistText.setVisibility( View.GONE );
				    }
			    }

			    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
			    View albumLine = trackInfoView.findViewById( R.id.album_line );
			    TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
			    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
			    {
				    if ( albumHeading != null )
				    {
					    albumHeading.setVisibility( View.VISIBLE );
				    }
				    if ( albumLine != null )
				    {
					    albumLine.setVisibility( View.VISIBLE );
				    }
				    if ( albumText != null )
				    {
					    albumText.setText( trackInfoAlbum );
					    albumText.setVisibility( View.VISIBLE );
				    }
			    }
			    else
			    {
				    if ( albumHeading != null )
				    {
					    albumHeading.setVisibility( View.GONE );
				    }
				    if ( albumLine != null )
				    {
					    albumLine.setVisibility( View.GONE );
				    }
				    if ( albumText != null )
				    {
					    albumText.setVisibility( View.GONE );
				    }
			    }

			    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
			    View yearLine = trackInfoView.findViewById( R.id.year_line );
			    TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
			    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
			    {
				    if ( yearHeading != null )
				    {
					    yearHeading.setVisibility( View.VISIBLE );
				    }
				    if ( yearLine != null )
				    {
					    yearLine.setVisibility( View.VISIBLE );
				    }
				    if ( yearText != null )
				    {
					    yearText.setText( trackInfoYear );
					    yearText.setVisibility( View.VISIBLE );
				    }
			    }
			    else
			    {
				    if ( yearHeading != null )
				    {
					    yearHeading.setVisibility( View.GONE );
				    }
				    if ( yearLine != null )
				    {
					    yearLine.setVisibility( View.GONE );
				    }
				    if ( yearText != null )
				    {
					    yearText.setVisibility( View.GONE );
				    }
			    }

			    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
			    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
			    TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
			    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
			    {
				    if ( shoutcastHeading != null )
				    {
					    shoutcastHeading.setVisibility( View.VISIBLE );
				    }
				    if ( shoutcastLine != null )
				    {
					    shoutcastLine.setVisibility( View.VISIBLE );
				    }
				    if ( shoutcastText != null )
				    {
					    shoutcastText.setText( trackInfoShoutcast );
					    shoutcastText.setVisibility( View.VISIBLE );
				    }
			    }
			    else
			    {
				    if ( shoutcastHeading != null )
				    {
					    shoutcastHeading.setVisibility( View.GONE );
				    }
				    if ( shoutcastLine != null )
				    {
					    shoutcastLine.setVisibility( View.GONE );
				    }
				    if ( shoutcastText != null )
				    {
					    shoutcastText.setVisibility( View.GONE );
				    }
			    }

			    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
			    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
			    TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
			    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
			    {
				    if ( descriptionHeading != null )
				    {
					    descriptionHeading.setVisibility( View.VISIBLE );
				    }
				    if ( descriptionLine != null )
				    {
					    descriptionLine.setVisibility( View.VISIBLE );
				    }
				    if ( descriptionText != null )
				    {
					    descriptionText.setText( trackInfoDescription );
					    descriptionText.setVisibility( View.VISIBLE );

					    // Restore the scroll position once the dialog has been laid out.
					    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
					    if ( scrollView != null )
					    {
						    scrollView.post( new Runnable()
						    {
							    @Override
							    public void run()
							    {
								    scrollView.scrollTo( 0, trackInfoScrollY );
							    }
						    } );
					    }
				    }
			    }
			    else
			    {
				    if ( descriptionHeading != null )
				    {
					    descriptionHeading.setVisibility( View.GONE );
				    }
				    if ( descriptionLine != null )
				    {
					    descriptionLine.setVisibility( View.GONE );
				    }
				    if ( descriptionText != null )
				    {
					    descriptionText.setVisibility( View.GONE );
				    }
			    }
		    }
	    }
	    else if ( id == DIALOG_PROGRESS )
	    {
		    final AudioItem item = trackInfoItem;
		    if ( item != null )
		    {
			    // Live streams use the stream metadata fetch unless the uri equals lastBadHtml; in
			    // that case the dialog opens at once with empty stream info.
			    if ( item.type.isLiveStream() )
			    {
				    if ( isNewTrack( item.uri ) )
				    {
					    trackInfoItem = item;
					    MetadataFetchTask task = new MetadataFetchTask( new Audio292463_StreamInfoListener( this, item ) );
					    metadataTask = task;
					    task.execute( new String[]{ item.uri } );
				    }
				    else
				    {
					    showTrackInfo( item, StreamInfo.empty() );
				    }
			    }
			    else
			    {
				    trackInfoItem = item;
				    TrackInfoCallback listener = new Audio292463_TrackInfoCallback( this, item );
				    if ( item.isAsset() )
				    {
					    AssetInfoTask task = new AssetInfoTask( listener );
					    metadataTask = task;
					    try
					    {
						    String uri = item.uri;
						    String folder = playlist != null ? playlist.folder : null;
						    // Asset paths are relative to the playlist folder when it is
						    // non-empty. For example, folder f with uri a.mp3 opens f/a.mp3; with
						    // no folder the uri is used as is.
						    String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
						    task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
					    }
					    catch ( IOException e )
					    {
						    e.printStackTrace();
						    // An asset that cannot be opened ends the lookup here, and the
						    // fallback for this item is posted to the main thread.
						    metadataTask = null;
						    trackInfoItem = null;
						    if ( handler != null )
						    {
							    handler.post( new Audio292463_TrackInfoFallback( this, item ) );
						    }
					    }
				    }
				    else
				    {
					    StreamMetadataTask task = new StreamMetadataTask( listener );
					    metadataTask = task;
					    task.execute( new String[]{ item.uri } );
				    }
			    }
		    }
		    else if ( handler != null )
		    {
			    // With no item to fetch, the progress dialog is removed, with the unable-to-get toast,
			    // in a posted call, after prepare has returned.
			    handler.post( new Audio292463_TrackInfoErrorToast( this ) );
		    }
	    }
    }
    /**
     * Only the first grant result is checked. The pending request is cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
	    switch ( requestCode )
	    {
		    case REQUEST_WRITE_RINGTONE:
			    if ( grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED )
			    {
				    setAsSound( pendingPosition, RINGTONE_TYPE_RINGTONE );
			    }
			    break;
		    case REQUEST_WRITE_NOTIFICATION:
			    if ( grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED )
			    {
				    setAsSound( pendingPosition, RINGTONE_TYPE_NOTIFICATION );
			    }
			    break;
		    case REQUEST_WRITE_ALARM:
			    if ( grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED )
			    {
				    setAsSound( pendingPosition, RINGTONE_TYPE_ALARM );
			    }
			    break;
		    default:
			    super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			    break;
	    }

	    pendingRequest = -1;
	    pendingPosition = -1;
    }
    /**
     * Checks, in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * a phone for ringtones. Each failure shows a toast for that problem. Only then does
     * SetRingtoneService get the item, the playlist folder and the type. For example, a tablet
     * without telephony asking for a ringtone gets the wifi message.
     */
    private void setAsSound( int position, int type )
    {
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            if ( playlist != null )
            {
                AudioItem item = null;
				if ( playlist.isValidIndex( position ) )
				{
					item = playlist.getItem( position );
				}
                if ( item != null )
                {
	                if ( item.type.isLiveStream() )
	                {
		                String text = getString( R.string.unable_to_set_live_stream, getTypeName( type ) );
		                Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
	                }
	                else
	                {
						// Ringtones need telephony; notification and alarm sounds do not.
						boolean phoneSorry = !hasPhone() && type == RINGTONE_TYPE_RINGTONE;
						if ( phoneSorry )
						{
							int textId = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText( this, textId, Toast.LENGTH_LONG ).show();
						}
		                else
		                {
			                Intent i = new Intent( this, SetRingtoneService.class );
			                i.putExtra( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_ITEM", item );
			                i.putExtra( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
			                i.putExtra( "com.jalrizo.bngjtdgjjdnme.SetRingtoneService.RINGTONE_TYPE", type );
			                startService( i );
		                }
	                }
                }
                else
                {
	                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
	        }
	        else
	        {
		        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
	        }
        }
        else
        {
            String text = getString( R.string.unable_to_set_no_external_storage, getTypeName( type ) );
            Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
        }
    }

	/**
	 * Only the three sound types have names; any other value throws.
	 */
	private String getTypeName( int type )
    {
        String name;
        switch ( type )
        {
            case RINGTONE_TYPE_RINGTONE:
                name = getString( R.string.ringtone );
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                name = getString( R.string.notification_sound );
                break;
            case RINGTONE_TYPE_ALARM:
                name = getString( R.string.alarm_sound );
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return name;
    }
    /**
     * Evaluates to audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

	@Override
    protected void onUserLeaveHint()
    {

	}

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, and stops the reconcile task and the blinker. It then unbinds both services,
     * unregisters the four receivers, and drops the cached views so they are looked up again. The
     * reconcile task is cancelled before cacheService is nulled, and a running pass holds its own
     * copy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if ( playlistExpandable )
        {
	        if ( !Audio292463_PlaylistManager.isSavingOrExpanding( this ) )
	        {
		        savePlaylist();
	        }
        }

		if ( cacheTask != null )
        {
	        cacheTask.cancel( true );
	        cacheTask = null;
        }

		if ( blinker != null )
		{
			blinker.stop();
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( View.VISIBLE );
			}
		}


        if ( serviceBound )
        {
	        unbindService( serviceConnection );
            serviceBound = false;
	        serviceStarting = false;
        }

		if ( audioReceiver != null )
	    {
		    unregisterReceiver( audioReceiver );
		    audioReceiver = null;
	    }

		if ( ringtoneReceiver != null )
        {
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
        {
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		if ( cacheReceiver != null )
		{
			unregisterReceiver( cacheReceiver );
			cacheReceiver = null;
		}

		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
			cacheService = null;
		}

        titleView = null;
        seekBar = null;

		hideRefreshProgress();
    }
    /**
     * A null uri never counts as new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewTrack( String url )
	{
		boolean isNewTrack = url != null && !url.equals( lastBadHtml );
		return isNewTrack;
	}

	/**
	 * Gate for all player-driven UI: true only when the player is bound and isSameAs reports its
	 * playlist as this screen's.
	 */
	private boolean isCurrentPlaylistActive()
	{
        boolean active = false;

		if ( audioService != null )
        {
	        if ( playlist != null )
	        {
		        Playlist otherPlist = audioService.getPlaylist();
		        active = playlist.isSameAs( otherPlist );
	        }
        }

		return active;
	}
	/**
	 * Context menu group ids that onContextItemSelected switches on; onCreateItemContextMenu adds
	 * entries only for groups 1, 2, 3, 4 and 6.
	 */
	private static final int SET_RINGTONE_TYPE 	= 1;
	private static final int SET_NOTIFICATION_TYPE 	= 2;
	private static final int SET_ALARM_TYPE 		= 3;
	private static final int SHARE_TRACK_GROUP 		= 4;
	private static final int TRACK_INFO_GROUP 		= 6;

	private static final int PLAY_FROM_SELECTED_GROUP 		= 14;
	private static final int PLAY_TO_SELECTED_GROUP 		= 15;
	private static final int PAUSE_FROM_SELECTED_GROUP 		= 16;
	private static final int STOP_FROM_SELECTED_GROUP 		= 17;
	private static final int RESET_POSITION_FROM_SELECTED_GROUP 		= 18;

	private static final int DOWNLOAD_AND_PLAY_GROUP 		= 11;
	private static final int DOWNLOAD_TRACK_GROUP 		= 12;
	private static final int CANCEL_TRACK_GROUP 			= 13;
	private static final int DELETE_TRACK_GROUP 			= 19;

	/**
	 * Before Android 6 there is no separate permission to write system settings, so it counts as
	 * granted.
	 */
	private boolean canWriteSettings()
    {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite( this ) : true;
	}
	/**
	 * Without a telephony service the device is assumed to have a phone; otherwise phone type NONE
	 * means it has none.
	 */
	private boolean hasPhone()
	{
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		if ( tm != null )
		{
			hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhone;
	}
}
