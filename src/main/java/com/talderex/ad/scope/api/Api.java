/*
 * A subclass of the shared HTTP client that adds the install's udid, a replaceable host and
 * optional request logging. Every get and post passes through the overridden request, so the debug
 * log covers both.
 */
package com.talderex.ad.scope.api;

import android.content.Context;

import com.talderex.ad.utils.Logger;
import com.talderex.api.ApiError;

import java.io.IOException;

/**
 * The ad server's client: the shared Api plus the install's udid, the ad server host and a debug
 * switch that logs every request with its answer.
 */
public class Api extends com.talderex.api.Api {

    private static final String TAG = Api.class.getSimpleName();
    private static final String DEFAULT_API_HOST = "api.talderex.com";

    private final String mUdid;
    /**
     * DoubanAdApi reads this for every url, so setApiHost changes all later requests.
     */
    private String mApiHost = DEFAULT_API_HOST;
    private boolean mDebug;

    public Api(Context context, String apiKey, String secret, String redirectUri, String udid) {
        super(context, apiKey, secret, redirectUri);
        mUdid = udid;
    }

    public String getUdid() {
        return mUdid;
    }

    public String getApiHost() {
        return mApiHost;
    }

    /**
     * Replaces the default host; "host:port" is accepted.
     */
    public void setApiHost(String apiHost) {
        mApiHost = apiHost;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    @Override
    protected String request(String method, String url, String form) throws ApiError, IOException {
        String body = super.request(method, url, form);
        if (mDebug) {
            // Logged only after a successful answer; when super throws ApiError or IOException,
            // nothing is logged here.
            Logger.d(TAG, method + " " + url + (form == null ? "" : " " + form) + " -> " + body);
        }
        return body;
    }
}
