/*
 * Base class for the ad splash fragments. It holds the ad record and launch resources given at
 * construction, a listener the host sets to receive image, button and close actions, and an
 * abstract background setter. Once the activity is created, it reports an impression: it hits the
 * ad's monitor URL when one is present, then records a stat impression and a local show record
 * under the ad id.
 */
package com.talderex.ad.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.talderex.ad.core.AdOpRecordManager;
import com.talderex.ad.core.AdStatManager;
import com.talderex.ad.core.DoubanAdManager;
import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.model.DoubanAds;

public abstract class AdBaseFragment extends Fragment {

    protected DoubanAds.DoubanAd mAdInfo;

    protected AdLaunchRes mAdLaunchRes;

    protected AdBaseFragment(DoubanAds.DoubanAd adInfo, AdLaunchRes adLaunchRes) {
        mAdInfo = adInfo;
        mAdLaunchRes = adLaunchRes;
    }

    /**
     * Null until the host calls setFragmentListener; the subclasses check it before each callback.
     */
    protected FragmentListener mListener;

    public void setFragmentListener(FragmentListener listener) {
        mListener = listener;
    }

    public DoubanAds.DoubanAd getDoubanAdInfo() {
        return mAdInfo;
    }

    public interface FragmentListener {
        void onRedirectImg(DoubanAds.DoubanAd doubanAdInfo);

        void onRedirectBtn(DoubanAds.DoubanAd doubanAdInfo);

        void onClose(DoubanAds.DoubanAd doubanAdInfo);
    }

    public abstract void setBackground(int color);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 曝光监控
        if (mAdInfo != null) {
            // The whole block is skipped for a null ad, which is what DefaultFragment passes.
            if (!TextUtils.isEmpty(mAdInfo.adMonitorUrl)) {
                DoubanAdManager adManager = DoubanAdManager.getInstance(getActivity());
                adManager.doReportToMonitor(mAdInfo.adMonitorUrl);
            }
            AdStatManager.getInstance().statImpress(mAdInfo.id);

            // 添加本地统计
            AdOpRecordManager.getInstance(getActivity())
                    .adOpRecord(mAdInfo.id, AdOpRecordManager.AD_OP_ACTION_SHOW);
        }
    }
}
