/*
 * Shows a commercial splash ad. The layout is inflated and the ad image loads asynchronously; on
 * success the image, and optionally a redirect button, become clickable when the ad is marked
 * clickable. A failed load finishes the host activity. The ad's hex background and a corner mark
 * from the launch resources are applied during view creation. setCornerMark, showCornerMark and
 * hideCornerMark let the host change the mark afterwards.
 */
package com.talderex.ad.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.ad.R;
import com.talderex.ad.core.AdStatManager;
import com.talderex.ad.image.FailReason;
import com.talderex.ad.image.ImageLoader;
import com.talderex.ad.image.ImageLoadingListener;
import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.model.DoubanAds;

public class CommercialFragment extends AdBaseFragment {

    private ImageView mMainView;
    private ImageView mCornerMarkView;
    private View mRootView;
    private TextView mRedirectBtn;
    private View mRedirectBtnLayout;

    public CommercialFragment(DoubanAds.DoubanAd doubanAdInfo, AdLaunchRes adLaunchRes) {
        super(doubanAdInfo, adLaunchRes);
    }

    /**
     * The fields stay null until onCreateView calls this, so the corner-mark and background
     * setters do nothing before then.
     */
    private void initView(View view) {
        if (view != null) {
            mRootView = view.findViewById(R.id.frag_com_root);
            mMainView = view.findViewById(R.id.frag_com_splash_screen);
            mCornerMarkView = view.findViewById(R.id.ic_corner_mark);
            mRedirectBtn = view.findViewById(R.id.frag_com_redirect_text);
            mRedirectBtnLayout = view.findViewById(R.id.frag_com_redirect_layout);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frag_commercial, container, false);

        initView(rootView);

        // One try covers the image request, the background and the corner mark. An exception, for
        // example from a null mAdInfo or mAdLaunchRes, skips the remaining steps, but the inflated
        // view is still returned.
        try {
            ImageLoader.getInstance()
                    .doLoadImage(mAdInfo.contentUrl, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, FailReason failReason) {
                            // 如果图片加载失败,直接关闭页面
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, Bitmap loadedImage) {
                            // The load completes asynchronously, so by then the fragment may be
                            // detached or its activity finishing; binding is skipped in either
                            // case.
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            mMainView.setImageBitmap(loadedImage);

                            // Clicks are wired only when clickable is exactly 1. The image needs a
                            // redirectUrl, and the button needs both appRedirectUrl and button
                            // text; the two are decided independently.
                            if (mAdInfo != null && mAdInfo.clickable == 1) {
                                if (!TextUtils.isEmpty(mAdInfo.redirectUrl)) {
                                    mMainView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The host decides what a redirect does. The click is
                                            // counted even when no listener is set.
                                            if (mListener != null) {
                                                mListener.onRedirectImg(mAdInfo);
                                            }

                                            // 添加点击量统计
                                            AdStatManager.getInstance().statClicked(mAdInfo.id);
                                        }
                                    });
                                }
                                if (!TextUtils.isEmpty(mAdInfo.appRedirectUrl)
                                        && !TextUtils.isEmpty(mAdInfo.redirectBtnText)) {
                                    mRedirectBtn.setText(mAdInfo.redirectBtnText);
                                    mRedirectBtnLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (mListener != null) {
                                                mListener.onRedirectBtn(mAdInfo);
                                            }

                                            // 添加点击量统计
                                            AdStatManager.getInstance().statClicked(mAdInfo.id);
                                        }
                                    });
                                    // Unless this branch runs, the button layout keeps the
                                    // visibility it had when inflated.
                                    mRedirectBtnLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri) {
                        }
                    });

            // Only values starting with '#' are parsed, for example #FF336699 as ARGB. A malformed
            // value makes parseColor throw; the exception is caught, so the layout's own
            // background stays.
            if (!TextUtils.isEmpty(mAdInfo.background) && mAdInfo.background.startsWith("#")) {
                try {
                    mRootView.setBackgroundColor(Color.parseColor(mAdInfo.background));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The mark image is applied only when the launch resources declare it valid; otherwise
            // the view keeps its layout default.
            if (mAdLaunchRes.isValidCornerMark()) {
                mCornerMarkView.setImageResource(mAdLaunchRes.getCornerMarkRes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * A positive resource id sets the mark and shows it, while zero or a negative id hides it.
     * Calls made before onCreateView find a null view and change nothing.
     */
    public void setCornerMark(int resId) {
        if (resId > 0) {
            try {
                if (mCornerMarkView != null) {
                    mCornerMarkView.setImageResource(resId);
                    showCornerMark();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            hideCornerMark();
        }
    }

    public void hideCornerMark() {
        if (mCornerMarkView != null) {
            mCornerMarkView.setVisibility(View.GONE);
        }
    }

    public void showCornerMark() {
        if (mCornerMarkView != null) {
            mCornerMarkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces any colour taken from the ad's background field; ignored before the view exists.
     */
    @Override
    public void setBackground(int color) {
        if (mRootView != null) {
            try {
                mRootView.setBackgroundColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
