/*
 * Fetches a URL with HttpURLConnection, reads the body as UTF-8 text and parses it with org.json.
 * Both public methods share download, which returns text only for HTTP 200, and each failure is
 * logged under the GDM tag. Callers must run these methods off the main thread, where Android
 * refuses network access.
 */
package com.dallalor.android.source;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

//Downloads and parses JSON feeds; every method answers null when the download or the parse fails
public class JSONParser {

    public JSONObject parseJSON(String url) {
        String body = download(url);
        try {
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            Log.e("GDM", "JSONParser - " + url + " is not a JSON object. Error: " + e.getMessage());
            return null;
        }
    }

    //A bare array, or else the content_elements array of the feed object
    public JSONArray parseJSONForArray(String url, boolean bareArray) {
        String body = download(url);
        try {
            if (body == null) {
                return null;
            }
            // With bareArray false, the body must be an object holding a content_elements array; a
            // missing key or a wrong type throws JSONException and so yields null.
            return bareArray ? new JSONArray(body) : new JSONObject(body).getJSONArray("content_elements");
        } catch (JSONException e) {
            Log.e("GDM", "JSONParser - " + url + " holds no feed array. Error: " + e.getMessage());
            return null;
        }
    }

    private String download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows up to 15 s to connect and 10 s between reads; a timeout throws an IOException
            // subclass and so yields null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            // Any status other than 200, e.g. 204 or 404, yields null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("GDM", "JSONParser - " + url + " answered " + connection.getResponseCode());
                return null;
            }
            return readText(connection.getInputStream());
        } catch (IOException e) {
            Log.e("GDM", "JSONParser - " + url + " could not be read. Error: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, after the body has been read or the failure logged.
                connection.disconnect();
            }
        }
    }

    //The whole stream as UTF-8 text; the stream is closed
    static String readText(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which stops the loop; each pass appends
            // only the n bytes actually read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
