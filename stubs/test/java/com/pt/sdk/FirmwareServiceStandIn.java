/*
 * Stand-in for the firmware web service (test side): an HTTP server on 127.0.0.1 at a free port,
 * whose address goes to the SDK through Sdk.setProp(Configuration.WS_URL, url()). It answers the
 * firmware queries with the firmware it holds whose level is above the version sent, serves the
 * files, keeps the telemetry pushes, and refuses a call that carries no API key.
 */
package com.pt.sdk;

import com.pt.ws.AwsClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirmwareServiceStandIn {
    private final HttpServer mServer;
    /** Path and query of each call. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final List<JSONObject> telemetry = new CopyOnWriteArrayList<>();
    /** The firmware held: model "main" is compared with the tracker's mvi, "ble" with its bvi. */
    public final List<JSONObject> firmware = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

    public FirmwareServiceStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Serves content at the returned "host:port/files/name", the form of a firmware's http url. */
    public String putFile(String name, byte[] content) {
        mFiles.put(name, content);
        return url().substring("http://".length()) + "/files/" + name;
    }

    public void offer(String model, String label, int level, long type, String url) throws JSONException {
        firmware.add(new JSONObject().put("model", model).put("versionLabel", label).put("versionLevel", level)
                .put("type", type).put("url", url));
    }

    private void handle(HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        calls.add(ex.getRequestURI().toString());
        final String key = ex.getRequestHeaders().getFirst(AwsClient.API_KEY_HEADER);
        int code = 200;
        byte[] body = null;
        try {
            if (key == null || key.isEmpty()) {
                code = 401;
            } else if (path.startsWith("/files/")) {
                body = mFiles.get(path.substring("/files/".length()));
                if (body == null) code = 404;
            } else if (path.equals("/telemetry")) {
                telemetry.add(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.equals("/firmware") || path.equals("/chfirmware")) {
                final Map<String, String> q = new HashMap<>();
                for (String kv : ex.getRequestURI().getQuery().split("&")) q.put(kv.split("=")[0], kv.split("=")[1]);
                final JSONArray newer = new JSONArray();
                for (JSONObject fw : firmware) {
                    final String installed = q.get(fw.getString("model").equals("ble") ? "bvi" : "mvi");
                    if (fw.getInt("versionLevel") > Integer.parseInt(installed)) newer.put(fw);
                }
                body = newer.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
            }
        } catch (JSONException e) {
            code = 400;
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (body != null) os.write(body);
        }
    }
}
