package rapid.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the config gateway, a server that can't be had here. It serves, on loopback, the
 * config held in a file: the full request always gets it as its result, the update request only
 * when its checksum differs from the file's.
 */
public final class GatewayStub {
    private GatewayStub() {
    }

    /**
     * Starts the stand-in on a free loopback port; its address is http://127.0.0.1:{port}.
     */
    public static HttpServer start(Path configFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rapid/gateway/request/v1", exchange -> answer(exchange, configFile, false));
        server.createContext("/rapid/gateway/update/v1", exchange -> answer(exchange, configFile, true));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path configFile, boolean update) throws IOException {
        String reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject config = new JSONObject(new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject().put("code", 0).put("msg", "ok");
            if (!update || !config.getString("checksum").equals(request.optString("checksum"))) {
                answer.put("result", config);
            }
            reply = answer.toString();
        } catch (IOException | JSONException e) {
            reply = "{\"code\":500,\"msg\":" + JSONObject.quote("can not read config: " + e) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
