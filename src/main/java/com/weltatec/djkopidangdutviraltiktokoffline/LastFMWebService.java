/*
 * Builds each request URL from the configured root, the method, the parameters and the key. It
 * then reads the body whatever the status was and turns it into either the JSON item asked for or
 * a Failure carrying one of three codes. Public lookups are handed to the single-thread executor.
 * getTrackInfo reports on that thread through its callback, while later() posts results to the
 * main thread and drops them once close() has run. The volatile answered flag is cleared at the
 * start of each call and set once Last.fm itself has replied.
 */
package com.weltatec.djkopidangdutviraltiktokoffline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The app's client of the Last.fm web API: track.getInfo, artist.getInfo and track.search over
 * HTTP, answers in JSON. Requests run one at a time on the client's own lookup thread; listeners
 * that touch the screen are told on the main thread. The API root is the setting API_ROOT in the
 * shared preferences SETTINGS, by default R.string.lastfm_api_root (the real service); the API key
 * is R.string.lastfm_api_key.
 */
public class LastFMWebService {
    /** No answer: the service can't be reached, or failed without a Last.fm answer. Its message is for the user. */
    public static final int UNREACHABLE = -1;
    /** An answer that isn't the JSON expected. Its message is a technical detail, not for the user. */
    public static final int UNREADABLE = -2;
    /** The service answered without the item: its error answer ("Track not found") or no match. Its message is for the user. */
    public static final int NOT_GIVEN = -3;
    /**
     * SETTINGS names the shared preferences file and API_ROOT the key inside it. call() reads them
     * on every request, so a changed root takes effect from the next lookup.
     */
    public static final String SETTINGS = "settings", API_ROOT = "lastfm_api_root";

    /** Told on the lookup thread of the outcome of getTrackInfo: onError first if it failed, then always onTrackInfo. */
    public interface LastFMWebServiceCallback {
        /** @param info the track, or null when there is none */
        void onTrackInfo(TrackInfo info);

        /** @param code UNREACHABLE, UNREADABLE or NOT_GIVEN */
        void onError(String message, int code);
    }

    /** A failed request: its code and message, as onError gets them. */
    static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A request, run on the lookup thread. */
    interface Request<T> {
        T run() throws Failure;
    }

    /** A listener told on the main thread. */
    interface Listener<T> {
        void on(T result);
    }

    final Context context;
    /**
     * One thread runs requests strictly in the order they were submitted. This is what keeps the
     * shared answered flag tied to the request whose callback is running.
     */
    private final ExecutorService lookups = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so posted listeners run on the UI thread whichever thread posts
     * them.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Volatile because call() writes it on the lookup thread while answered() may be read from
     * another thread.
     */
    private volatile boolean answered;

    public LastFMWebService(Context context) {
        // Only the application context is kept, so queued lookups never hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /** Looks up a track (track.getInfo); tells the callback on the lookup thread. */
    public void getTrackInfo(String artist, String title, LastFMWebServiceCallback callback) {
        execute(() -> {
            TrackInfo info = null;
            try {
                info = trackInfo(artist, title);
            } catch (Failure failure) {
                // onError runs before onTrackInfo(null), so a callback can keep the message and
                // act on it when the null arrives.
                callback.onError(failure.getMessage(), failure.code);
            }
            callback.onTrackInfo(info);
        });
    }

    /** Looks up an artist (artist.getInfo); tells the listener on the main thread, with null when that failed. */
    public void getArtistInfo(String name, ArtistInfoListener listener) {
        // A failure becomes a null ArtistInfo; the failure's code and message are not passed on to
        // the listener.
        later(() -> artistInfo(name), listener::onArtistInfo);
    }

    /**
     * Whether the service answered the last request, with the item or without it (NOT_GIVEN). Read
     * on the lookup thread in a callback, it tells an item the service does not know from a
     * service that gave no answer.
     */
    public boolean answered() {
        return answered;
    }

    /** Stops the lookups: those still queued, and what they would tell, are dropped. Called on the main thread. */
    public void close() {
        // shutdownNow interrupts the running lookup if there is one and discards queued ones. Any
        // request made afterwards is rejected and dropped by execute().
        lookups.shutdownNow();
    }

    public boolean isClosed() {
        return lookups.isShutdown();
    }

    void execute(Runnable lookup) {
        try {
            // Once close() has run, the executor rejects new work. Swallowing the exception means
            // that lookup and its callback simply never run.
            lookups.execute(lookup);
        } catch (RejectedExecutionException closed) {
            // closed: no one waits for the outcome
        }
    }

    /** Runs the request on the lookup thread and tells its result, null if it failed, on the main thread. */
    <T> void later(Request<T> request, Listener<T> listener) {
        execute(() -> {
            T result;
            try {
                result = request.run();
            } catch (Failure failure) {
                result = null;
            }
            // Copied into an effectively final local so the posted lambda can capture it.
            T outcome = result;
            mainThread.post(() -> {
                // Checked when the post runs, not when it was queued, so a result that arrives
                // after close() is dropped.
                if (!isClosed()) listener.on(outcome);
            });
        });
    }

    TrackInfo trackInfo(String artist, String title) throws Failure {
        // The answer holds the track under "track". A null artist or title is left out of the URL
        // by call().
        JSONObject track = call("track.getInfo", "track", "artist", artist, "track", title);
        JSONObject album = track.optJSONObject("album");
        // The album is optional: a track without one gets an empty album title rather than null.
        return new TrackInfo(track.optString("name"), name(track, "artist"), album == null ? "" : album.optString("title"));
    }

    ArtistInfo artistInfo(String name) throws Failure {
        JSONObject artist = call("artist.getInfo", "artist", "artist", name);
        JSONArray images = artist.optJSONArray("image");
        String image = "";
        // When the answer has no image array, the loop ends at once and the image stays empty.
        for (int i = 0; images != null && i < images.length(); i++) {
            // ordered by size: the largest one given wins
            JSONObject sized = images.optJSONObject(i);
            // Entries with an empty URL are skipped, so sizes [small "a", medium "b", large ""]
            // give "b".
            if (sized != null && !sized.optString("#text").isEmpty()) image = sized.optString("#text");
        }
        JSONObject bio = artist.optJSONObject("bio");
        return new ArtistInfo(artist.optString("name"), bio == null ? "" : bio.optString("summary"), image);
    }

    /** track.search's matches, best first (albums unknown). */
    List<TrackInfo> searchTracks(String artist, String title) throws Failure {
        // The title is sent as the track parameter and the artist after it. The answer keeps its
        // item under "results", with the matches inside "trackmatches".
        JSONObject matches = call("track.search", "results", "track", title, "artist", artist).optJSONObject("trackmatches");
        Object track = matches == null ? null : matches.opt("track");
        // A non-array value starts an empty array. A single object is then added to it, and any
        // other value yields no matches.
        JSONArray list = track instanceof JSONArray ? (JSONArray) track : new JSONArray();
        if (track instanceof JSONObject) list.put(track); // a lone match, not in an array
        List<TrackInfo> found = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject match = list.optJSONObject(i);
            if (match != null) found.add(new TrackInfo(match.optString("name"), name(match, "artist"), ""));
        }
        return found;
    }

    /** A name given as a string, or as an object with a name. */
    private static String name(JSONObject object, String key) {
        JSONObject named = object.optJSONObject(key);
        // {"artist":{"name":"X"}} and {"artist":"X"} both give "X". A missing key gives an empty
        // string through optString.
        return named != null ? named.optString("name") : object.optString(key);
    }

    /**
     * Calls an API method.
     * @param key what the answer holds the item under
     * @param params name, value, name, value…; null values are left out
     * @return the item of the answer
     */
    JSONObject call(String method, String key, String... params) throws Failure {
        // Cleared first, so a request that throws before Last.fm replies leaves answered false.
        answered = false;
        String root = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getString(API_ROOT, context.getString(R.string.lastfm_api_root));
        int status;
        String body;
        try {
            StringBuilder url = new StringBuilder(root).append("?method=").append(method);
            // The condition i + 1 < params.length walks the parameters in pairs and ignores a
            // trailing name that has no value. For example, ("artist", "A B", "track", null) adds
            // only &artist=A+B.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] != null) url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            // The key and format=json always come last, after the caller's parameters.
            url.append("&api_key=").append(URLEncoder.encode(context.getString(R.string.lastfm_api_key), "UTF-8")).append("&format=json");
            HttpURLConnection http = (HttpURLConnection) new URL(url.toString()).openConnection();
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            try {
                status = http.getResponseCode();
                // A status of 400 or above is read from the error stream, because its body may
                // hold the error JSON that becomes NOT_GIVEN below.
                body = read(status < 400 ? http.getInputStream() : http.getErrorStream());
            } finally {
                // Disconnects even when reading fails; read() has already closed the stream by
                // then.
                http.disconnect();
            }
        } catch (IOException e) {
            // Any network or URL failure, a 10 s timeout included, counts as UNREACHABLE, with the
            // exception's text placed inside the user message.
            throw new Failure(UNREACHABLE, context.getString(R.string.lastfm_unreachable, e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        JSONObject answer;
        try {
            answer = new JSONObject(body);
        } catch (JSONException e) {
            // A body that is not JSON counts as UNREACHABLE when the status was an error, such as
            // an HTML page with status 503, and as UNREADABLE otherwise.
            throw status >= 400 ? new Failure(UNREACHABLE, context.getString(R.string.lastfm_unreachable, "HTTP " + status))
                    : new Failure(UNREADABLE, context.getString(R.string.lastfm_unreadable, e.getMessage()));
        }
        if (answer.has("error")) {
            answered = true;
            // An "error" field means Last.fm itself answered, even under an error status, so
            // answered is set before NOT_GIVEN is thrown. The service's message is passed on as it
            // is; without one, a fallback names the error value.
            throw new Failure(NOT_GIVEN, answer.optString("message", "Last.fm error " + answer.opt("error")));
        }
        JSONObject item = answer.optJSONObject(key);
        // A JSON answer that lacks the expected key leaves answered false and counts as
        // UNREADABLE.
        if (item == null) throw new Failure(UNREADABLE, context.getString(R.string.lastfm_unreadable, "no " + key));
        answered = true;
        return item;
    }

    private static String read(InputStream in) throws IOException {
        // A missing stream reads as an empty body, which is not JSON and so becomes a Failure in
        // call().
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends at end of stream (-1). Decoding as UTF-8 only once all bytes are in
            // keeps multibyte characters that were split across reads intact.
            for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        }
    }
}
