/*
 * Builds the two ad-server requests on top of the library's Api and parses the answers with the
 * shared Gson. Every request starts from newParams, so the api key and the install id always come
 * first, followed by the call's own fields. requestDoubanAds turns every failure into null.
 * reportAdStat lets ApiError and IOException reach the caller.
 */
package com.talderex.ad.scope;

import static com.talderex.ad.core.Constants.AD_SHOW_PLACE;

import com.talderex.ad.model.AdStatResponse;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.scope.api.Api;
import com.talderex.ad.scope.api.JsonUtils;
import com.talderex.ad.utils.Logger;
import com.talderex.api.ApiError;
import com.talderex.api.http.RequestParams;

import java.io.IOException;

/**
 * The ad server's endpoints: the ad list for the splash place and the stats report. Both send the
 * api key and udid.
 */
public class DoubanAdApi {

    private static final String TAG = DoubanAdApi.class.getSimpleName();
    private static final String PATH_ADS = "/ad/api/ads";
    private static final String PATH_STATS = "/ad/api/stats";

    private final Api mApi;
    /**
     * Zero until setHeigthWidth is called, and sent as 0 until then.
     */
    private int mHeight;
    private int mWidth;

    public DoubanAdApi(Api api) {
        mApi = api;
    }

    /**
     * The screen size in pixels, sent with each ad request.
     */
    public void setHeigthWidth(int height, int width) {
        mHeight = height;
        mWidth = width;
    }

    /**
     * Returns null when the request or the parsing fails, so the caller still reports stats.
     */
    public DoubanAds requestDoubanAds() {
        RequestParams params = newParams();
        params.put("place", AD_SHOW_PLACE);
        params.put("height", String.valueOf(mHeight));
        params.put("width", String.valueOf(mWidth));
        try {
            // The GET url is plain http, the host, PATH_ADS and the encoded query; for example,
            // height 1920 and width 1080 make the query end with "&height=1920&width=1080".
            String json = mApi.get(mApi.url(mApi.getApiHost(), PATH_ADS, false) + "?"
                    + params.encode());
            // Gson returns null for an empty body, which the caller sees the same as a failure.
            return JsonUtils.getGson().fromJson(json, DoubanAds.class);
        } catch (Exception e) {
            Logger.e(TAG, e);
            return null;
        }
    }

    /**
     * @param json the pending stats, sent as the "stats" form field
     */
    public AdStatResponse reportAdStat(String json) throws ApiError, IOException {
        RequestParams params = newParams();
        // RequestParams.encode URL-encodes the json into the form body.
        params.put("stats", json);
        String ret = mApi.post(mApi.url(mApi.getApiHost(), PATH_STATS, false), params);
        Logger.d(TAG, "reportAdStat " + ret);
        // A successful answer with an empty body gives null here rather than an exception.
        return JsonUtils.getGson().fromJson(ret, AdStatResponse.class);
    }

    private RequestParams newParams() {
        RequestParams params = new RequestParams();
        params.put("apikey", mApi.getApiKey());
        params.put("udid", mApi.getUdid());
        return params;
    }
}
