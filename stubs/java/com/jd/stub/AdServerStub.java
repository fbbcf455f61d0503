/*
 * Stand-in for the offer wall's ad server and the IP-location service, which cannot be had here.
 * Started in-process on 127.0.0.1 from a data file (stubs/ad-server-data.json): the ads of each app id with their
 * scores, the users' balances, the score unit and a location. It keeps real state (balances, rewarded ads,
 * the reports it got) and speaks the SDK's protocol with the SDK's own Crypto and keys. It tells requests apart by
 * what they hold, never by their path. Point ApiConfig.baseUrl at url(); the location service is reached through the
 * JVM's http proxy settings (useAsHttpProxy()).
 */
package com.jd.stub;

import com.jd.crypto.Crypto;
import com.jd.integral2.Prefs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServerStub {
    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, Integer> balances = new HashMap<>();
    private final Set<String> rewarded = new HashSet<>();
    private final Map<String, File> files = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private int locationRequests = 0;

    public AdServerStub(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONObject users = data.getJSONObject("balances");
        for (Iterator<String> it = users.keys(); it.hasNext(); ) {
            String user = it.next();
            balances.put(user, users.getInt(user));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** the base URL to set as ApiConfig.baseUrl */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** sends the JVM's plain http requests (the location service's) here; loopback stays unproxied */
    public void useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** serves the file by GET at url() + name */
    public void serve(String name, File file) {
        files.put("/" + name, file);
    }

    public synchronized int balance(String user) {
        return balances.getOrDefault(user, 0);
    }

    /** the action types of the reports received so far, in order ("0" SHOW ... "4" ACTIVATE) */
    public synchronized List<String> reportedActions() {
        List<String> actions = new ArrayList<>();
        for (JSONObject report : reports) {
            actions.add(report.optString("actionType"));
        }
        return actions;
    }

    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized int locationRequests() {
        return locationRequests;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject request = decrypt(body);
                String answer = request == null ? null : answer(request);
                if (answer == null) {
                    send(exchange, 400, new byte[0]);
                } else {
                    send(exchange, 200, Crypto.encryptToBytes(answer, Prefs.responseKey));
                }
            } else if (exchange.getRequestURI().isAbsolute()
                    && exchange.getRequestURI().getPath().endsWith("/location/ip")) {
                send(exchange, 200, location().getBytes(StandardCharsets.UTF_8));
            } else if (files.containsKey(exchange.getRequestURI().getPath())) {
                send(exchange, 200, Files.readAllBytes(files.get(exchange.getRequestURI().getPath()).toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 500, new byte[0]);
        }
    }

    /** the body in either of Crypto's forms: Base64 text or raw ciphertext */
    private static JSONObject decrypt(byte[] body) {
        String text = "";
        try {
            text = Crypto.decrypt(new String(body, StandardCharsets.US_ASCII), Prefs.requestKey);
        } catch (RuntimeException notBase64) {
        }
        if (text.isEmpty()) {
            text = Crypto.decryptBytes(body, Prefs.requestKey);
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private synchronized String answer(JSONObject request) throws JSONException {
        String user = request.optString("userid");
        JSONObject answer = new JSONObject();
        if (request.has("start")) {
            JSONObject apps = data.getJSONObject("apps");
            String appId = request.optString("appid");
            if (!apps.has(appId)) {
                return answer.put("aa", "error").put("ee", "unknown appid " + appId).toString();
            }
            JSONArray ads = new JSONArray(apps.getJSONArray(appId).toString().replace("{base}", url()));
            return answer.put("aa", "score_wall").put("cc", ads).put("gg", "").put("hh", "")
                    .put("bb", "-1").put("jj", "1").put("ww", "1").put("xx", "1").toString();
        }
        if (request.has("actionType")) {
            reports.add(request);
            if (!"4".equals(request.getString("actionType"))) {
                return answer.put("a", "100000").toString();
            }
            JSONObject ad = findAd(request.optString("appid"), request.optString("adid"));
            answer.put("a", "100000").put("h", user).put("f", "1");
            if (ad == null || !rewarded.add(user + "#" + ad.getString("id"))) {
                return answer.put("b", "refused").put("c", "这个任务的积分已经领取过了").toString();
            }
            int score = ad.getInt("score");
            balances.put(user, balance(user) + score);
            return answer.put("b", "success").put("d", score).put("e", balance(user))
                    .put("g", balance(user) + data.getString("unit"))
                    .put("c", "恭喜您获得" + score + data.getString("unit")).toString();
        }
        if (request.has("score")) {
            int spend = -request.getInt("score");
            if (spend > balance(user)) {
                return answer.put("a", "500001").toString();
            }
            balances.put(user, balance(user) - spend);
            return answer.put("a", "500000").put("c", balance(user)).toString();
        }
        return answer.put("c", balance(user)).put("ret", "1").put("unit", data.getString("unit")).toString();
    }

    private JSONObject findAd(String appId, String adId) throws JSONException {
        JSONArray ads = data.getJSONObject("apps").optJSONArray(appId);
        for (int i = 0; ads != null && i < ads.length(); i++) {
            if (adId.equals(ads.getJSONObject(i).getString("id"))) {
                return ads.getJSONObject(i);
            }
        }
        return null;
    }

    private synchronized String location() throws JSONException {
        locationRequests++;
        JSONObject place = data.getJSONObject("location");
        JSONObject content = new JSONObject()
                .put("point", new JSONObject().put("x", place.getString("x")).put("y", place.getString("y")))
                .put("address_detail", new JSONObject().put("province", place.getString("province"))
                        .put("city", place.getString("city")));
        return new JSONObject().put("status", 0).put("content", content).toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
