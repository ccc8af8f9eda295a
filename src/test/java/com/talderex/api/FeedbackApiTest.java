/*
 * Checks FeedbackApi and Api.post against a StubServer reached as the HTTP proxy. The server
 * records each feedback post's form fields and answers unknown paths with an error.
 */
package com.talderex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talderex.AppTestCase;
import com.talderex.api.http.RequestParams;
import com.talderex.api.scope.FeedbackApi;
import com.talderex.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

/**
 * Feedback posts and error answers, as the stand-in servers (the HTTP proxy) see them.
 */
public class FeedbackApiTest extends AppTestCase {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private StubServer mServer;
    private Api mApi;

    @Before
    public void startServer() throws Exception {
        // The ads file is absent; only the feedback and error paths are used.
        mServer = StubServer.start(0, new File(mTmp.getRoot(), "none.json"), mTmp.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.port()));
        mApi = new Api(RuntimeEnvironment.getApplication(), null, null, "http://music.talderex.com");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void feedbackSendsContentAndQtypeAndOnlyNonBlankFields() throws Exception {
        FeedbackApi api = new FeedbackApi(mApi);
        // A blank user, a null title and an empty version are all expected to be left out. The
        // content mixes non-ASCII text with &, = and +, which must survive form encoding
        // unchanged.
        api.feedback(" ", null, "歌词不对 & a=b+c", FeedbackApi.ANDROID_ARTIST, "");
        api.feedback("42", "Title", "ok", FeedbackApi.ANDROID_FM, "1.0");

        // qtype carries the product's code: 45 for ANDROID_ARTIST here and 31 for ANDROID_FM in
        // the second post.
        assertEquals(Map.of("content", "歌词不对 & a=b+c", "qtype", "45"), mServer.feedbacks.get(0));
        assertEquals(Map.of("user", "42", "title", "Title", "content", "ok", "qtype", "31",
                "version", "1.0"), mServer.feedbacks.get(1));
    }

    @Test
    public void errorAnswerIsApiError() throws Exception {
        try {
            mApi.post(mApi.url("help.talderex.com", "/help/api/gone", false), new RequestParams());
            fail();
        } catch (ApiError e) {
            // The 404 status and the server's body both travel in the ApiError.
            assertEquals(404, e.getStatus());
            assertEquals("no POST /help/api/gone", e.getBody());
        }
    }
}
