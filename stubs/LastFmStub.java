// LastFmStub: a stand-in for the Last.fm web API (track.getInfo, artist.getInfo, track.search) for
// runs and tests here, where the real service can't be reached. On 127.0.0.1 only, it answers
// Last.fm-shaped JSON, and Last.fm-shaped errors for unknown items, from the catalogue it is given:
//     java stubs/LastFmStub.java stubs/catalogue.tsv 8089
// then point the app's API root at http://127.0.0.1:8089/2.0/ (README.md says how).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public final class LastFmStub {

    /** Serves the catalogue (lines "track TAB artist TAB title TAB album" and
     * "artist TAB name TAB image url TAB summary") on 127.0.0.1:port, port 0 for any free one. */
    public static HttpServer start(Path catalogue, int port) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/2.0/", exchange -> answer(exchange, rows));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Last.fm stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/2.0/");
    }

    private static void answer(HttpExchange exchange, List<String[]> rows) throws IOException {
        Map<String, String> q = new HashMap<>();
        // The format parameter is ignored and JSON is always returned, whereas Last.fm answers in
        // XML unless format=json is sent.
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String method = q.getOrDefault("method", "").toLowerCase();
        String artist = q.getOrDefault("artist", ""), track = q.getOrDefault("track", "");
        int status = 200;
        String body;
        // Any non-empty api_key is accepted here, whereas the real Last.fm service rejects keys it
        // has not issued.
        if (q.getOrDefault("api_key", "").isEmpty()) {
            status = 403;
            body = error(10, "Invalid API key - You must be granted a valid key by last.fm");
        } else if (method.equals("track.getinfo")) {
            String[] row = find(rows, "track", artist, track);
            if (row == null) status = 404;
            body = row == null ? error(6, "Track not found") : "{\"track\":{\"name\":" + s(row[2]) + ",\"url\":"
                    + s(url(row[1], row[2])) + ",\"artist\":{\"name\":" + s(row[1]) + ",\"url\":" + s(url(row[1], null))
                    + "},\"album\":{\"artist\":" + s(row[1]) + ",\"title\":" + s(row[3]) + "}}}";
        } else if (method.equals("artist.getinfo")) {
            String[] row = find(rows, "artist", artist, null);
            if (row == null) status = 404;
            body = row == null ? error(6, "The artist you supplied could not be found") : "{\"artist\":{\"name\":"
                    + s(row[1]) + ",\"url\":" + s(url(row[1], null)) + ",\"image\":[{\"#text\":" + s(row[2])
                    + ",\"size\":\"large\"}],\"bio\":{\"summary\":" + s(row[3]) + "}}}";
        } else if (method.equals("track.search") && !track.isEmpty()) {
            // Limit and page are ignored and every substring match comes back in one response,
            // whereas Last.fm pages its search results.
            StringBuilder matches = new StringBuilder();
            int n = 0;
            for (String[] row : rows) {
                if (row[0].equals("track") && row[2].toLowerCase().contains(track.toLowerCase())
                        && row[1].toLowerCase().contains(artist.toLowerCase())) {
                    matches.append(n++ == 0 ? "" : ",").append("{\"name\":").append(s(row[2])).append(",\"artist\":")
                            .append(s(row[1])).append(",\"url\":").append(s(url(row[1], row[2]))).append('}');
                }
            }
            body = "{\"results\":{\"opensearch:totalResults\":\"" + n + "\",\"trackmatches\":{\"track\":[" + matches
                    + "]},\"@attr\":{\"for\":" + s(track) + "}}}";
        } else {
            status = 400;
            body = method.matches("track\\.getinfo|artist\\.getinfo|track\\.search")
                    ? error(6, "Invalid parameters - Your request is missing a required parameter")
                    : error(3, "Invalid Method - No method with that name in this package");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String[] find(List<String[]> rows, String kind, String artist, String title) {
        for (String[] row : rows) {
            if (row[0].equals(kind) && row[1].equalsIgnoreCase(artist) && (title == null || row[2].equalsIgnoreCase(title))) {
                return row;
            }
        }
        return null;
    }

    private static String url(String artist, String title) {
        String page = "https://www.last.fm/music/" + artist.replace(' ', '+');
        return title == null ? page : page + "/_/" + title.replace(' ', '+');
    }

    private static String error(int code, String message) {
        return "{\"error\":" + code + ",\"message\":" + s(message) + ",\"links\":[]}";
    }

    /** A JSON string. */
    private static String s(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < ' ') out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
