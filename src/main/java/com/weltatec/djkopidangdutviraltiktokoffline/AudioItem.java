/*
 * Plain mutable record of a playlist track. The lookups read its title and artist, and one details
 * screen also shows its location.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

/**
 * One track of a playlist.
 */
public class AudioItem
{
	public String title;
	public String artist;
	/** File or address of the track's audio. */
	public String location;
	/** The track's type, as given by the playlist data. */
	public String type;
	
	public AudioItem( String theTitle, String theArtist, String theLocation, String theType )
	{
		title = theTitle;
		artist = theArtist;
		location = theLocation;
		type = theType;
	}
}
