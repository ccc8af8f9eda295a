/*
 * Starts DoubanArtist as the manifest does and calls its Cordova plugins as the page would,
 * through PluginManager.exec. Results come back on the NativeToJsMessageQueue that Bridge.open
 * returns, and exec drains it after idling the main looper. Tests then check started intents,
 * stored preferences, keyboard state, dialogs and toasts. The feedback test also reaches a
 * StubServer set as the HTTP proxy.
 */
package com.talderex.artist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;

import android.app.AlertDialog;
import android.widget.EditText;

import com.talderex.AppTestCase;
import com.talderex.stub.StubServer;

import org.apache.cordova.Bridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The home screen as the manifest starts it, and the plugins as its page calls them through
 * Cordova's PluginManager, configured by res/xml/config.xml.
 */
public class HomeScreenTest extends AppTestCase {

    private ActivityController<DoubanArtist> mController;
    private DoubanArtist mActivity;
    private CordovaWebView mWebView;
    private NativeToJsMessageQueue mQueue;

    @Before
    public void startHome() {
        mController = Robolectric.buildActivity(DoubanArtist.class).setup();
        mActivity = mController.get();
        shadowOf(Looper.getMainLooper()).idle();
        mWebView = (CordovaWebView) mActivity.findViewById(100);
        // Bridge.open hands over the web view's message queue, so plugin results can be read
        // without any JavaScript running.
        mQueue = Bridge.open(mWebView);
    }

    private String exec(String service, String action, String args) {
        // The callback id is service plus action, so a result reads like "S01 Redirectredirect": S
        // or F for success or failure, the keep-callback flag, then Cordova's status, where 1 is
        // OK and 7 is an invalid action.
        mWebView.pluginManager.exec(service, action, service + action, args);
        shadowOf(Looper.getMainLooper()).idle();
        // popAndEncode gives null when nothing is queued, and this turns it into an empty string.
        String messages = mQueue.popAndEncode(false);
        return messages == null ? "" : messages;
    }

    @Test
    public void loadsStartPageAndPausesPlayerOnCall() {
        assertEquals("file:///android_asset/www/index.html",
                shadowOf(mWebView).getLastLoadedUrl());
        assertTrue(ShadowLog.getLogsForTag("MobileStat").toString().contains("onResume"));

        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call is expected to pause the page's player by loading a javascript: URL.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals("javascript:window.player.pause()", shadowOf(mWebView).getLastLoadedUrl());

        // After destroy the call listener must be gone, so a later call state leaves the last
        // loaded URL as it was.
        mController.pause().stop().destroy();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNotEquals("javascript:window.player.pause()", shadowOf(mWebView).getLastLoadedUrl());
    }

    @Test
    public void socialSharing() {
        String ok = exec("SocialSharing", "shareSong",
                "[\"7\",\"Song\",\"\",\"42\",\"Singer\",\"http://img.talderex.com/c.jpg\"]");
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared link is expected to be built from the fourth and first arguments, 42 and 7.
        assertEquals("http://site.talderex.com/42/?s=7", share.getStringExtra("rec_url"));
        assertEquals(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra("rec_title"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Singer"));
        assertTrue(share.getBooleanExtra("rec_douban", false));
        assertFalse(ok.contains("F07"));

        // With too few arguments, the action fails with status 7 and starts no activity.
        assertTrue(exec("SocialSharing", "shareSong", "[\"7\",\"Song\"]").contains("F07 SocialSharingshareSong"));
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());

        // setupAccount stores the id, name and expiry through SharedPreferenceUtils; the empty
        // third argument is not checked.
        assertTrue(exec("SocialSharing", "setupAccount", "[\"123\",\"Ann\",\"\",\"2027-01-01\"]")
                .contains("S01 SocialSharingsetupAccount"));
        assertEquals("123", SharedPreferenceUtils.getString(mActivity, Constants.KEY_USER_ID));
        assertEquals("Ann", SharedPreferenceUtils.getString(mActivity, Constants.KEY_USER_NAME));
        assertEquals("2027-01-01", SharedPreferenceUtils.getString(mActivity, Constants.KEY_EXPIRED));
    }

    @Test
    public void redirectOpensUrl() {
        assertTrue(exec("Redirect", "redirect", "[\"http://site.talderex.com/42\"]").contains("S01 Redirectredirect"));
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://site.talderex.com/42", view.getDataString());
    }

    @Test
    public void softKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        exec("SoftKeyBoard", "show", "[]");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        exec("SoftKeyBoard", "hide", "[]");
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // toggle is not an action SoftKeyBoard handles, so it fails with status 7.
        assertTrue(exec("SoftKeyBoard", "toggle", "[]").contains("F07 SoftKeyBoardtoggle"));
    }

    @Test
    public void feedbackReachesHelpServer() throws Exception {
        StubServer server = StubServer.start(0, new File("none.json"), new File("."));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            // S11 shows the callback is kept, so the panel can answer later.
            assertTrue(exec("FeedBack", "showFeedbackPanel", "[\"42\"]").contains("S11 FeedBackshowFeedbackPanel"));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Sending empty content shows a toast, and the kept callback is then answered with the
            // number 2 and released.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(mActivity.getString(R.string.send_content_cannot_empty), ShadowToast.getTextOfLatestToast());
            assertTrue(mQueue.popAndEncode(false).contains("S01 FeedBackshowFeedbackPanel n2"));

            ((EditText) dialog.findViewById(R.id.feed_content)).setText("Great songs");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            String sent = mActivity.getString(R.string.send_successful);
            // The send finishes asynchronously; for up to 250 rounds of 20 ms the looper is idled
            // until the success toast appears.
            for (int i = 0; i < 250 && !sent.equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(sent, ShadowToast.getTextOfLatestToast());
            assertEquals(1, server.feedbacks.size());
            assertEquals("Great songs", server.feedbacks.get(0).get("content"));
            // The user id given to showFeedbackPanel goes along with the feedback, and the dialog
            // closes after a successful send.
            assertEquals("42", server.feedbacks.get(0).get("user"));
            assertFalse(dialog.isShowing());
        } finally {
            server.stop();
        }
    }
}
