/*
 * Shows a splash screen that moves on to the home activity after one second unless an ad fragment
 * is delivered first. All timing runs through one Handler, and each scheduling call clears every
 * pending message, so only the latest plan is live: either go home, or show the ad and then go
 * home after its duration. The ad manager hands over the fragment through a callback, and the
 * fragment's listener can close the ad early or follow its links.
 */
package com.talderex.artist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import com.talderex.ad.core.DoubanAdManager;
import com.talderex.ad.core.DoubanAdManager.FragmentCreateListener;
import com.talderex.ad.model.DoubanAds.DoubanAd;
import com.talderex.ad.view.AdBaseFragment;

public class SplashActivity extends FragmentActivity {

    private static final String TAG = "SplashActivity";
    private final boolean DEBUG = false;

    private static final long DEFAULT_SPLASH_TIME = 1000;

    private static final int MSG_SHOW_HOME_ACTIVITY = 0;
    private static final int MSG_SHOW_AD_FRAGMENT = 1;

    /**
     * Wall-clock time at creation, used to count the ad's loading time against the default splash
     * time.
     */
    private long mStart;
    private AdBaseFragment mAdFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        mStart = System.currentTimeMillis();

        loadAdFragment();

        sendShowHome(DEFAULT_SPLASH_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing pending messages stops a delayed message from starting the home activity after
        // this one is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        mAdFragment = null;
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_HOME_ACTIVITY:
                    gotoHomeActivity();
                    break;
                case MSG_SHOW_AD_FRAGMENT:
                    showAdFragment();
                    // arg1 carries the ad's display duration, so home opens that many milliseconds
                    // after the ad appears.
                    sendShowHome(msg.arg1);
                    break;

                default:
                    break;
            }
        }
    };

    private void showAdFragment() {
        // The callback can set the fragment after finishing has begun, so a finishing activity
        // skips the transaction.
        if (mAdFragment != null && !isFinishing()) {
            mAdFragment.setFragmentListener(new AdFragmentListener());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            ft.replace(android.R.id.content, mAdFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The message can arrive after state has been saved, where a plain commit would throw.
            ft.commitAllowingStateLoss();
        }
    }

    private void loadAdFragment() {
        DoubanAdManager.getInstance(this).doCreateAdFragment(new FragmentCreateListener() {

            @Override
            public void onSuccess(AdBaseFragment fragment) {
                try {
                    mAdFragment = fragment;
                    if (fragment != null && !isFinishing()) {
                        DoubanAd ad = fragment.getDoubanAdInfo();
                        if (ad != null) {
                            String name = "ad_id:" + ad.id + ",type:" + ad.type;
                            Event.recordEvent(SplashActivity.this, Event.SHOW_AD, name);
                            long duration = DEFAULT_SPLASH_TIME;
                            // A non-positive ad duration falls back to the default of one second.
                            if (ad.duration > 0) {
                                duration = ad.duration;
                            }
                            long delta = System.currentTimeMillis() - mStart;
                            // The delay is what remains of the default splash time. For example,
                            // an ad ready 300 ms after start is shown 700 ms later, and a delay of
                            // zero or below shows the ad at once.
                            long delay = DEFAULT_SPLASH_TIME - delta;
                            sendShowAd(delay, duration);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int errorCode) {
                Log.e(TAG, "createDouban AdFragment onFailed, code:" + errorCode);
            }
        });
    }

    private class AdFragmentListener implements AdBaseFragment.FragmentListener {

        @Override
        public void onClose(DoubanAd ad) {
            // Closing the ad goes home immediately and cancels any scheduled message.
            sendShowHome(0);
        }

        @Override
        public void onRedirectImg(DoubanAd ad) {
            if (ad != null && !TextUtils.isEmpty(ad.redirectUrl)) {
                Event.recordEvent(SplashActivity.this, Event.CLICK_AD_IMAGE, ad.redirectUrl);
                gotoExternalActivity(ad.redirectUrl);
            }
        }

        @Override
        public void onRedirectBtn(DoubanAd ad) {
            if (ad != null && !TextUtils.isEmpty(ad.appRedirectUrl)) {
                Event.recordEvent(SplashActivity.this, Event.CLICK_AD_BUTTON, ad.appRedirectUrl);
                handleExternalUrl(ad.appRedirectUrl);
            }
        }
    }

    // Douban app links are downloaded directly; anything else is opened externally.
    private void handleExternalUrl(String url) {
        // HTML-escaped ampersands are unescaped first, so a=1&amp;b=2 becomes a=1&b=2.
        String formalUrl = url.replace("&amp;", "&");
        String PATTERN_URL_DOUBANAPP = "https?://(.*)talderex.com/doubanapp(.*)";
        // The regex matches the domain text anywhere after the scheme. isDoubanAppUrl also
        // requires the domain to be the parsed host and /doubanapp to be the path prefix.
        if (formalUrl.matches(PATTERN_URL_DOUBANAPP) && isDoubanAppUrl(formalUrl)) {
            DoubanArtistApplication.getDownloader().download(formalUrl);
        } else {
            gotoExternalActivity(formalUrl);
        }
    }

    private static boolean isDoubanAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        // URLs with user info are rejected so that text before an @ is not taken for the host. The
        // host is compared case-insensitively and must be the domain or a subdomain of it:
        // cdn.talderex.com passes, nottalderex.com fails.
        if (TextUtils.isEmpty(host) || path == null || uri.getUserInfo() != null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        boolean doubanHost = host.equals("talderex.com") || host.endsWith(".talderex.com");
        return doubanHost && path.startsWith("/doubanapp");
    }

    private void gotoExternalActivity(String uriString) {
        try {
            Intent externalActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            externalActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(externalActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoHomeActivity() {
        Intent intent = new Intent(SplashActivity.this, DoubanArtist.class);
        startActivity(intent);
        finish();
    }

    private void sendShowHome(long delay) {
        // Cancels any pending ad or home message, so repeated calls never queue two navigations.
        mHandler.removeCallbacksAndMessages(null);
        if (delay > 0) {
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_HOME_ACTIVITY, delay);
        } else {
            mHandler.sendEmptyMessage(MSG_SHOW_HOME_ACTIVITY);
        }
    }

    private void sendShowAd(long delay, long duration) {
        Message msg = mHandler.obtainMessage(MSG_SHOW_AD_FRAGMENT);
        msg.arg1 = (int) duration;
        // The new message is not queued yet, so this clear keeps it. Clearing also cancels the
        // one-second home message, which lets the ad's duration decide when home opens.
        mHandler.removeCallbacksAndMessages(null);
        if (delay > 0) {
            mHandler.sendMessageDelayed(msg, delay);
        } else {
            mHandler.sendMessage(msg);
        }
    }
}
