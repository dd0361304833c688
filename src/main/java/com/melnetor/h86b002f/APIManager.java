package com.melnetor.h86b002f;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station server's JSON data.
 */
public class APIManager {
    /** The station server; the stream, logo and JSON data all live under it. */
    public static final String SERVER_URL = "http://localhost:8080/";

    /**
     * GET of SERVER_URL + name, parsed as a JSONObject; null on any I/O or JSON failure.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + name).openConnection();
            try {
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1; ) body.write(buffer, 0, n);
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
