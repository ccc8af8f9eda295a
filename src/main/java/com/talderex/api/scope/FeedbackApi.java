/*
 * Builds a form of feedback fields and posts it through the shared Api to the help host's
 * questions path. The optional user, title and version are sent only when they are non-blank,
 * while content and the numeric question type are always added. Errors from the post reach the
 * caller unchanged.
 */
package com.talderex.api.scope;

import com.talderex.api.Api;
import com.talderex.api.ApiError;
import com.talderex.api.http.RequestParams;

import java.io.IOException;

public class FeedbackApi {
    private static final String TAG = FeedbackApi.class.getName();
    private static final String FEEDBACK_API_HOST = "help.talderex.com";

    public static final int ANDROID_ONLINE = 61;
    public static final int ANDROID_FM = 31;
    public static final int ANDROID_TIMELINE = 13;
    public static final int ANDROID_GROUP = 11;
    public static final int ANDROID_READ = 21;
    public static final int ANDROID_ARTIST = 45;
    public static final int ANDROID_MOVIE = 41;
    public static final int ANDROID_WAYMEET = 71;

    private final Api api;

    public FeedbackApi(Api api) {
        this.api = api;
    }

    /**
     * A blank value such as "  " is skipped, but a non-blank one is sent untrimmed, so " bob "
     * goes out with its spaces.
     */
    public void feedback(String user, String title, String content, int qtype, String version) throws ApiError, IOException {
        RequestParams params = new RequestParams();
        if (user != null && !user.trim().equals("")) {
            params.put("user", user);
        }
        if (title != null && !title.trim().equals("")) {
            params.put("title", title);
        }
        params.put("content", content);
        params.put("qtype", String.valueOf(qtype));
        if (version != null && !version.trim().equals("")) {
            params.put("version", version);
        }
        api.post(api.url(FEEDBACK_API_HOST, "/help/api/questions", false), params);
    }
}
