/*
 * Stand-in for the app's backend, which cannot be reached from here: the activation call of
 * touch.vallalia.com and the update check of desapp.vallalia.com, as ServerApi makes them.
 */
package des.qunar.com.campusbd;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 at a free port. POST /h5/group/pullnew/app/active records the
 * posted activation by uuid and answers {"data":{"uuid","isNew"}}; POST /gp_cutOrderUpdate
 * answers {"data":{"desc","url"}} with the description and apk URL it was started with when the
 * posted version is older than its latest version, both empty otherwise. Point the app at it
 * with System.setProperty("campusbd.server", getBaseUrl()).
 */
public class BackendStub {

    /**
     * One activation as the app posted it.
     */
    public static class Activation {
        public final String imei;
        public final String uuid;
        public final String version;
        public final String system;
        public final String deviceToken;

        Activation(Map<String, String> form) {
            imei = form.get("imei");
            uuid = form.get("uuid");
            version = form.get("version");
            system = form.get("system");
            deviceToken = form.get("deviceToken");
        }

        @Override
        public String toString() {
            return "imei=" + imei + ", uuid=" + uuid + ", version=" + version + ", system=" + system
                    + ", deviceToken=" + deviceToken;
        }
    }

    private final String latestVersion;
    private final String description;
    private final String apkUrl;
    private final Map<String, Activation> activations = new LinkedHashMap<String, Activation>();
    private HttpServer server;

    public BackendStub(String latestVersion, String description, String apkUrl) {
        this.latestVersion = latestVersion;
        this.description = description;
        this.apkUrl = apkUrl;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/h5/group/pullnew/app/active", this::activate);
        server.createContext("/gp_cutOrderUpdate", this::update);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * http://127.0.0.1:PORT, the value for the campusbd.server property.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The activations so far by uuid, in the order the devices first came; a repeated one holds
     * its latest form.
     */
    public synchronized Map<String, Activation> getActivations() {
        return new LinkedHashMap<String, Activation>(activations);
    }

    /**
     * Waits until at least count devices have activated or the time is up, then answers as
     * getActivations does.
     */
    public synchronized Map<String, Activation> awaitActivations(int count, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        long left = timeoutMillis;
        while (activations.size() < count && left > 0) {
            wait(left);
            left = end - System.currentTimeMillis();
        }
        return getActivations();
    }

    private void activate(HttpExchange exchange) throws IOException {
        Activation activation = new Activation(readForm(exchange));
        boolean isNew;
        synchronized (this) {
            isNew = !activations.containsKey(activation.uuid);
            activations.put(activation.uuid, activation);
            notifyAll();
        }
        JSONObject data = new JSONObject();
        data.put("uuid", activation.uuid);
        data.put("isNew", isNew);
        answer(exchange, data);
    }

    private void update(HttpExchange exchange) throws IOException {
        String version = readForm(exchange).get("version");
        JSONObject data = new JSONObject();
        if (compareVersions(version == null ? "" : version, latestVersion) < 0) {
            data.put("desc", description);
            data.put("url", apkUrl);
        } else {
            data.put("desc", "");
            data.put("url", "");
        }
        answer(exchange, data);
    }

    /**
     * Compares dotted version numbers part by part as numbers: a missing part or one without
     * leading digits counts as 0, so "1.10" is newer than "1.9" and "1.0" equals "1.0.0".
     */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int order = Long.compare(part(x, i), part(y, i));
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceFirst("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(decode(name), decode(value));
        }
        return form;
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8");
    }

    private static void answer(HttpExchange exchange, JSONObject data) throws IOException {
        JSONObject body = new JSONObject();
        body.put("data", data);
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
