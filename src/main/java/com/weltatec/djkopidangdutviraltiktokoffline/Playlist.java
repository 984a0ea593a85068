/*
 * Holds a playlist's details and tracks, with two helpers that produce one. PlaylistFile loads in
 * two steps, open() then readPlaylist(), and writes with save(), moving its state through LOADING,
 * LOADED, SAVING, SAVED or FAILED. PlaylistExpander adds tracks from parallel arrays, after which
 * build() copies its details onto the result. Both helpers check their state between items so
 * another thread can stop them, and once set, CANCELLED is never replaced.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist
{
	public String id;
	public String title;
	public String creator;
	public String annotation;
	public String info;
	public String image;
	public final List<AudioItem> tracks = new ArrayList<>();
	
	public Playlist( String theId, String theTitle )
	{
		id = theId;
		title = theTitle;
	}
	
	
	/**
	 * Reads and writes a playlist as the app's private file of a given name: one JSON object with
	 * the time it was saved, the playlist's details and its tracks. A cancel may arrive from
	 * another thread at any time, by setting state to CANCELLED.
	 */
	public static class PlaylistFile
	{
		public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }
		
		/**
		 * Volatile so that a cancel written from another thread is seen by the read loop and the
		 * track loop.
		 */
		public volatile LoadState state = LoadState.IDLE;
		/** When the file was saved, in milliseconds since the epoch; read by open(). */
		public long timestamp;
		
		private Playlist playlist;
		/**
		 * The JSON that open() read. readPlaylist() works from it, so open() must have succeeded
		 * first.
		 */
		private JSONObject contents;
		
		public PlaylistFile()
		{
		}
		
		public PlaylistFile( Playlist thePlaylist )
		{
			playlist = thePlaylist;
		}
		
		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}
		
		public boolean isFailed()
		{
			return state == LoadState.FAILED;
		}
		
		public boolean isLoading()
		{
			return state == LoadState.LOADING;
		}
		
		public boolean isSaving()
		{
			return state == LoadState.SAVING;
		}
		
		/** Moves to the given state unless a cancel came first. */
		private synchronized void moveTo( LoadState theState )
		{
			// Synchronized, so the check and the write are never split by another call of moveTo.
			if ( state != LoadState.CANCELLED )
			{
				state = theState;
			}
		}
		
		/**
		 * Opens the app's file of this name and reads when it was saved.
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void open( Context theContext, String theName ) throws IOException
		{
			moveTo( LoadState.LOADING );
			try ( InputStream in = theContext.openFileInput( theName ) )
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Stops early on a cancel; a read returning 0 or -1 also ends it.
				for ( int n; ( n = in.read( buffer ) ) > 0 && !isCancelled(); )
				{
					bytes.write( buffer, 0, n );
				}
				// A cancelled read leaves contents and timestamp unset and returns without
				// throwing, with the state still CANCELLED.
				if ( !isCancelled() )
				{
					contents = new JSONObject( bytes.toString( "UTF-8" ) );
					// getLong throws for a missing timestamp, so such a file is rejected like any
					// other malformed one.
					timestamp = contents.getLong( "timestamp" );
				}
			}
			catch( JSONException e )
			{
				moveTo( LoadState.FAILED );
				// JSON errors are rethrown as IOException, so callers handle only one exception
				// type.
				throw new IOException( theName + " is no playlist file", e );
			}
			catch( IOException e )
			{
				moveTo( LoadState.FAILED );
				throw e;
			}
		}
		
		/**
		 * @return the playlist of the file that open() read; the tracks read so far if cancelled
		 */
		public Playlist readPlaylist( Context theContext ) throws IOException
		{
			try
			{
				// optString with a null fallback keeps absent fields null rather than empty.
				playlist = new Playlist( contents.optString( "id", null ), contents.optString( "title", null ) );
				playlist.creator = contents.optString( "creator", null );
				playlist.annotation = contents.optString( "annotation", null );
				playlist.info = contents.optString( "info", null );
				playlist.image = contents.optString( "image", null );
				// The tracks array is required: without it, the load fails with state FAILED.
				JSONArray theTracks = contents.getJSONArray( "tracks" );
				// A cancel stops this loop, but the method still returns the tracks read so far,
				// and moveTo leaves the state CANCELLED.
				for ( int i = 0; i < theTracks.length() && !isCancelled(); i++ )
				{
					JSONObject t = theTracks.getJSONObject( i );
					playlist.tracks.add( new AudioItem( t.optString( "title", null ), t.optString( "artist", null ),
						t.optString( "location", null ), t.optString( "type", null ) ) );
				}
				moveTo( LoadState.LOADED );
				return playlist;
			}
			catch( JSONException e )
			{
				moveTo( LoadState.FAILED );
				throw new IOException( "playlist file has no tracks", e );
			}
		}
		
		/**
		 * Writes the playlist to the app's file of this name, stamped with the time of saving.
		 */
		public void save( Context theContext, String theName ) throws IOException
		{
			// Needs a playlist, given to the constructor or read earlier by readPlaylist().
			moveTo( LoadState.SAVING );
			try
			{
				JSONObject out = new JSONObject();
				out.put( "timestamp", System.currentTimeMillis() );
				out.put( "id", playlist.id );
				out.put( "title", playlist.title );
				// put with a null value leaves the key out, and readPlaylist's optString(…, null)
				// reads it back as null, so null fields survive a save and a load.
				out.put( "creator", playlist.creator );
				out.put( "annotation", playlist.annotation );
				out.put( "info", playlist.info );
				out.put( "image", playlist.image );
				JSONArray theTracks = new JSONArray();
				for ( AudioItem item : playlist.tracks )
				{
					theTracks.put( new JSONObject().put( "title", item.title ).put( "artist", item.artist )
						.put( "location", item.location ).put( "type", item.type ) );
				}
				out.put( "tracks", theTracks );
				// MODE_PRIVATE replaces any existing file of that name.
				try ( FileOutputStream file = theContext.openFileOutput( theName, Context.MODE_PRIVATE ) )
				{
					file.write( out.toString().getBytes( StandardCharsets.UTF_8 ) );
				}
				// The file is written whatever the state is; moveTo only decides which state
				// follows.
				moveTo( LoadState.SAVED );
			}
			catch( JSONException | IOException e )
			{
				moveTo( LoadState.FAILED );
				// JSONException is wrapped, so the caller only ever sees IOException.
				throw e instanceof IOException ? (IOException) e : new IOException( e );
			}
		}
	}
	
	
	/**
	 * Builds a new playlist with the id, title and details of another and the tracks given to
	 * expand(). A cancel, from any thread, stops a running expand.
	 */
	public static class PlaylistExpander
	{
		private enum State { PENDING, RUNNING, DONE, CANCELLED }
		
		public String creator;
		public String annotation;
		public String info;
		public String image;
		
		private final Playlist playlist;
		/**
		 * Volatile so cancel() from another thread is seen inside expand's loop. cancel() and
		 * moveTo are both synchronized, so a cancel is never overwritten by RUNNING or DONE.
		 */
		private volatile State state = State.PENDING;
		
		public PlaylistExpander( String theId, String theTitle )
		{
			playlist = new Playlist( theId, theTitle );
		}
		
		public boolean isPending()
		{
			return state == State.PENDING;
		}
		
		public boolean isRunning()
		{
			return state == State.RUNNING;
		}
		
		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
		
		public synchronized void cancel()
		{
			state = State.CANCELLED;
		}
		
		private synchronized void moveTo( State theState )
		{
			if ( state != State.CANCELLED )
			{
				state = theState;
			}
		}
		
		/**
		 * Adds a track for each entry of the arrays, which are parallel: entry i of each gives
		 * the file, title, artist and type of track i.
		 */
		public PlaylistExpander expand( String[] theFiles, String[] theTitles, String[] theDescriptions, String[] theTrackTypes )
		{
			moveTo( State.RUNNING );
			// Every array must be at least as long as theFiles. A cancel stops adding but keeps
			// the tracks added so far.
			for ( int i = 0; i < theFiles.length && !isCancelled(); i++ )
			{
				// Each description becomes the artist of its track.
				playlist.tracks.add( new AudioItem( theTitles[i], theDescriptions[i], theFiles[i], theTrackTypes[i] ) );
			}
			// After a cancel the state stays CANCELLED, so isCancelled() tells a partial list from
			// a full one.
			moveTo( State.DONE );
			return this;
		}
		
		public Playlist build()
		{
			// Details are copied at build time, so fields set on the expander after expand() still
			// count. Every build() returns the same Playlist object.
			playlist.creator = creator;
			playlist.annotation = annotation;
			playlist.info = info;
			playlist.image = image;
			return playlist;
		}
	}
}
