/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and tracks progress as a PlaylistStatus that is kept in a field and also written to private
 * SharedPreferences, so static helpers can query it from elsewhere. Each request leaves a status
 * and sends a local broadcast: loaded, not loaded, expanded, saved, or a generic error carrying
 * the status name. A loaded or expanded playlist becomes the process-wide current playlist, which
 * expand and save then read, so a load or expand must come first. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the shared volatile fields and stops the service.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602831308_c88853895d_PlaylistManager extends IntentService
{
	public Audioplayer_1602831308_c88853895d_PlaylistManager()
	{
		// The name passed to super names the worker thread that runs onHandleIntent.
		super( "Audioplayer_1602831308_c88853895d_PlaylistManager" );
	}
	
	
	// Returns an intent to request a load of the given playlist file.
	static Intent createLoadIntent( Context theContext, final String theFileName )
	{
		Intent theIntent = new Intent( ACTION_LOAD, null, theContext, Audioplayer_1602831308_c88853895d_PlaylistManager.class );
		
		theIntent.putExtra( INTENT_EXTRA_FILENAME, theFileName );
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
		// never ends STALE; the one-day default in onHandleIntent applies only when this extra is
		// absent.
		theIntent.putExtra( INTENT_EXTRA_MAX_AGE_MILLISECS, 0L );
		
		return theIntent;
	}
	
	
	/**
	 * Returns null when the worker was cancelled or failed, or the file is stale, missing or
	 * unreadable. Apart from a cancel, status records which case it was.
	 */
	private Playlist loadPlaylist( String theFilename, long theMaxAgeInMilliseconds )
	{
		Playlist		aPlaylist = null;
		
		// Kept in the field so that onDestroy and a cancel request in onStartCommand can mark this
		// very load as cancelled while open runs.
		worker = new Playlist.PlaylistFile();
		if ( worker != null )
		{
			try
			{
				boolean		cancelledOrFailed = false;
				
				// Taken before open, so time spent reading the file does not add to the playlist's
				// age.
				long	now = System.currentTimeMillis();
				
				worker.open( this, theFilename );
				
				// A cancelled open returns null without changing status, leaving LOADING for
				// onHandleIntent to replace with CANCELLED_LOADING.
				cancelledOrFailed = worker.isCancelled();
				if ( !cancelledOrFailed )
				{
					cancelledOrFailed = worker.isFailed();
					if ( cancelledOrFailed )
					{
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
				}
				if ( !cancelledOrFailed )
				{
					// Check the age of the loaded playlist.
					long playlistAge = now - worker.timestamp;
					// With a max age of one day (86,400,000 ms) and a timestamp two days old, the
					// age is 172,800,000 and the playlist is STALE; a timestamp in the future
					// gives a negative age and is also STALE.
					if ( theMaxAgeInMilliseconds > 0 && ( playlistAge < 0 || playlistAge > theMaxAgeInMilliseconds ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						// Status becomes FRESH and the AudioService is told here, before
						// onHandleIntent stores the playlist as current and broadcasts it.
						aPlaylist = worker.readPlaylist( this );
					
						setStatus( PlaylistStatus.FRESH );
						
						// Indicate that this playlist has been loaded.
						AudioService.onPlaylistLoaded( aPlaylist );
					}
				}
			}
			catch( FileNotFoundException f )
			{
				// A missing file gets its own status, so receivers of the not-loaded broadcast can
				// tell it apart from a read error.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException i )
			{
				i.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return aPlaylist;
	}
	
	
	// Reads the stored status from the PlaylistManager-specific preferences.
	static PlaylistStatus readStatus( ContextWrapper theContext )
	{
		// Falls back to UNKNOWN when the preferences or the key are absent.
		PlaylistStatus	playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences	thePrefs = theContext.getSharedPreferences( MY_PREFS_NAME, MODE_PRIVATE );
		if ( thePrefs != null )
		{
			String aStatusName = PlaylistStatus.UNKNOWN.name();
			
			if ( thePrefs.contains( PLAYLIST_STATUS ) )
			{
				aStatusName = thePrefs.getString( PLAYLIST_STATUS, aStatusName );
				
				// The stored string comes from storeStatus via name(), so valueOf maps it back to
				// the same constant.
				playlistStatus = PlaylistStatus.valueOf( aStatusName );
			}
		}
		
		return playlistStatus;
	}
	
	
	// Returns the prefix used to build unique key names.
	public static String getKeyPrefix()
	{
		return MY_PREFS_NAME + ".";
	}
	
	
	static void setCurrentPlaylist( Playlist thePlaylist )
	{
		// Static, so the playlist outlives this service instance and is shared with later load,
		// expand and save requests in the same process.
		currentPlaylist = thePlaylist;
	}
	
	
	private void savePlaylist( Playlist thePlaylist, String theFilename )
	{
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error
		// broadcast instead of a write.
		if ( thePlaylist != null && theFilename != null && !"".equals( theFilename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			
			// The worker becomes a save worker wrapping this playlist; onDestroy leaves it running
			// while status is SAVING.
			worker = new Playlist.PlaylistFile( thePlaylist );
			if ( worker != null )
			{
				try
				{
					worker.save( this, theFilename );
					
					// SAVED is stored before the broadcast, so a receiver calling isSaving already
					// sees false.
					setStatus( PlaylistStatus.SAVED );
					
					// Notify that playlist has been saved.
					broadcastPlaylistSaved( theFilename );
				}
				catch( IOException i )
				{
					i.printStackTrace();
					// Set before broadcastError because that method copies the current status into
					// the broadcast.
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( theFilename, null );
				}
			}
		}
		else
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( theFilename, null );
		}
	}
	
	
	/**
	 * Updates the in-memory field read by onDestroy and the broadcasts, and persists the same
	 * value for the static readStatus queries.
	 */
	private void setStatus( PlaylistStatus theNewStatus )
	{
		status = theNewStatus;
		storeStatus( PLAYLIST_STATUS, theNewStatus );
	}
	
	
	private void broadcastError( String theFilename, String thePlaylistId )
	{
		Intent theIntent = new Intent();
		
		theIntent.setAction( BROADCAST_PLAYLIST_ERROR );
		theIntent.addCategory( Intent.CATEGORY_DEFAULT );
		
		// Carries whatever status the caller set just before, which is how receivers learn which
		// failure or cancel happened.
		theIntent.putExtra( INTENT_EXTRA_STATUS, status.name() );
		
		// Filename and playlist id are optional; expand errors pass only an id, load and save
		// errors only a filename.
		if ( theFilename != null )
		{
			theIntent.putExtra( INTENT_EXTRA_FILENAME, theFilename );
		}
		
		if ( thePlaylistId != null )
		{
			theIntent.putExtra( INTENT_EXTRA_PLAYLIST_ID, thePlaylistId );
		}
		
		// LocalBroadcastManager delivers only to receivers registered within this app's process.
		broadcastManager.sendBroadcast( theIntent );
	}
	
	
	private void broadcastPlaylistSaved( String theFilename )
	{
		Intent theIntent = new Intent();
		
		theIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		theIntent.addCategory( Intent.CATEGORY_DEFAULT );
		
		theIntent.putExtra( INTENT_EXTRA_FILENAME, theFilename );
		
		broadcastManager.sendBroadcast( theIntent );
	}
	
	
	private void storeStatus( String theKeySuffix, PlaylistStatus theValue )
	{
		SharedPreferences	thePrefs = getSharedPreferences( MY_PREFS_NAME, MODE_PRIVATE );
		if ( thePrefs != null )
		{
			SharedPreferences.Editor	theEditor = thePrefs.edit();
			
			if ( theEditor != null )
			{
				theEditor.putString( theKeySuffix, theValue.name() );
				// commit writes synchronously, blocking the worker thread until the value is
				// stored, so the status is persisted before the broadcast that follows.
				theEditor.commit();
			}
		}
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	static boolean isExpanding( ContextWrapper theContext )
	{
		PlaylistStatus	aStatus = readStatus( theContext );
		return ( aStatus == PlaylistStatus.EXPANDING );
	}
	
	
	static boolean isLoading( ContextWrapper theContext )
	{
		PlaylistStatus	aStatus = readStatus( theContext );
		// EXPANDING counts here and also in isSaving, since an expand can end in savePlaylist.
		return ( aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING );
	}
	
	
	static boolean isSaving( ContextWrapper theContext )
	{
		PlaylistStatus	aStatus = readStatus( theContext );
		return ( aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING );
	}
	
	
	@Override
	public void onCreate()
	{		
		super.onCreate();
		
		// Created here because onCreate runs before any intent reaches onStartCommand or
		// onHandleIntent, and every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the worker is left alone so the save can finish; otherwise a
		// worker still loading or saving is marked cancelled.
		if ( status != PlaylistStatus.SAVING )
		{
			// The worker is used for loading and saving playlists only.
			if ( worker != null )
			{
				if ( worker.isLoading() || worker.isSaving() )
				{
					worker.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		
		if ( expandTask != null )
		{
			// Only a running or pending expansion is cancelled; a finished one is left as is.
			if ( expandTask.isRunning() || expandTask.isPending() )
			{
				expandTask.cancel();
			}
		}
	
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent( Intent theIntent )
	{
		if ( theIntent != null )
		{
			// Runs on the worker thread; queued requests are handled one at a time in arrival
			// order.
			final String action = theIntent.getAction();
			
			if ( ACTION_LOAD.equals( action ) )
			{
				// Stored before the filename is checked, so isLoading reports true for the whole
				// time this request is handled.
				setStatus( PlaylistStatus.LOADING );
				
				final String theFilename = theIntent.getStringExtra( INTENT_EXTRA_FILENAME );
				long theMaxFileAgeInMilliseconds = theIntent.getLongExtra( INTENT_EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_ONE_DAY );
						
				if ( theFilename != null && !"".equals( theFilename ) )
				{
					Playlist aPlaylist = loadPlaylist( theFilename, theMaxFileAgeInMilliseconds );
					
					// Any of three cancel signals wins over a result, even when a playlist was
					// read: the flag set by onStartCommand, the load worker's state, or an
					// expander that was cancelled earlier.
					if ( cancelled || ( worker != null && worker.isCancelled() ) || ( expandTask != null && expandTask.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( theFilename, null );
					}
					else if ( aPlaylist != null )
					{
						if ( aPlaylist != null )
						{
							Intent anIntent = new Intent();
							
							anIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							anIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// Made current before the broadcast, so a receiver calling
							// getCurrentPlaylist gets this playlist.
							setCurrentPlaylist( aPlaylist );
							
							anIntent.putExtra( INTENT_EXTRA_FILENAME, theFilename );
							anIntent.putExtra( INTENT_EXTRA_PLAYLIST_ID, aPlaylist.id );
							
							broadcastManager.sendBroadcast( anIntent );
						}
					}
					else // Error!
					{
						Intent theBroadcastIntent = new Intent();
						
						theBroadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						theBroadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						theBroadcastIntent.putExtra( INTENT_EXTRA_STATUS, status.name() );
						theBroadcastIntent.putExtra( INTENT_EXTRA_FILENAME, theFilename );
						
						broadcastManager.sendBroadcast( theBroadcastIntent );
					}
				}
				else
				{
					// A null or empty filename fails here without opening anything, and
					// broadcastError leaves out a null filename.
					setStatus( PlaylistStatus.ERROR_LOADING );
					
					// Notify of error loading playlist file.
					broadcastError( theFilename, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				
				// Expansion works on the playlist from the last successful load or expand; with
				// none, it fails with ERROR_EXPANDING and an error broadcast with no id.
				Playlist theCurrentPlaylist = getCurrentPlaylist();
				if ( theCurrentPlaylist != null )
				{
					Playlist aPlaylist = null;
					
					// Captured before expanding, so error broadcasts name the original playlist
					// even after the expander has run.
					String playlistId = theCurrentPlaylist.id;
					
					// Each id defaults to 0 when its extra is missing; all four must name
					// string-array resources for getStringArray to return arrays.
					final int filesResourceId = theIntent.getIntExtra( INTENT_EXTRA_FILES_RES_ID, 0 );
					final int titlesResourceId = theIntent.getIntExtra( INTENT_EXTRA_TITLES_RES_ID, 0 );
					final int artistsResourceId = theIntent.getIntExtra( INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResourceId = theIntent.getIntExtra( INTENT_EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String theFilename = theIntent.getStringExtra( INTENT_EXTRA_FILENAME );
					// Needs the flag and a filename that is not empty, but a null filename passes
					// this test: flag true with no filename gives true, and savePlaylist then ends
					// in ERROR_SAVING.
					boolean		saveAfterExpanding = !"".equals( theFilename ) && theIntent.getBooleanExtra( INTENT_EXTRA_SAVE_AFTER_EXPANDING, false );
					
					// A cancel that arrived before this point skips the expansion entirely.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, theCurrentPlaylist.id );
						return;
					}
					else if ( theCurrentPlaylist != null )
					{
						Resources theResources = getResources();
						if ( theResources != null )
						{
							expandTask = new Playlist.PlaylistExpander( theCurrentPlaylist.id, theCurrentPlaylist.title );
							if ( expandTask != null )
							{
								// Get the string arrays from the resources.
								String[] theFiles = theResources.getStringArray( filesResourceId);
								String[] theTitles = theResources.getStringArray( titlesResourceId );
								String[] theDescriptions = theResources.getStringArray( artistsResourceId );
								String[] theTrackTypes = theResources.getStringArray( trackTypesResourceId );
								
								// Pass info from the current playlist to the PlaylistExpander instance.
								expandTask.creator = theCurrentPlaylist.creator;
								expandTask.annotation = theCurrentPlaylist.annotation;
								expandTask.info = theCurrentPlaylist.info;
								expandTask.image = theCurrentPlaylist.image;
								
								// Pass the arrays to the expander.
								aPlaylist = expandTask.expand( theFiles, theTitles, theDescriptions, theTrackTypes ).build();
							}
						}
					}
					
					// Checked before the result, so a cancel during expand wins even if build
					// returned a playlist.
					if ( expandTask != null && expandTask.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( aPlaylist != null )
					{
						// The AudioService hears of the expanded playlist before it becomes
						// current and is broadcast; the optional save comes last.
						setStatus( PlaylistStatus.EXPANDED );
						
						// Let the AudioService know that this has been expanded.
						AudioService.onPlaylistExpanded( aPlaylist );

						if ( aPlaylist != null )
						{
							Intent anIntent = new Intent();
							
							anIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							anIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							setCurrentPlaylist( aPlaylist );
							
							anIntent.putExtra( INTENT_EXTRA_PLAYLIST_ID, aPlaylist.id );
							
							broadcastManager.sendBroadcast( anIntent );
						}
						
						// Now check to see if the playlist should be saved
						// after expanding.
						if ( saveAfterExpanding )
						{
							// Sends its own saved or error broadcast after the expanded one, and
							// leaves status SAVED or ERROR_SAVING instead of EXPANDED.
							savePlaylist( aPlaylist, theFilename );
						}
					}
					else // Error!
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist stores SAVING again; it saves the current playlist, so a load or
				// expand must have set one.
				setStatus( PlaylistStatus.SAVING );
				
				String theFilename = theIntent.getStringExtra( INTENT_EXTRA_FILENAME );
				
				savePlaylist( getCurrentPlaylist(), theFilename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	
	@Override
	public int onStartCommand( Intent theIntent, int theFlags, int theStartId )
	{
		if ( theIntent != null )
		{
			final String action = theIntent.getAction();
			if ( ACTION_CANCEL.equals( action ) )
			{
				// Runs on the main thread while onHandleIntent may still be busy, which is why
				// cancel is caught here instead of waiting in the queue; the volatile flag makes
				// it visible to the worker thread.
				cancelled = true;
				
				// The worker is only used for loading and saving.
				if ( worker != null )
				{
					worker.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				
				if ( expandTask != null )
				{
					expandTask.cancel();
				}
				
				// stopSelf with no start id stops the service even with intents still queued, and
				// onDestroy then cancels whatever is still running.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, reaching the empty CANCEL branch in
		// onHandleIntent if the service is still running.
		return super.onStartCommand( theIntent, theFlags, theStartId );
	}
	
	
	private static final String ACTION_LOAD = "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831308_c88853895d.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831308_c88853895d.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831308_c88853895d.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831308_c88853895d.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831308_c88853895d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831308_c88853895d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831308_c88853895d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831308_c88853895d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831308_c88853895d.PlaylistManager.broadcast.ERROR";
	
	private static final String INTENT_EXTRA_FILENAME = "com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.FILENAME";
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_STATUS = "com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.STATUS";
	private static final String INTENT_EXTRA_PLAYLIST_ID = "com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String INTENT_EXTRA_FILES_RES_ID = "com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = "com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Serves as the preferences file name and, with a dot added, as the prefix from getKeyPrefix;
	 * the status itself sits under the plain key STATUS.
	 */
	private static final String MY_PREFS_NAME = "com.weltatec.djkopidangdutviraltiktokoffline.Audioplayer_1602831308_c88853895d.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";
	
	/**
	 * 24 × 60 × 60 × 1000 ms, the max age used when a load intent carries no max-age extra.
	 */
	private static final long MILLISECS_IN_ONE_DAY = 86400000L;
	
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel request and never cleared, so later requests handled by this instance end as
	 * cancelled.
	 */
	private volatile boolean	cancelled;
	
	/**
	 * Holds the most recent load or save worker, so cancel and onDestroy can reach it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistFile worker;
	/**
	 * Holds the most recent expander; it stays after an expansion, so its cancelled state is still
	 * seen by later load checks.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	
	/**
	 * Not tied to an instance: it survives the service stopping and is read by the next expand or
	 * save in the same process.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
}
