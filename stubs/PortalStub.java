/*
 * Stand-in for the pairing portal, the website where a user enters the device code and manages
 * the device's playlists. Over HTTPS on 127.0.0.1: device registration (code → token), the
 * device's state, approve / reject of a pending link request, the linked device's playlists. The
 * website side (an account asking to link a device with its playlists, unlinking) is done with
 * public calls.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PortalStub implements AutoCloseable {
    /** A playlist of an account: "xtream" (server, username, password) or "m3u" (url). */
    public static final class Playlist {
        public final String id, name, type, url, username, password;

        public Playlist(String id, String name, String type, String url, String username, String password) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.url = url;
            this.username = username;
            this.password = password;
        }

        String json() {
            return "{\"id\":" + StubHttp.quote(id) + ",\"name\":" + StubHttp.quote(name) + ",\"type\":" + StubHttp.quote(type)
                + ",\"" + ("m3u".equals(type) ? "url" : "server_url") + "\":" + StubHttp.quote(url)
                + ",\"username\":" + StubHttp.quote(username) + ",\"password\":" + StubHttp.quote(password) + "}";
        }
    }

    /** A registered device: its token, a pending request with the account's playlists, the linked playlists (null = not linked). */
    private static final class Device {
        final String token = UUID.randomUUID().toString();
        String request, account;
        List<Playlist> offered, playlists;
    }

    /** Devices by code. */
    private final Map<String, Device> devices = new HashMap<>();
    private final HttpsServer server;

    /** Starts serving on 127.0.0.1:[port] (0 = any free port). */
    public PortalStub(int port) throws Exception {
        server = StubHttp.start(port, this::handle);
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public synchronized boolean registered(String code) {
        return devices.containsKey(code);
    }

    public synchronized boolean linked(String code) {
        Device device = devices.get(code);
        return device != null && device.playlists != null;
    }

    /** An account enters the device's code on the website: a pending link request for its playlists; returns the request id. */
    public synchronized String requestLink(String code, String account, List<Playlist> playlists) {
        Device device = devices.get(code);
        if (device == null) throw new IllegalStateException("Device " + code + " is not registered");
        device.request = UUID.randomUUID().toString();
        device.account = account;
        device.offered = new ArrayList<>(playlists);
        return device.request;
    }

    /** The account removes the device on the website. */
    public synchronized void unlink(String code) {
        Device device = devices.get(code);
        if (device != null) device.playlists = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                if (method.equals("POST") && path.equals("/api/devices")) {
                    Object code = ((Map<?, ?>) StubHttp.parse(body)).get("code");
                    if (!(code instanceof String) || !((String) code).matches("[0-9A-F]{12}")) {
                        StubHttp.reply(exchange, 400, "application/json", "{\"error\":\"invalid code\"}");
                        return;
                    }
                    Device device = new Device();
                    devices.put((String) code, device);
                    StubHttp.reply(exchange, 200, "application/json", "{\"token\":" + StubHttp.quote(device.token) + "}");
                    return;
                }
                Device device = devices.values().stream().filter(d -> ("Bearer " + d.token).equals(auth)).findFirst().orElse(null);
                if (device == null) {
                    StubHttp.reply(exchange, 401, "application/json", "{\"error\":\"unknown device\"}");
                } else if (method.equals("GET") && path.equals("/api/device")) {
                    StubHttp.reply(exchange, 200, "application/json", state(device));
                } else if (method.equals("POST") && path.equals("/api/device/link")) {
                    Map<?, ?> answer = (Map<?, ?>) StubHttp.parse(body);
                    if (device.request == null || !device.request.equals(answer.get("request"))) {
                        StubHttp.reply(exchange, 404, "application/json", "{\"error\":\"no such request\"}");
                        return;
                    }
                    if (Boolean.TRUE.equals(answer.get("approve"))) device.playlists = device.offered;
                    device.request = null;
                    device.offered = null;
                    StubHttp.reply(exchange, 200, "application/json", state(device));
                } else {
                    StubHttp.reply(exchange, 404, "application/json", "{\"error\":\"not found\"}");
                }
            }
        } catch (RuntimeException e) {
            StubHttp.reply(exchange, 400, "application/json", "{\"error\":" + StubHttp.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    /** The device's state: a pending request first, else its linked playlists, else unlinked. */
    private static String state(Device device) {
        if (device.request != null)
            return "{\"state\":\"pending\",\"request\":{\"id\":" + StubHttp.quote(device.request) + ",\"account\":" + StubHttp.quote(device.account) + "}}";
        if (device.playlists == null) return "{\"state\":\"unlinked\"}";
        List<String> items = new ArrayList<>();
        for (Playlist playlist : device.playlists) items.add(playlist.json());
        return "{\"state\":\"linked\",\"playlists\":[" + String.join(",", items) + "]}";
    }
}
