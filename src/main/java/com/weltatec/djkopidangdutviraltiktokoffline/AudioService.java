/*
 * Static holder of the most recent playlist loaded or expanded; volatile, so a write on one thread
 * is seen by readers on other threads.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

/**
 * Told by the playlist managers of each playlist they load or expand; keeps the last one.
 */
public final class AudioService
{
	/** The playlist the managers told of last. */
	static volatile Playlist playlist;
	
	private AudioService()
	{
	}
	
	static void onPlaylistLoaded( Playlist thePlaylist )
	{
		playlist = thePlaylist;
	}
	
	static void onPlaylistExpanded( Playlist thePlaylist )
	{
		playlist = thePlaylist;
	}
}
