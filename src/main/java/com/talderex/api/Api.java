/*
 * A thin HTTP client. url builds the address, and get and post both go through one request method.
 * request opens the connection, sets the user agent, writes an optional form body and reads the
 * answer as text. A status of 400 or above becomes an ApiError carrying the error body, and
 * transport failures come out as IOException. Subclasses override request to observe each call, as
 * the ad library's Api does.
 */
package com.talderex.api;

import android.content.Context;

import com.talderex.api.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client for the company's APIs over HttpURLConnection, so the JVM's proxy settings apply.
 * Bodies are read and sent as UTF-8.
 */
public class Api {

    private final String mApiKey;
    /**
     * Null until setUserAgent is called; read on every request.
     */
    private String mUserAgent;

    /**
     * The context, secret and redirect uri belong to the OAuth login, which none of the callers
     * uses, so they are not kept.
     */
    public Api(Context context, String apiKey, String secret, String redirectUri) {
        mApiKey = apiKey;
    }

    public String getApiKey() {
        return mApiKey;
    }

    /**
     * Sent as the User-Agent header of every request; null keeps the platform's.
     */
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * @param path starts with "/"
     * @param https https when true, else http
     */
    public String url(String host, String path, boolean https) {
        return (https ? "https://" : "http://") + host + path;
    }

    public String get(String url) throws ApiError, IOException {
        // A null form sends no body and no Content-Type.
        return request("GET", url, null);
    }

    /**
     * Sends params as an application/x-www-form-urlencoded UTF-8 body and returns the answer.
     */
    public String post(String url, RequestParams params) throws ApiError, IOException {
        return request("POST", url, params.encode());
    }

    /**
     * Throws ApiError for a status of 400 or above, and IOException on transport errors.
     */
    protected String request(String method, String url, String form) throws ApiError, IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The method is set before the body is written or the status read, since the
            // connection connects on getOutputStream or getResponseCode.
            conn.setRequestMethod(method);
            if (mUserAgent != null) {
                conn.setRequestProperty("User-Agent", mUserAgent);
            }
            if (form != null) {
                // setDoOutput allows getOutputStream; the stream is closed before the status is
                // read, so the whole body is sent first.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            // getErrorStream is null when an error answer has no body.
            String body = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // For example, a 404 with body "x" throws an ApiError whose message is "HTTP 404: x";
            // any status below 400 returns its body.
            if (status >= 400) {
                throw new ApiError(status, body);
            }
            return body;
        } finally {
            // disconnect runs in finally, after success, ApiError and IOException alike.
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // A null stream reads as an empty body.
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
            // Bytes are decoded as UTF-8 only after the whole body is read, so a character split
            // across two buffer reads stays whole.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
