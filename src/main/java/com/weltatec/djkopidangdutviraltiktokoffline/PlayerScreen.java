/*
 * onCreate creates the client, builds the list, registers for the manager's playlist broadcasts
 * and asks the manager to load the screen's file; onDestroy unregisters the receiver and closes
 * the client. Broadcasts either refill the list from currentPlaylist() or, when no file was found,
 * make a base playlist current and ask the manager to expand and save it. A row click goes through
 * choose(), which admits only one lookup at a time until lookupDone() runs. Closing the client
 * also silences steps that were queued through onScreen.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the two player screens share: a status line over the playlist's tracks in a RecyclerView
 * laid out by ColumnGridLayoutManager; the playlist, loaded by the screen's PlaylistManager from its
 * file or, when there is none, the base playlist expanded from the app's arrays and saved; and the
 * track-info lookup of a chosen track, with dialog 3 while it runs and dialog 2 for its details.
 * A screen names its manager and its Last.fm client, starts the lookup, and fills dialog 2.
 */
abstract class PlayerScreen<C extends LastFMWebService> extends Activity {
    /**
     * Ids passed to showDialog and answered by onCreateDialog.
     */
    static final int DIALOG_DETAILS = 2, DIALOG_LOOKUP = 3;
    static final String BASE_PLAYLIST_ID = "base";
    private static final String EXTRA = "com.weltatec.djkopidangdutviraltiktokoffline.PlaylistManager.extra.";

    /** The screen's Last.fm client, from onCreate to onDestroy. */
    C client;
    private TextView status;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final BroadcastReceiver receiver = new PlaylistReceiver();
    /** The track being looked up; null when no lookup runs. */
    private AudioItem lookingUp;
    /**
     * Built by setDetails and shown by dialog 2; it stays empty until a lookup fills it.
     */
    private String details = "";

    abstract C newClient();

    abstract Class<? extends Service> manager();

    /** The prefix of the manager's actions and broadcasts. */
    abstract String managerPrefix();

    abstract Intent loadIntent(String fileName);

    abstract Playlist currentPlaylist();

    abstract void makeCurrent(Playlist playlist);

    /** Starts the track-info lookup of the track with the screen's LookupCallback. */
    abstract void lookUp(AudioItem track);

    /** The message the lookup's callback kept, or null. */
    abstract String keptMessage();

    abstract boolean detailsReady();

    String playlistFile() {
        // Named after the concrete subclass, so each screen keeps its own file: a screen class
        // named Foo reads and writes Foo.playlist.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Created before any broadcast or click can need it; onDestroy closes it.
        client = newClient();
        setContentView(R.layout.player_screen);
        status = findViewById(R.id.status);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        ((ViewGroup) findViewById(R.id.player)).addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        IntentFilter filter = new IntentFilter();
        // Each action is the manager's prefix plus "broadcast." and the name. PLAYLIST_LOADED and
        // PLAYLIST_EXPANDED both go to the refresh branch of onPlaylistBroadcast.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(managerPrefix() + "broadcast." + broadcast);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so its answer cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        status.setText(R.string.loading_playlist);
        // The outcome comes back as one of the broadcasts registered above.
        startService(loadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no broadcast reaches the screen after its client has been closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        client.close();
        super.onDestroy();
    }

    private void onPlaylistBroadcast(Intent broadcast) {
        String action = broadcast.getAction();
        // With no saved file, the screen starts from an empty base playlist titled after the app.
        // The manager then fills it from the parallel resource arrays and saves it under this
        // screen's file name, so the next start loads that file instead.
        if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
            makeCurrent(new Playlist(BASE_PLAYLIST_ID, getString(R.string.app_name)));
            startService(new Intent(managerPrefix() + "action.EXPAND", null, this, manager())
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_artists)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(EXTRA + "FILENAME", playlistFile())
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        } else if (action.endsWith(".ERROR")) {
            // The manager's STATUS extra is shown in the status line.
            status.setText(getString(R.string.playlist_error, broadcast.getStringExtra(EXTRA + "STATUS")));
        } else {
            // Reads the tracks through currentPlaylist() rather than from the broadcast. A null
            // playlist gives an empty list.
            Playlist playlist = currentPlaylist();
            tracks.clear();
            if (playlist != null) tracks.addAll(playlist.tracks);
            adapter.notifyDataSetChanged();
            // A playlist titled "Hits" with 12 tracks is shown with that title and the count 12;
            // with no playlist, the title is empty and the count is 0.
            status.setText(getString(R.string.playlist_tracks, playlist == null ? "" : playlist.title, tracks.size()));
        }
    }

    /** A track chosen: dialog 3 while its info is looked up, one lookup at a time. */
    void choose(AudioItem track) {
        // A second click while a lookup runs is ignored; only lookupDone() clears lookingUp.
        if (lookingUp != null) return;
        lookingUp = track;
        showDialog(DIALOG_LOOKUP);
        lookUp(track);
    }

    /** The lookup is over: a track may be chosen again. */
    void lookupDone() {
        lookingUp = null;
    }

    boolean lookupRunning() {
        return lookingUp != null;
    }

    /** Dialog 2's text: "label: value" for each value given, then the kept message. */
    void setDetails(int[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        // labels and values are parallel, and values needs at least labels.length entries. Null or
        // empty values are skipped, so labels {Title, Album} with ("Song", "") give just the title
        // line.
        for (int i = 0; i < labels.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) text.append(getString(labels[i])).append(": ").append(values[i]).append('\n');
        }
        String kept = keptMessage();
        // Without a kept message, the trailing newline is trimmed. With one, the message follows
        // the last line directly.
        details = kept == null ? text.toString().trim() : text.append(kept).toString();
    }

    /** Runs the step on the main thread, unless the screen has closed its client (onDestroy) by then. */
    void onScreen(Runnable step) {
        runOnUiThread(() -> {
            // Checked when the step runs on the main thread, so a step posted before onDestroy is
            // dropped if it runs after it.
            if (!client.isClosed()) step.run();
        });
    }

    /** The lookup got no answer: the screen's LookupFailedToast, then the kept message. Called on the lookup thread. */
    void lookupFailed(Runnable toast) {
        // Two posts in order: the toast runs before the lookup is released and before the kept
        // message is shown.
        onScreen(toast);
        onScreen(() -> {
            // Clearing lookingUp lets the user choose a track again.
            lookupDone();
            String kept = keptMessage();
            if (kept != null) Toast.makeText(this, kept, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOOKUP) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.looking_up));
            // The back key cannot dismiss it, so it stays up until the lookup's end closes it.
            progress.setCancelable(false);
            return progress;
        }
        // Dialog 2 is built only once the subclass reports its details are ready. Otherwise
        // Activity's default answer is null and no dialog appears.
        if (id == DIALOG_DETAILS && detailsReady()) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(details)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
            onPlaylistBroadcast(broadcast);
        }
    }

    private static final class Row extends RecyclerView.ViewHolder {
        Row(View view) {
            super(view);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<Row> {
        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int type) {
            TextView row = new TextView(parent.getContext());
            // 12 dp converted to pixels, for example 36 px at density 3.
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new Row(row);
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            AudioItem track = tracks.get(position);
            ((TextView) row.itemView).setText(getString(R.string.track_row, position + 1, track.title, track.artist));
            // The listener is set on every bind, so a recycled row chooses the track it now shows.
            row.itemView.setOnClickListener(view -> choose(track));
        }
    }
}
