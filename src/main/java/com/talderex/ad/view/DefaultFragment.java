/*
 * Fallback splash built only from launch resources, with no ad record, so the base class reports
 * no impression for it. It reuses the promotion layout, hides that layout's toolbar and sets the
 * main area's height to the screen width. It then fills in the logo, a bottom image or bottom
 * text, and a background from the resource ids and text held in AdLaunchRes.
 */
package com.talderex.ad.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderex.ad.R;
import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.utils.Utils;

public class DefaultFragment extends AdBaseFragment {

    private ImageView mMainView;
    private View mMainZone;
    private ImageView mBottomView;
    private TextView mBottomTextView;
    private View mBottomZone;
    private View mRootView;

    /**
     * Passing a null ad makes getDoubanAdInfo return null and skips the base class's impression
     * reporting.
     */
    public DefaultFragment(AdLaunchRes adLaunchRes) {
        super(null, adLaunchRes);
    }

    private void initView(View view) {
        if(view != null) {
            mRootView = view.findViewById(R.id.frag_pro_root);
            mMainView = view.findViewById(R.id.frag_pro_main);
            mMainZone = view.findViewById(R.id.frag_pro_main_zone);
            mBottomView = view.findViewById(R.id.frag_bottom_image);
            mBottomTextView = view.findViewById(R.id.frag_bottom_txt);
            mBottomZone = view.findViewById(R.id.frag_bottom_view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.frag_promote, container, false);

        initView(rootView);

        // Runs outside the try, so it needs an attached activity and an inflated main zone. The
        // height becomes the screen width in pixels, for example 1080 on a 1080x1920 screen.
        ViewGroup.LayoutParams params = mMainZone.getLayoutParams();
        params.height = Utils.getAppDisplayWidth(getActivity());

        // 隐藏默认 toolbar
        rootView.findViewById(R.id.frag_tool_bar).setVisibility(View.INVISIBLE);

        try {
            if (mAdLaunchRes != null) {
                // Resource ids of 0 or less mean unset and leave the layout's defaults in place.
                if (mAdLaunchRes.mLogoImageRes > 0) {
                    mMainView.setImageResource(mAdLaunchRes.mLogoImageRes);
                }
                // A bottom image takes priority over bottom text. With neither, the whole bottom
                // zone is made INVISIBLE, which still keeps its space.
                if (mAdLaunchRes.mBottomImageRes > 0) {
                    mBottomView.setVisibility(View.VISIBLE);
                    mBottomView.setImageResource(mAdLaunchRes.mBottomImageRes);
                } else if (!TextUtils.isEmpty(mAdLaunchRes.mBottomText)) {
                    mBottomTextView.setVisibility(View.VISIBLE);
                    mBottomTextView.setText(mAdLaunchRes.mBottomText);
                } else {
                    mBottomZone.setVisibility(View.INVISIBLE);
                }

                if (mAdLaunchRes.mBackground > 0) {
                    mRootView.setBackgroundResource(mAdLaunchRes.mBackground);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void setBackground(int color) {
        if (mRootView != null) {
            mRootView.setBackgroundColor(color);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
