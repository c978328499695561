/*
 * Answers the two sites' search pages, a track's JSON and each track's audio from the online
 * catalog, on a loopback port that the JVM's HTTP proxy properties send plain HTTP requests to;
 * any other path gets a 404.
 */
package net.valbenia.zedmusic.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the two music sites, get-tune.cc and zaycev.net: an HTTP server on loopback that
 * the app reaches through the JVM's proxy settings (http.proxyHost, http.proxyPort), so the app's
 * URLs stay as written. It searches a catalog of online tracks for the query's words and renders
 * each site's search page from the matches, the JSON behind a zaycev track and the tracks' audio.
 * The system property zedmusic.online names the catalog file; one track a line:
 * site (gettune or zaycev)|artist|title|duration m:ss|banned (optional). An empty artist or title is
 * listed without its link.
 */
public class SitesServer {

    private static final int PAGE_SIZE = 10;
    private static final Pattern GETTUNE_SEARCH = Pattern.compile("/search/f/([^/]*)/page/(\\d+)/");
    private static final Pattern ZAYCEV_JSON = Pattern.compile("/musicset/play/(\\d+)\\.json");
    private static final Pattern AUDIO = Pattern.compile("/(?:download|audio)/(\\d+)\\.mp3");

    private static HttpServer server;
    private static List<String[]> catalog;

    /**
     * Starts the server once, reads the catalog it serves, and points the JVM's HTTP proxy at it.
     */
    public static synchronized void start() throws IOException {
        catalog = catalog();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", SitesServer::handle);
            server.start();
        }
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * The catalog's tracks: site, artist, title, duration and, for a banned track, "banned".
     */
    public static List<String[]> catalog() {
        return MediaStoreProvider.readCatalog("zedmusic.online", "stubs/online-catalog.txt");
    }

    /**
     * Where the site serves the audio of catalog track id.
     */
    public static String audioUrl(String[] track, int id) {
        return track[0].equals("gettune") ? "http://get-tune.cc/download/" + id + ".mp3"
                : "http://zaycev.net/audio/" + id + ".mp3";
    }

    public static int durationMillis(String[] track) {
        String[] minutesSeconds = track[3].split(":");
        return (Integer.parseInt(minutesSeconds[0]) * 60 + Integer.parseInt(minutesSeconds[1])) * 1000;
    }

    /**
     * A track's audio: its name repeated, a quarter of a byte a millisecond.
     */
    public static byte[] audio(String[] track) {
        // The body is the track's name as text, not MPEG audio, though it is served as audio/mpeg;
        // under Robolectric the player takes its duration from the media info that the launcher
        // registers.
        byte[] name = (track[1] + " - " + track[2] + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] audio = new byte[durationMillis(track) / 4];
        for (int i = 0; i < audio.length; i++)
            audio[i] = name[i % name.length];
        return audio;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String type = "text/html; charset=utf-8";
        byte[] body = null;
        Matcher m;
        if (host.equals("get-tune.cc") && (m = GETTUNE_SEARCH.matcher(path)).matches()) {
            body = getTunePage(catalog, search(catalog, "gettune", m.group(1), Integer.parseInt(m.group(2))));
        } else if (host.equals("zaycev.net") && path.equals("/search.html") && query != null) {
            String words = "";
            int page = 1;
            for (String param : query.split("&")) {
                if (param.startsWith("query_search=")) words = param.substring(13);
                if (param.startsWith("page=")) page = Integer.parseInt(param.substring(5));
            }
            body = zaycevPage(catalog, search(catalog, "zaycev", words, page));
        } else if (host.equals("zaycev.net") && (m = ZAYCEV_JSON.matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            type = "application/json";
            body = ("{\"url\": \"" + audioUrl(catalog.get(id), id) + "\"}").getBytes(StandardCharsets.UTF_8);
        } else if ((m = AUDIO.matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            if (audioUrl(catalog.get(id), id).equals("http://" + host + path)) {
                type = "audio/mpeg";
                body = audio(catalog.get(id));
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * The ids of the site's tracks whose artist and title hold every word, one page of them.
     */
    private static List<Integer> search(List<String[]> catalog, String site, String rawWords, int page) {
        String[] words = URLDecoder.decode(rawWords, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Integer> matches = new ArrayList<>();
        for (int id = 0; id < catalog.size(); id++) {
            String[] track = catalog.get(id);
            String text = (track[1] + " " + track[2]).toLowerCase(Locale.ROOT);
            boolean all = track[0].equals(site);
            for (String word : words)
                all &= text.contains(word);
            if (all) matches.add(id);
        }
        int from = Math.min((page - 1) * PAGE_SIZE, matches.size());
        return matches.subList(from, Math.min(from + PAGE_SIZE, matches.size()));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A link to a name, then the separator; a track without that name gets neither.
     */
    private static String link(String name, String separator) {
        return name.trim().isEmpty() ? "" : "<a href=\"#\">" + escape(name) + "</a>" + separator;
    }

    private static byte[] page(String list) {
        return ("<html><body>" + list + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] getTunePage(List<String[]> catalog, List<Integer> ids) {
        StringBuilder html = new StringBuilder();
        for (int id : ids) {
            String[] t = catalog.get(id);
            html.append("<div class=\"track\" data-mp3=\"").append(audioUrl(t, id)).append("\">")
                    .append("<span class=\"playlist-duration\">").append(t[3]).append("</span>")
                    .append("<div class=\"playlist-name\">").append(link(t[1], " - "))
                    .append(link(t[2], "")).append("</div></div>");
        }
        return page(ids.isEmpty() ? "<p>Nothing found</p>" : "<div class=\"playlist\">" + html + "</div>");
    }

    private static byte[] zaycevPage(List<String[]> catalog, List<Integer> ids) {
        StringBuilder html = new StringBuilder();
        for (int id : ids) {
            String[] t = catalog.get(id);
            html.append("<div class=\"musicset-track\" data-url=\"/musicset/play/").append(id).append(".json\">")
                    .append("<div class=\"musicset-track__duration\"> ").append(t[3]).append(" </div>")
                    .append("<div class=\"musicset-track__track-name\">").append(link(" " + t[2] + " ", "")).append("</div>")
                    .append("<div class=\"musicset-track__artist\">").append(link(" " + t[1] + " ", "")).append("</div>")
                    .append(t.length > 4 && t[4].equals("banned") ? "<div class=\"track-is-banned\"></div>" : "")
                    .append("</div>");
        }
        return page(ids.isEmpty() ? "<p>Nothing found</p>"
                : "<div class=\"search-page__tracks\"><div class=\"musicset-track-list__items\">" + html + "</div></div>");
    }
}
