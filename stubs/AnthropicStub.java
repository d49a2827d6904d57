/*
 * Stand-in for the Anthropic Messages API (api.anthropic.com, POST /v1/messages) over HTTPS. It
 * cannot translate: it answers the JSON array of subtitle lines in the user message with the same
 * lines, in the same order and count, each prefixed with "[target language] ", the language being
 * the one the system prompt names.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class AnthropicStub implements AutoCloseable {
    private final String apiKey;
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpsServer server;

    /**
     * Starts serving on [port] (0 = any free port) of the address the hosts file gives
     * api.anthropic.com; only [apiKey] is accepted.
     */
    public AnthropicStub(int port, String apiKey) throws Exception {
        this.apiKey = apiKey;
        server = StubHttp.start(InetAddress.getByName("api.anthropic.com"), port, this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/v1/messages")) {
            error(exchange, 404, "not_found_error", "Not found");
            return;
        }
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            error(exchange, 401, "authentication_error", "invalid x-api-key");
            return;
        }
        if (exchange.getRequestHeaders().getFirst("anthropic-version") == null) {
            error(exchange, 400, "invalid_request_error", "anthropic-version: header is required");
            return;
        }
        String prefix;
        List<?> lines;
        String model;
        try {
            Map<?, ?> request = (Map<?, ?>) StubHttp.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            model = (String) request.get("model");
            // "You translate film and TV subtitles into <language>. ..."
            String system = (String) request.get("system");
            int into = system.indexOf(" into ");
            prefix = "[" + system.substring(into + 6, system.indexOf(". ", into)) + "] ";
            // The user message is an optional "Title: …" line, then the JSON array of lines.
            String content = (String) ((Map<?, ?>) ((List<?>) request.get("messages")).get(0)).get("content");
            lines = (List<?>) StubHttp.parse(content.substring(content.indexOf('[', content.startsWith("Title: ") ? content.indexOf('\n') : 0)));
        } catch (RuntimeException e) {
            error(exchange, 400, "invalid_request_error", "Malformed request: " + e.getMessage());
            return;
        }
        StringBuilder reply = new StringBuilder("[");
        for (Object line : lines) {
            if (reply.length() > 1) reply.append(',');
            reply.append(StubHttp.quote(prefix + line));
        }
        reply.append(']');
        StubHttp.reply(exchange, 200, "application/json", "{\"id\":\"msg_stub_" + ids.incrementAndGet()
            + "\",\"type\":\"message\",\"role\":\"assistant\",\"model\":" + StubHttp.quote(String.valueOf(model))
            + ",\"content\":[{\"type\":\"text\",\"text\":" + StubHttp.quote(reply.toString())
            + "}],\"stop_reason\":\"end_turn\",\"stop_sequence\":null}");
    }

    private static void error(HttpExchange exchange, int status, String type, String message) throws IOException {
        StubHttp.reply(exchange, status, "application/json", "{\"type\":\"error\",\"error\":{\"type\":"
            + StubHttp.quote(type) + ",\"message\":" + StubHttp.quote(message) + "}}");
    }
}
