/*
 * Drives the splash screen inside one container of a FragmentActivity. It swaps in either the
 * default fragment or an ad fragment. It turns the ad fragment's image and button clicks into VIEW
 * intents for the ad's urls. It moves on to the next activity when the ad is closed or its time
 * runs out. mOnRedirect links these paths: once a redirect has opened another app's page, the
 * timed close no longer leaves the splash.
 */
package com.talderex.ad.core;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.talderex.ad.R;
import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.utils.AdFragmentCreator;
import com.talderex.ad.utils.Logger;
import com.talderex.ad.view.AdBaseFragment;

/**
 * 启动页的控制: 在 containerId 中展示默认界面或广告，关闭时跳转到 nextActivityClass
 */
public class LaunchController {

    private static final String TAG = LaunchController.class.getSimpleName();

    private FragmentActivity mActivity;
    private int mContainerId;
    private AdLaunchRes mAdLaunchRes;
    /**
     * Activity class that goNext starts.
     */
    private Class mNextActivityClass;
    /**
     * Set only by a redirect that started, or by setOnRedirect.
     */
    private boolean mOnRedirect;

    public LaunchController(FragmentActivity activity, int containerId, AdLaunchRes adLaunchRes,
            Class nextActivityClass) {
        mActivity = activity;
        mContainerId = containerId;
        mAdLaunchRes = adLaunchRes;
        mNextActivityClass = nextActivityClass;
    }

    /**
     * True after an ad click has opened its page outside the app, until launchAd resets it.
     */
    public boolean isOnRedirect() {
        return mOnRedirect;
    }

    public void setOnRedirect(boolean onRedirect) {
        mOnRedirect = onRedirect;
    }

    public void showDefault() {
        showFragment(AdFragmentCreator.createDefaultFragment(mAdLaunchRes));
    }

    public void showAd(DoubanAds.DoubanAd doubanAd) {
        AdBaseFragment fragment = AdFragmentCreator.createAdFragment(doubanAd, mAdLaunchRes);
        fragment.setFragmentListener(new AdBaseFragment.FragmentListener() {
            @Override
            public void onRedirectImg(DoubanAds.DoubanAd doubanAdInfo) {
                // An image click uses redirectUrl and a button click uses appRedirectUrl; redirect
                // ignores an empty one.
                redirect(doubanAdInfo.redirectUrl);
            }

            @Override
            public void onRedirectBtn(DoubanAds.DoubanAd doubanAdInfo) {
                redirect(doubanAdInfo.appRedirectUrl);
            }

            @Override
            public void onClose(DoubanAds.DoubanAd doubanAdInfo) {
                // An explicit close moves on at once, whatever mOnRedirect says.
                goNext();
            }
        });
        showFragment(fragment);
    }

    /**
     * Does nothing while a redirect is pending: the user is on the ad's page.
     */
    public void autoClose(DoubanAds.DoubanAd doubanAd) {
        if (!mOnRedirect) {
            goNext();
        }
    }

    private void showFragment(AdBaseFragment fragment) {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // The fade animations are set before replace so that they apply to it.
        ft.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
        ft.replace(mContainerId, fragment);
        // Allowing state loss keeps the commit from throwing when it runs after the activity has
        // saved its state.
        ft.commitAllowingStateLoss();
    }

    /**
     * Starts the next activity and finishes this one, once.
     */
    private void goNext() {
        // isFinishing turns a second call, such as a close followed by autoClose, into a no-op, so
        // the next activity starts only once.
        if (!mActivity.isFinishing()) {
            mActivity.startActivity(new Intent(mActivity, mNextActivityClass));
            mActivity.finish();
        }
    }

    private void redirect(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Logger.d(TAG, " redirect " + url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK opens the page in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
            // Set only after startActivity returns. A url that no app can open throws
            // ActivityNotFoundException, which is caught below and leaves autoClose working.
            mOnRedirect = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
