/*
 * Hosts the Cordova web app. On create it initialises Cordova, registers a call-state listener and
 * sets up statistics, then loads the configured start page. Resume and pause are forwarded to two
 * statistics agents, and destroy unregisters the listener. While a call rings or is answered, the
 * listener runs a script in the web view that pauses its player.
 */
package com.talderex.artist;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.talderex.amonsul.MobileStat;
import com.umeng.analytics.MobclickAgent;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class DoubanArtist extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before loadUrl, because it sets up the web view that both the start URL
        // and the call listener's scripts use.
        super.init();
        initTelephonyListener();
        initMobileStat();
        super.loadUrl(Config.getStartUrl());

    }

    @Override
    public void onResume() {
        super.onResume();
        recordOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        recordOnPause();
    }

    @Override
    public void onDestroy() {
        TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Listening again with LISTEN_NONE on the same listener object stops call updates, so no
        // script is pushed into a web view that is being torn down.
        teleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    private void initMobileStat() {
        // The preference read returns an empty string when no id is stored, which takes the plain
        // init branch.
        String userId = SharedPreferenceUtils.getString(this, Constants.KEY_USER_ID);
        debug("initMobileState, userId:" + userId);

        if (TextUtils.isEmpty(userId)) {
            MobileStat.init(this);
        } else {
            long id = 0;
            try {
                id = Long.parseLong(userId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (id > 0) {
                MobileStat.initWithInfo(this, id);
            } else {
                MobileStat.init(this);
            }
        }
    }

    private void recordOnResume() {
        MobileStat.onResume(this);
        // umeng
        MobclickAgent.onResume(this);
    }

    private void recordOnPause() {
        MobileStat.onPause(this);
        // umeng
        MobclickAgent.onPause(this);
    }

    private void initTelephonyListener() {
        TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        teleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Created with the activity instance, so it already exists when onCreate registers it and when
     * onDestroy unregisters the same object.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // 无任何状态（电话挂断）
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(CordovaActivity.TAG, "TelephonyManager state is CALL_STATE_IDLE");
                    break;
                // 接起电话
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(CordovaActivity.TAG, "TelephonyManager state is CALL_STATE_OFFHOOK");
                    // pause music
                    appView.loadUrl("javascript:window.player.pause()");
                    break;
                // 来电话
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(CordovaActivity.TAG, "TelephonyManager state is CALL_STATE_RINGING");
                    // pause music
                    appView.loadUrl("javascript:window.player.pause()");
                    break;
                default:
                    super.onCallStateChanged(state, incomingNumber);
            }
        }
    };

    private void debug(String msg) {
    }

}
