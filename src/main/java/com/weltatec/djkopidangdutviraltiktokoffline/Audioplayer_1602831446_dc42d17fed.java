/*
 * Supplies PlayerScreen with a LastFMWebService client and with its playlist manager's service
 * class, prefix, load intent and current playlist. It runs the details lookup in two steps. lookUp
 * resets state and asks for track info, and onTrackLookupResult then chains an artist lookup or
 * ends the lookup at once. The callback classes fill the detail fields, mark them ready and reopen
 * the details dialog. The static helpers are the steps those callbacks call: finishTrackLookup,
 * refreshTrackInfo and resetTrackLookup.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen: the playlist of Audioplayer_1602831446_dc42d17fed_PlaylistManager; a chosen
 * track's details are its title and artist with Last.fm's info on the artist (track.getInfo, then
 * artist.getInfo). Its LookupCallback, DetailsCallback, DetailsWithoutInfo and LookupFailedToast
 * join the lookup to the screen.
 */
public class Audioplayer_1602831446_dc42d17fed extends PlayerScreen<LastFMWebService> {
    /** The message of lookup errors -1 and -3, kept by the LookupCallback on the lookup thread. */
    volatile String errorMessage;
    /**
     * Written only by DetailsCallback and DetailsWithoutInfo, then turned into dialog text by
     * refreshTrackInfo.
     */
    String detailTitle, detailArtist, detailArtistName, detailArtistSummary, detailArtistImageUrl, detailUrl;
    /**
     * False from the start of a lookup until the fields hold that lookup's values.
     */
    boolean detailsReady;

    @Override
    LastFMWebService newClient() {
        return new LastFMWebService(this);
    }

    @Override
    Class<? extends Service> manager() {
        return Audioplayer_1602831446_dc42d17fed_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1602831446_dc42d17fed_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1602831446_dc42d17fed_PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1602831446_dc42d17fed_PlaylistManager.getPlaylist();
    }

    @Override
    void makeCurrent(Playlist playlist) {
        Audioplayer_1602831446_dc42d17fed_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    void lookUp(AudioItem track) {
        // Clears an earlier lookup's state, so a stale message or stale details are not reported
        // for this track.
        errorMessage = null;
        detailsReady = false;
        client.getTrackInfo(track.artist, track.title, new Audioplayer_1602831446_dc42d17fed_LookupCallback(this, track));
    }

    @Override
    String keptMessage() {
        return errorMessage;
    }

    @Override
    boolean detailsReady() {
        return detailsReady;
    }

    /**
     * The track's info, on the lookup thread: its artist is looked up next (DetailsCallback).
     * Without info, a service that answered (a track it does not know) gives the details without
     * artist info (DetailsWithoutInfo), one that gave no answer the toast (LookupFailedToast).
     */
    static void onTrackLookupResult(Audioplayer_1602831446_dc42d17fed screen, AudioItem track, TrackInfo info) {
        if (info != null) {
            // The next lookup uses the artist name the service returned, not the track's own.
            screen.client.getArtistInfo(info.artist, new Audioplayer_1602831446_dc42d17fed_DetailsCallback(screen, track));
        } else if (screen.client.answered()) {
            screen.onScreen(new Audioplayer_1602831446_dc42d17fed_DetailsWithoutInfo(screen, track));
        } else {
            screen.lookupFailed(new Audioplayer_1602831446_dc42d17fed_LookupFailedToast(screen));
        }
    }

    /** Dialog 2's text from the detail fields. */
    static void refreshTrackInfo(Audioplayer_1602831446_dc42d17fed screen) {
        // Labels and values are listed in the same order; a new field needs both at the same
        // position.
        screen.setDetails(new int[] {R.string.label_title, R.string.label_artist, R.string.label_artist_name,
                        R.string.label_summary, R.string.label_image, R.string.label_url},
                screen.detailTitle, screen.detailArtist, screen.detailArtistName,
                screen.detailArtistSummary, screen.detailArtistImageUrl, screen.detailUrl);
    }

    /** The lookup is over. */
    static void finishTrackLookup(Audioplayer_1602831446_dc42d17fed screen) {
        screen.lookupDone();
    }

    /** Drops the last dialog 2, so that showDialog(2) makes it anew from the details. */
    static void resetTrackLookup(Audioplayer_1602831446_dc42d17fed screen) {
        screen.removeDialog(DIALOG_DETAILS);
    }
}
