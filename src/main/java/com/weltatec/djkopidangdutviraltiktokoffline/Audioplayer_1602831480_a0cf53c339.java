/*
 * Supplies PlayerScreen with a TrackLookup client and with its own playlist manager's service
 * class, prefix, load intent and current playlist. It runs the details lookup in two steps. lookUp
 * resets state and searches by artist and title, and onTrackLookupResult then asks for the best
 * match's track info or ends the lookup at once. The callback classes fill the info fields, mark
 * them ready and reopen the details dialog, calling the static helpers in turn.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen: the playlist of Audioplayer_1602831480_a0cf53c339_PlaylistManager; a chosen
 * track's details are its title and location with the title, artist and album Last.fm gives for it
 * (track.search, then track.getInfo of the best match). Its LookupCallback, DetailsCallback,
 * DetailsWithoutInfo and LookupFailedToast join the lookup to the screen.
 */
public class Audioplayer_1602831480_a0cf53c339 extends PlayerScreen<TrackLookup> {
    /** The message of lookup messages -1 and -3, kept by the LookupCallback on the lookup thread. */
    volatile String lookupMessage;
    /**
     * Filled by DetailsCallback or DetailsWithoutInfo. Name and location come from the playlist
     * item, title, artist and album from the lookup, and extra is always empty.
     */
    String infoName, infoLocation, infoTitle, infoArtist, infoAlbum, infoExtra;
    boolean infoReady;

    @Override
    TrackLookup newClient() {
        return new TrackLookup(this);
    }

    @Override
    Class<? extends Service> manager() {
        return Audioplayer_1602831480_a0cf53c339_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1602831480_a0cf53c339_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1602831480_a0cf53c339_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1602831480_a0cf53c339_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void makeCurrent(Playlist playlist) {
        Audioplayer_1602831480_a0cf53c339_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void lookUp(AudioItem item) {
        // Clears an earlier lookup's message and readiness before the new search starts.
        lookupMessage = null;
        infoReady = false;
        client.search(item.artist, item.title, new Audioplayer_1602831480_a0cf53c339_LookupCallback(this, item));
    }

    @Override
    String keptMessage() {
        return lookupMessage;
    }

    @Override
    boolean detailsReady() {
        return infoReady;
    }

    /**
     * The search's result, on the lookup thread: the best match is looked up next
     * (DetailsCallback). With no match (a track the service does not know) come the details without
     * lookup fields (DetailsWithoutInfo); with no answer, the toast (LookupFailedToast).
     */
    static void onTrackLookupResult(Audioplayer_1602831480_a0cf53c339 screen, AudioItem item, TrackLookupResult result) {
        // For example, if a search for a misspelled title returns the correctly spelled track as
        // its best match, the next lookup uses that match's artist and title, not the item's.
        TrackInfo match = result == null ? null : result.best();
        if (match != null) {
            screen.client.getTrackInfo(match.artist, match.title, new Audioplayer_1602831480_a0cf53c339_DetailsCallback(screen, item));
        } else if (result != null) {
            screen.onScreen(new Audioplayer_1602831480_a0cf53c339_DetailsWithoutInfo(screen, item));
        } else {
            screen.lookupFailed(new Audioplayer_1602831480_a0cf53c339_LookupFailedToast(screen));
        }
    }

    /** The lookup is over. */
    static void finishTrackLookup(Audioplayer_1602831480_a0cf53c339 screen) {
        screen.lookupDone();
    }

    /** Dialog 2's text from the info fields. */
    static void refreshTrackInfo(Audioplayer_1602831480_a0cf53c339 screen) {
        // Labels and values are listed in the same order, so label_track pairs with infoName and
        // label_extra with infoExtra.
        screen.setDetails(new int[] {R.string.label_track, R.string.label_location, R.string.label_title,
                        R.string.label_artist, R.string.label_album, R.string.label_extra},
                screen.infoName, screen.infoLocation, screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoExtra);
    }

    /** Drops the last dialog 2, so that showDialog(2) makes it anew from the info. */
    static void resetTrackLookup(Audioplayer_1602831480_a0cf53c339 screen) {
        screen.removeDialog(DIALOG_DETAILS);
    }
}
