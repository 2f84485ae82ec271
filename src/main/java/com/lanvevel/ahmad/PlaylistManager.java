/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a status name, file name or playlist id.
 * setStatus both keeps the status in a field and writes it to SharedPreferences, which lets the
 * static readStatus helpers see progress from outside the service. The playlist that was last
 * loaded or expanded sits in a static field, and the expand and save actions work from it. Cancel
 * intents are handled in onStartCommand before they are queued, by setting flags that the worker
 * thread checks after each step.
 */
package com.lanvevel.ahmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in a separate thread.
 */
public class PlaylistManager extends IntentService
{
	static final String ACTION_PREFIX        = "com.lanvevel.ahmad.Audioplayer_1590155060_ffdc27160f.PlaylistManager.";
	/**
	 * readStatus and saveStatus both use this preferences name and the "STATUS" key; if either
	 * changes, readers always get UNKNOWN.
	 */
	static final String PREFERENCES_NAME     = "com.lanvevel.ahmad.Audioplayer_1590155060_ffdc27160f.PlaylistManager";
	static final String EXTRA_PREFIX         = "com.lanvevel.ahmad.PlaylistManager.";
	static final String ACTION_LOAD          = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND        = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL        = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE          = ACTION_PREFIX + "action.SAVE";
	  
	static final String ACTION_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR               = ACTION_PREFIX + "broadcast.ERROR";
	  
	static final String EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	  
	/**
	 * Static, so it outlives any one service instance; broadcastIntent replaces it after each
	 * successful load or expand, and ACTION_EXPAND and ACTION_SAVE read it as their source.
	 */
	private static Playlist currentPlaylist = null;
	  
	/**
	 * broadcastError and the not-loaded broadcast send this value's name, so each branch sets it
	 * before it reports.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * no shown code resets it to false.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * One field serves both loading and saving, so that onStartCommand and onDestroy can reach
	 * whichever storage is running; onDestroy leaves it alone while the status is SAVING.
	 */
	private volatile Playlist.Storage loader;

	private volatile Playlist.Expander expander;
	  	  
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted status, not an instance field, so it answers the same way whether or not
	 * a service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	  
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	  
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Makes a load intent for starting this IntentService
	 * 
	 * @param fileName  file name with its base path
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
        // The component class is set explicitly, so the intent is only delivered to this service.
        Intent loadIntent = new Intent(ACTION_LOAD, 
        							   null, 
        							   context, 
        							   PlaylistManager.class);
        
        // onHandleIntent defaults a missing max age to one day, so the explicit 0 below is what
        // turns the age check off.
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        
        // Always load and don't set any time limit:
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return loadIntent;
	}
  
	/**
	 * Gives UNKNOWN when no status has been written yet; stored values come only from saveStatus
	 * as enum names, so valueOf gets a name it can parse back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if ((preferences != null) && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
  
	public PlaylistManager()
	{
		// The string names the worker thread; the status starts as UNKNOWN until the first intent
		// sets it.
		super("PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
  
	/*
	 * Loads a playlist.
	 * 
	 * @param fileName  file name with its path, must not be null or ""
	 * @param maxAge    the maximum age in milliseconds allowed for the existing source file.
	 *                  If the source file is older than <code>maxAge</code> nothing is loaded
	 *                  and the status becomes STALE.
	 *                  If <code>maxAge</code> is 0 then the existing source file is loaded.
	 * 
	 * @return a new Playlist object, or "null" if a new playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist newPlaylist = null;
		
		// Kept in the field rather than a local so that a cancel arriving on the main thread can
		// mark it CANCELLED in the middle of the load.
		loader = new Playlist.Storage();
		
		if (loader != null)
		{
			try
			{
				// Current time:
				final long nowMillis = System.currentTimeMillis();
				
				// A missing file throws FileNotFoundException and ends as NOT_FOUND; any other
				// IOException ends as ERROR_LOADING; in both cases null is returned.
				loader.load(this, fileName);
				
				// A cancelled load returns null without touching the status, and the caller reports
				// it as cancelled; a failed one is an error.
				if (loader.isCancelled() || loader.state == Playlist.Storage.State.FAILED)
				{
					if (loader.state == Playlist.Storage.State.FAILED) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return newPlaylist;
				}
				
				// Read the playlist file's age:
				long ageMillis = nowMillis - loader.timestamp;
				
				// With the one-day default (86,400,000 ms), a file stamped two days ago gives an
				// age of 172,800,000, so it is STALE; a timestamp in the future gives a negative
				// age and is STALE as well.
				if ((maxAge > 0L) && ((ageMillis < 0L) || (ageMillis > maxAge)))
				{
					setStatus(PlaylistStatus.STALE);
					
					return newPlaylist;
				}
				
				newPlaylist = new Playlist(loader, this, (byte) 0);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told about the new playlist before onHandleIntent sends the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(newPlaylist);
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
  
	@Override
	public void onDestroy()
	{
		// Only a pending or running storage is marked cancelled; finished, failed or saving work
		// is left as it is.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) )
		{
			if (loader.state == Playlist.Storage.State.PENDING || loader.state == Playlist.Storage.State.RUNNING) {
				loader.state = Playlist.Storage.State.CANCELLED;
			}
		}
		
		if (expander != null)
		{
			if (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
  
	/**
	 * IntentService calls this on its worker thread, one queued intent at a time, so the branches
	 * below never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		Intent broadcastIntent;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// Default maximum age is one day:
				long playlistMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// An empty or missing file name fails at once with ERROR_LOADING, before any
				// storage is created.
				if ((fileName == null) || ("".equals(fileName)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(fileName, null);
					return;
				}
				
				playlist = loadPlaylist(fileName, playlistMaxAgeMillis);
				
				// This check comes before the result is looked at, so a cancel reported during the
				// load ends as CANCELLED_LOADING even if a playlist came back.
				if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(fileName, null);
					return;
				}
				
				// broadcastIntent also makes this playlist the current one, which later expand and
				// save actions depend on.
				if (playlist != null) {
					// All good: loading was successful
					
					broadcaster.sendBroadcast(
							broadcastIntent(playlist, fileName)
					);
					
					return;
				}
				
				// Loading failed - report the actual status:
				
				broadcastIntent = new Intent();
				// Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set in loadPlaylist, so
				// receivers can tell why nothing was loaded.
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				
				broadcaster.sendBroadcast(broadcastIntent);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist that has already been loaded; without one it fails
				// with ERROR_EXPANDING and sends no id.
				Playlist sourcePlaylist = getCurrentPlaylist();
				
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					return;
				}
				
				String playlistId = sourcePlaylist.id;
				
				// Each resource id defaults to 0, so the caller has to supply all four arrays for
				// getStringArray to find them.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty file name turns saving off; a null one still reads the flag and, if it
				// is set, savePlaylist later reports ERROR_SAVING.
				boolean needsSaving = (("".equals(fileName)) 
											? false 
											: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
										);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// File is unknown / null for expansions:
					broadcastError(null, sourcePlaylist.id);
					
					playlist = null;
					return;
				}
				else
				{
					Resources resources = getResources();
					playlist = null;
					
					if (resources != null)
					{
						// Stored in the field so that onStartCommand and onDestroy can cancel the
						// build while it runs.
						expander = new Playlist.Expander(sourcePlaylist.id,
															  sourcePlaylist.revision);        // Id, Revision
						if (expander != null)
						{
							String[] files        = resources.getStringArray(filesResId);
							String[] titles       = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes   = resources.getStringArray(trackTypesResId);
			    
							expander.version = sourcePlaylist.version;              // Version
							expander.artistsCount = sourcePlaylist.artistsCount;    // Artists count
							expander.tracksCount = sourcePlaylist.tracksCount;      // Tracks count
							expander.backupId = sourcePlaylist.backupId;            // Backup playlist id
			    
							// The new playlist keeps the source's id, revision, version, counts
							// and backup id, and takes its tracks from the four resource arrays.
							playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if ((expander != null)
					&& expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Cancelled expanding
					
					broadcastError(null, playlistId);
					
					return;
				}
				
				if (playlist != null)
				{
					// AudioService gets the playlist being replaced; the broadcast then carries
					// the new one, and passing a null file name makes it an EXPANDED broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					
					// The playlist that is being replaced:
					AudioService.onPlaylistExpanded(sourcePlaylist);
					
					// All good: expanding was successful
					broadcaster.sendBroadcast(
							broadcastIntent(playlist, null));
					
					// Saving runs on the same worker pass, so the status moves EXPANDED, SAVING,
					// then SAVED or ERROR_SAVING.
					if (needsSaving) {
						savePlaylist(playlist, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; if none is, savePlaylist reports
				// ERROR_SAVING.
				playlist = getCurrentPlaylist();
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Not implemented
			}
		}
	}
  
	/**
	 * Handles cancellation right away, before the intent is queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel reaches work already running on the worker thread
		// instead of waiting behind it in the queue.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.Storage.State.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// onDestroy then cancels any loader or expander still pending or running; the
				// cancel intent itself still goes to super and is queued, where onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
  
	/**
	 * Makes a "loaded" broadcast when a file name is given, else an "expanded" one,
	 * and makes the playlist the current one.
	 */
	private Intent broadcastIntent(Playlist playlist, String fileName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				fileName == null ? ACTION_PLAYLIST_EXPANDED 
						: ACTION_PLAYLIST_LOADED);
		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Making the playlist current here ties that change to every success broadcast for a load
		// or an expand.
		setCurrentPlaylist(playlist);
		
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		// playlist must be non-null; both callers check for that first.
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		return broadcastIntent;
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status name, so callers set the failure status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	  
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty file name fails with ERROR_SAVING before any storage
		// is made.
		if ((playlist == null) ||
			(fileName == null) || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(fileName, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the field used for loading, so onDestroy's SAVING check is what keeps this save
		// from being marked cancelled.
		loader = new Playlist.Storage(playlist);
		
		if (loader == null) {
			return;
		}
		
		try
		{
			loader.save(this, fileName);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastSaved(fileName);
			
			return;
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(fileName, null);
	}
	  
	private void setStatus(PlaylistStatus value)
	{
		// The field is set first, because broadcasts read the field while readStatus reads the
		// preferences; the write is committed before this returns.
		status = value;
		
		saveStatus("STATUS", status);
	}
	  
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(key, value.name());
				
				editor.commit();	// Synchronous
			}
		}
	}
}
