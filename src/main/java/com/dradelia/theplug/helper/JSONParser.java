/*
 * Sends the given name-value pairs as a URL-encoded POST body and parses the whole reply text as
 * one JSONObject. Any exception along the way, from encoding through connecting, reading or
 * parsing, is logged and turned into a null return, and the connection is disconnected in every
 * case.
 */
package com.dradelia.theplug.helper;

import com.dradelia.theplug.app.ThePlugLog;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Posts form fields to a URL and reads the JSON object it answers; null on any failure.
 */
public class JSONParser {

    private static final String TAG = JSONParser.class.getSimpleName();

    public JSONObject getJSONFromUrl(String url, List<BasicNameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // Pairs are joined in list order. For example, ("id", "5") and ("q", "a b") give
            // id=5&q=a+b, and a null value is sent empty, as q=. An empty list sends an empty
            // body.
            for (BasicNameValuePair pair : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            // For an HTTP error status getInputStream throws, and the catch turns that into null.
            // The body is collected in full before decoding, so a UTF-8 character split across two
            // 4096-byte reads still decodes correctly.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                reply.write(buffer, 0, read);
            }
            in.close();
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            ThePlugLog.e(TAG, "Request failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
