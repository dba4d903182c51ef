package com.solrivik;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The local Parse Server that server/start runs, as server/config.json describes it. */
final class Backend {

    static final JSONObject CONFIG;
    private static boolean applicationIdSet = false;

    static {
        try {
            CONFIG = new JSONObject(new String(Files.readAllBytes(Paths.get("server/config.json")), UTF_8));
        } catch (IOException | JSONException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Calls setApplicationId as the game does at start: Parse allows it once per JVM. */
    static void setApplicationId() throws JSONException {
        if (!applicationIdSet) {
            ParseManagerHelper.setApplicationId(CONFIG.getString("appId"),
                CONFIG.getString("clientKey"), RuntimeEnvironment.getApplication());
            applicationIdSet = true;
        }
    }

    /** A REST call with the master key, for making test data: body is a JSONObject or a file's bytes. */
    static JSONObject rest(String method, String path, Object body) throws IOException, JSONException {
        HttpURLConnection http =
            (HttpURLConnection) new URL(CONFIG.getString("serverURL") + "/" + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("X-Parse-Application-Id", CONFIG.getString("appId"));
        http.setRequestProperty("X-Parse-Master-Key", CONFIG.getString("masterKey"));
        if (body != null) {
            boolean file = body instanceof byte[];
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", file ? "application/octet-stream" : "application/json");
            http.getOutputStream().write(file ? (byte[]) body : body.toString().getBytes(UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }
}
