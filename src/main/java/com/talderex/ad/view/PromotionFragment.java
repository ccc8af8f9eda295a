/*
 * Shows a promotion splash ad in the shared promote layout. The ad image fades in after an
 * asynchronous load, or a bundled default image fades in if loading fails. View creation also
 * applies the ad's hex background, hides the default bottom area and wires the close button to the
 * listener and the stats. It shows a download entry when the ad carries a redirect URL and an app
 * slogan, and sets the main area's height to the screen width.
 */
package com.talderex.ad.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.ad.R;
import com.talderex.ad.core.AdStatManager;
import com.talderex.ad.image.FailReason;
import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.image.ImageLoadingListener;
import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.utils.Logger;
import com.talderex.ad.utils.Utils;

public class PromotionFragment extends AdBaseFragment {

    private static String TAG = PromotionFragment.class.getSimpleName();

    private ImageView mMainView;
    private View mMainZone;
    private ImageView mCloseView;
    private View mRootView;

    public PromotionFragment(DoubanAds.DoubanAd doubanAdInfo, AdLaunchRes adLaunchRes) {
        super(doubanAdInfo, adLaunchRes);
    }

    private void initView(View view) {
        if(view != null) {
            mRootView = view.findViewById(R.id.frag_pro_root);
            mMainView = view.findViewById(R.id.frag_pro_main);
            mCloseView = view.findViewById(R.id.close_view);
            mMainZone = view.findViewById(R.id.frag_pro_main_zone);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frag_promote, container, false);

        initView(rootView);

        // The background and bottom-area steps have their own try blocks, so a failure there still
        // lets the close button and download entry be wired. An exception from the image request
        // or the close wiring skips the rest of this block.
        try {
            ImageLoader.getInstance().doLoadImage(mAdInfo.contentUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri) {
                }

                @Override
                public void onLoadingFailed(String imageUri, FailReason failReason) {
                    // Unlike the commercial fragment, a failed load keeps the screen open and
                    // shows the bundled default, fading it in over 800 ms just like a successful
                    // load.
                    if (getActivity() != null) {
                        mMainView.setImageResource(R.drawable.promote_main_default);
                        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setDuration(800);
                        mMainView.startAnimation(fadeIn);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, Bitmap loadedImage) {
                    // Only an attached fragment binds the image; a detached one drops the result.
                    if (getActivity() != null) {
                        mMainView.setImageBitmap(loadedImage);
                        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                        fadeIn.setDuration(800);
                        mMainView.startAnimation(fadeIn);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri) {
                }
            });

            try {
                if (!TextUtils.isEmpty(mAdInfo.background) && mAdInfo.background.startsWith("#")) {
                    Logger.d(TAG, String.format("createView() set background get from mAdInfo %s ", mAdInfo.background));
                    mRootView.setBackgroundColor(Color.parseColor(mAdInfo.background));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 隐藏底部的默认 bottom
            try {
                rootView.findViewById(R.id.frag_bottom_view).setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The close is counted even when the activity is gone or no listener is set;
                    // only the callback is skipped.
                    if (getActivity() != null && mListener != null) {
                        mListener.onClose(mAdInfo);
                    }

                    // 添加关闭量统计
                    AdStatManager.getInstance().statClosed(mAdInfo.id);
                }
            });

            showDownloadLayout(rootView);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // 内容区域高度与屏幕宽度一致
        ViewGroup.LayoutParams params = mMainZone.getLayoutParams();
        // Sits outside every try block, so an attached activity and an inflated main zone are
        // required here.
        params.height = Utils.getAppDisplayWidth(getActivity());

        return rootView;
    }

    /**
     * When the condition fails, the entry is made INVISIBLE, which keeps its space. A click on the
     * entry goes through onRedirectBtn, the same callback the commercial button uses, and counts a
     * click.
     */
    private void showDownloadLayout(View rootView) {

        try {
            // 是否显示下载入口由 redirectUrl 以及 appInfo 的 slogan 字段决定
            if (!TextUtils.isEmpty(mAdInfo.redirectUrl) && mAdInfo.appInfo != null
                    && !TextUtils.isEmpty(mAdInfo.appInfo.slogan)) {
                View downloadLayout = rootView.findViewById(R.id.frag_pro_download_layout);
                downloadLayout.setVisibility(View.VISIBLE);
                downloadLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onRedirectBtn(mAdInfo);
                        }

                        // 添加点击量统计
                        AdStatManager.getInstance().statClicked(mAdInfo.id);
                    }
                });

                TextView downloadText = rootView.findViewById(R.id.frag_pro_download_hint);
                downloadText.setText(mAdInfo.appInfo.slogan);

                // The entry fades in over 1000 ms, 200 ms longer than the main image's 800 ms
                // fade.
                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(1000);
                downloadLayout.startAnimation(fadeIn);
            } else {
                rootView.findViewById(R.id.frag_pro_download_layout).setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The colour is logged as a signed int, so opaque white, 0xFFFFFFFF, prints as -1.
     */
    @Override
    public void setBackground(int color){
        if (mRootView != null) {
            try {
                Logger.d(TAG, String.format("setBackground() color %d ", color));
                mRootView.setBackgroundColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
