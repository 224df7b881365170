/*
 * Wraps HttpURLConnection for two request shapes. post sends the params as a form body and reports
 * only success; get sends them as the query and returns the answer's body. Both pass the url
 * through resolve, form-encode with encode, open with fixed timeouts, read the body with readBody
 * and disconnect in finally. IOExceptions are logged and become false or null.
 */
package io.tracking.sdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import app.config.ConfigKeys;

/**
 * Sends the SDK's requests. When the system property named by ConfigKeys.baseHostKey is set, its
 * value (e.g. "http://127.0.0.1:8080") replaces the scheme and host of every URL; unset, URLs are
 * used as given.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    /**
     * Used as both the connect and the read timeout, each on its own, so one request can take
     * longer than 15 s in all.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Posts the params form-encoded with the given headers. True on a 2xx answer.
     */
    public boolean post(String url, Map<String, String> params, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            // The body is encoded before the connection opens, so its byte length is known for
            // fixed-length streaming.
            byte[] body = encode(params).getBytes("UTF-8");
            connection = open(resolve(url));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // The body is read and discarded; only the status decides the result, so any non-2xx
            // status gives false.
            int code = connection.getResponseCode();
            readBody(connection, code);
            return code >= 200 && code < 300;
        } catch (IOException e) {
            Log.e(TAG, "POST " + url + " failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the params as the query. The body on a 2xx answer, else null.
     */
    public String get(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            String target = resolve(url);
            String query = encode(params);
            // An empty query, as from null or all-null params, adds no "?". A url that already has
            // a query gets the params after "&".
            if (!query.isEmpty()) {
                target += (target.contains("?") ? "&" : "?") + query;
            }
            connection = open(target);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            String body = readBody(connection, code);
            return code >= 200 && code < 300 ? body : null;
        } catch (IOException e) {
            Log.e(TAG, "GET " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        return connection;
    }

    private static String resolve(String url) {
        String base = System.getProperty(ConfigKeys.baseHostKey);
        if (base == null || base.isEmpty()) {
            return url;
        }
        // Only the raw path and raw query of url survive, so scheme, host, port, user info and
        // fragment come from the base or are dropped. A path /v0/event with query a=1 becomes the
        // base plus "/v0/event?a=1". When the property is set, url must parse with URI.create, or
        // an IllegalArgumentException escapes post and get.
        URI uri = URI.create(url);
        String rest = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            rest += "?" + uri.getRawQuery();
        }
        // Trailing slashes on the base are stripped so the path's leading slash is not doubled.
        return base.replaceAll("/+$", "") + rest;
    }

    /**
     * Form-encodes the params; a param whose value is null is left out.
     */
    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Entries are written in the map's iteration order; a null key is skipped just as a
            // null value is.
            if (param.getKey() == null || param.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Names and values are both encoded, with a space as "+": the entry "a b" to "1&2"
            // gives "a+b=1%262".
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String readBody(HttpURLConnection connection, int code) throws IOException {
        // From 400 up the body is on the error stream; that stream may be null, which gives an
        // empty body.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the answer names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
