/*
 * Stand-in for the OpenSubtitles REST API v1 (api.opensubtitles.com) over HTTPS: login, subtitle
 * search, download links and the linked files, all answered from the subtitle files it is given.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Answers login, subtitle search, download links and the linked files from the in-memory list it
 * is given, checking the Api-Key header on every path except the file links; each signed-in token
 * keeps its own download count, and all callers without a token share one count.
 */
public final class OpenSubtitlesStub implements AutoCloseable {
    /** One subtitle file the stand-in serves. */
    public static final class Subtitle {
        public final String title;
        public final int year;
        public final String language;
        public final String release;
        public final long fileId;
        /** The movie hash of the video this file was made for ("" = none). */
        public final String moviehash;
        public final String srt;
        public int downloads;
        public boolean hearingImpaired;
        public boolean machineTranslated;

        public Subtitle(String title, int year, String language, String release, long fileId, String moviehash, String srt) {
            this.title = title;
            this.year = year;
            this.language = language;
            this.release = release;
            this.fileId = fileId;
            this.moviehash = moviehash;
            this.srt = srt;
        }
    }

    /** Results per search page. */
    public int perPage = 50;
    /** Daily downloads of a signed-in user, and of a caller without a token. */
    public int allowedDownloads = 20;
    public int anonymousDownloads = 5;

    private final String apiKey;
    private final String username;
    private final String password;
    private final List<Subtitle> files;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Downloads used per token ("" = anonymous). */
    private final Map<String, Integer> used = new HashMap<>();
    private final HttpsServer server;

    /** Starts serving on 127.0.0.1:[port] (0 = any free port). */
    public OpenSubtitlesStub(int port, String apiKey, String username, String password, List<Subtitle> files) throws Exception {
        this.apiKey = apiKey;
        this.username = username;
        this.password = password;
        this.files = new ArrayList<>(files);
        server = StubHttp.start(port, this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // The linked files need no key, as the real links do not.
            if (path.startsWith("/files/")) {
                Subtitle file = find(path.substring("/files/".length()).replace(".srt", ""));
                if (file == null) StubHttp.reply(exchange, 404, "text/plain", "Not found");
                else StubHttp.reply(exchange, 200, "application/x-subrip", file.srt);
                return;
            }
            String key = exchange.getRequestHeaders().getFirst("Api-Key");
            if (key == null || key.isEmpty()) { error(exchange, 401, "You must provide an Api-Key"); return; }
            if (!key.equals(apiKey)) { error(exchange, 403, "You cannot consume this service"); return; }
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("POST") && path.equals("/api/v1/login")) login(exchange, body);
            else if (method.equals("GET") && path.equals("/api/v1/subtitles")) search(exchange);
            else if (method.equals("POST") && path.equals("/api/v1/download")) download(exchange, body);
            else error(exchange, 404, "Not found");
        } catch (RuntimeException e) {
            error(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private void login(HttpExchange exchange, String body) throws IOException {
        Map<?, ?> json = (Map<?, ?>) StubHttp.parse(body);
        if (!username.equals(json.get("username")) || !password.equals(json.get("password"))) {
            error(exchange, 401, "Error, invalid username/password");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        StubHttp.reply(exchange, 200, "application/json", "{\"user\":{\"allowed_downloads\":" + allowedDownloads
            + ",\"level\":\"Sub leecher\",\"user_id\":1,\"vip\":false},\"base_url\":" + StubHttp.quote(host(exchange))
            + ",\"token\":" + StubHttp.quote(token) + ",\"status\":200}");
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String query = words(params.getOrDefault("query", ""));
        String hash = params.getOrDefault("moviehash", "").toLowerCase(Locale.ROOT);
        String year = params.getOrDefault("year", "");
        List<String> languages = params.containsKey("languages")
            ? Arrays.asList(params.get("languages").toLowerCase(Locale.ROOT).split(",")) : List.of();
        int page = Integer.parseInt(params.getOrDefault("page", "1"));
        // A file is found by its movie hash, or by title (and year when given); hash matches first,
        // then the most downloaded.
        List<Subtitle> found = files.stream()
            .filter(f -> languages.isEmpty() || languages.contains(f.language.toLowerCase(Locale.ROOT)))
            .filter(f -> hashMatch(f, hash) || (!query.isEmpty()
                && (words(f.title).contains(query) || words(f.release).contains(query))
                && (year.isEmpty() || year.equals(String.valueOf(f.year)))))
            .sorted(Comparator.comparing((Subtitle f) -> !hashMatch(f, hash)).thenComparing(f -> -f.downloads))
            .collect(Collectors.toList());
        int pages = Math.max(1, (found.size() + perPage - 1) / perPage);
        List<Subtitle> slice = found.subList(Math.min(found.size(), (page - 1) * perPage), Math.min(found.size(), page * perPage));
        StringBuilder data = new StringBuilder();
        for (Subtitle f : slice) {
            if (data.length() > 0) data.append(',');
            data.append("{\"id\":\"").append(f.fileId).append("\",\"type\":\"subtitle\",\"attributes\":{")
                .append("\"subtitle_id\":\"").append(f.fileId).append('"')
                .append(",\"language\":").append(StubHttp.quote(f.language))
                .append(",\"download_count\":").append(f.downloads)
                .append(",\"hearing_impaired\":").append(f.hearingImpaired)
                .append(",\"machine_translated\":").append(f.machineTranslated)
                .append(",\"release\":").append(StubHttp.quote(f.release))
                .append(",\"moviehash_match\":").append(hashMatch(f, hash))
                .append(",\"feature_details\":{\"title\":").append(StubHttp.quote(f.title)).append(",\"year\":").append(f.year).append('}')
                .append(",\"files\":[{\"file_id\":").append(f.fileId)
                .append(",\"file_name\":").append(StubHttp.quote(f.release + ".srt")).append("}]}}");
        }
        StubHttp.reply(exchange, 200, "application/json", "{\"total_pages\":" + pages + ",\"total_count\":" + found.size()
            + ",\"per_page\":" + perPage + ",\"page\":" + page + ",\"data\":[" + data + "]}");
    }

    private void download(HttpExchange exchange, String body) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer\\s+", "");
        if (!token.isEmpty() && !tokens.contains(token)) { error(exchange, 401, "Invalid or expired token"); return; }
        Object id = ((Map<?, ?>) StubHttp.parse(body)).get("file_id");
        Subtitle file = id instanceof Number ? find(String.valueOf(((Number) id).longValue())) : null;
        if (file == null) { error(exchange, 404, "File not found"); return; }
        int allowed = token.isEmpty() ? anonymousDownloads : allowedDownloads;
        int remaining;
        synchronized (used) {
            int count = used.getOrDefault(token, 0);
            if (count >= allowed) {
                error(exchange, 406, "You have downloaded your allowed " + allowed + " subtitles for 24h");
                return;
            }
            used.put(token, count + 1);
            remaining = allowed - count - 1;
        }
        file.downloads++;
        StubHttp.reply(exchange, 200, "application/json", "{\"link\":" + StubHttp.quote("https://" + host(exchange) + "/files/" + file.fileId + ".srt")
            + ",\"file_name\":" + StubHttp.quote(file.release + ".srt") + ",\"requests\":" + (allowed - remaining)
            + ",\"remaining\":" + remaining + ",\"message\":\"Your quota will be renewed in 24 hours\"}");
    }

    private Subtitle find(String id) {
        return files.stream().filter(f -> String.valueOf(f.fileId).equals(id)).findFirst().orElse(null);
    }

    private static boolean hashMatch(Subtitle file, String hash) {
        return !hash.isEmpty() && hash.equalsIgnoreCase(file.moviehash);
    }

    /** Lowercase letters and digits, each run of anything else one space: "The.Matrix" → "the matrix". */
    private static String words(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** The host the caller reached, so base_url and links point back here. */
    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        StubHttp.reply(exchange, status, "application/json", "{\"message\":" + StubHttp.quote(message) + ",\"status\":" + status + "}");
    }
}
