/*
 * A loopback HTTP server that the tests start in-process. Every call to start() reloads
 * settings.json and servers.json and clears refusal and reportedIps, but the HttpServer is bound
 * only on the first call, so all tests share one port and one server while each gets fresh data.
 * Requests to /api must carry the signature for the current or the previous UTC hour and are then
 * dispatched on their command field. initialize copies settings on every request, so a test's
 * edits take effect on the next launch.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's backend server (the original is gone): one HTTP server on this machine's
 * loopback. It checks each request's signature, answers initialize from the data files beside it
 * (with the configs encrypted as the app decrypts them) and err_ip, and serves every URL it hands
 * out. Runs in-process (start()) or alone (main).
 */
public class Backend {
    public static final int PORT = 28480;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    /** The settings initialize answers with; a test may change them. */
    public static JSONObject settings;
    /** The servers, in plain text; a test may change them. */
    public static JSONArray servers;
    /** When set, initialize answers this error body. */
    public static String refusal;
    /** The ips that err_ip reported. */
    public static final List<String> reportedIps = new ArrayList<>();
    private static final Secrets secrets = new Secrets();
    private static HttpServer server;

    public static void main(String[] args) throws IOException, JSONException {
        start();
        System.out.println("backend on " + BASE);
    }

    /** Starts the server once and (re)loads its data. */
    public static synchronized void start() throws IOException, JSONException {
        settings = new JSONObject(data("settings.json"));
        servers = new JSONArray(data("servers.json"));
        refusal = null;
        reportedIps.clear();
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/api", Backend::api);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                answer(exchange, 200, bytes(path.substring(5)));
            } else {
                answer(exchange, 200, ("{\"path\":\"" + path + "\",\"ip\":\"127.0.0.1\"}").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    private static String data(String name) {
        return new String(bytes(name), StandardCharsets.UTF_8).replace("BASE", BASE).replace("PORT", String.valueOf(PORT));
    }

    private static byte[] bytes(String name) {
        try (InputStream in = Backend.class.getResourceAsStream(name)) {
            return in == null ? new byte[0] : in.readAllBytes();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static void api(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        JSONObject reply;
        try {
            if (!signatureFor(0).equals(form.get("auth")) && !signatureFor(-3600_000L).equals(form.get("auth"))) {
                reply = new JSONObject().put("result", "error").put("body", "Invalid signature");
            } else if ("err_ip".equals(form.get("command"))) {
                synchronized (reportedIps) {
                    reportedIps.add(form.get("ip"));
                }
                reply = new JSONObject().put("result", "success");
            } else if (!"initialize".equals(form.get("command"))) {
                reply = new JSONObject().put("result", "error").put("body", "Unknown command");
            } else if (refusal != null) {
                reply = new JSONObject().put("result", "error").put("body", refusal);
            } else {
                reply = initialize("fa".equals(form.get("lang")) ? "fa" : "en");
            }
        } catch (JSONException | GeneralSecurityException e) {
            answer(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject initialize(String lang) throws JSONException, GeneralSecurityException {
        JSONObject reply = new JSONObject(settings.toString()).put("result", "success");
        reply.put("lang_content", new JSONObject(data("lang_" + lang + ".json")));
        reply.put("lang_list", new JSONArray(data("languages.json")));
        JSONArray list = new JSONArray();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject plain = servers.getJSONObject(i);
            list.put(new JSONObject()
                    .put("ip", plain.getString("ip"))
                    .put("config", appLayer(plain.getString("config")))
                    .put("ray_config", encrypt(appLayer(plain.getString("ray_config")),
                            secrets.getc5c3b6f1606c45e7462a4fb4babec5f1("") + "." + secrets.getfc96fdf7c6c6fa130dfdbc406b26e68a("") + "." + secrets.get294ef20e05970de0c3cecab7e7456f65(""),
                            secrets.getfb39e04e45558c0481b428be4277f04c("") + "." + secrets.getf592b0b72720d22def62f7f174831e74("") + "." + secrets.get0907a9e8d3d05cafbb0ed6e92b26a932("")))
                    .put("ray_config_options", plain.getJSONObject("ray_config_options"))
                    .put("data_tunnel", encrypt(appLayer(plain.getJSONObject("data_tunnel").toString()),
                            secrets.get4c0a51c7cda8932593d21e274efd1dff("") + "." + secrets.get0cd0ec5955f325c7587f7bda4554bcd6("") + "." + secrets.get16498eb79686a2dc2c552b15c2c1f7a0(""),
                            secrets.get5c61c34891ec5879f6d658a16cf14e99("") + "." + secrets.get92a03cf1fe62000e7ec664610003135c("") + "." + secrets.getfe85113606297a309881305f512359e7(""))));
        }
        return reply.put("server_list", list);
    }

    /** The layer the app's decryptData takes off. */
    private static String appLayer(String text) throws GeneralSecurityException {
        return encrypt(text, secrets.get6cf9409a3d91e55057d28a9114b6747a("") + "openvpnMainActivity", "thisToast" + secrets.getb65b9f0ca59ce4652474c1aa7e0f15ba(""));
    }

    /** AES/CBC/PKCS5Padding, key SHA-256 of the key text, IV MD5 of the iv text, Base64 out. */
    static String encrypt(String text, String key, String iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                new IvParameterSpec(MessageDigest.getInstance("MD5").digest(iv.getBytes(StandardCharsets.UTF_8))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The app's request signature for this UTC hour, shifted by the given milliseconds. */
    private static String signatureFor(long shift) throws GeneralSecurityException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String input = secrets.getc5c3b6f1606c45e7462a4fb4babec5f1("") + format.format(new Date(System.currentTimeMillis() + shift)) + secrets.get4b01a51dee9e3a205824aea188bb4a02("");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(input.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
