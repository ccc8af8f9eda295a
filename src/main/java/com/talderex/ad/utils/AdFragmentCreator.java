/*
 * Chooses the ad fragment to show for one ad record. The ad's type string selects a commercial or
 * a promotion fragment, and every other case falls back to the default fragment, which is built
 * from the launch resources alone. The launch resources go to whichever fragment is built.
 */
package com.talderex.ad.utils;

import static com.talderex.ad.core.Constants.AD_TYPE_COMMERCIAL;
import static com.talderex.ad.core.Constants.AD_TYPE_PROMOTION;

import com.talderex.ad.model.AdLaunchRes;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.view.AdBaseFragment;
import com.talderex.ad.view.CommercialFragment;
import com.talderex.ad.view.DefaultFragment;
import com.talderex.ad.view.PromotionFragment;

public class AdFragmentCreator {

    /**
     * Never returns null. A null ad, or a type matching neither constant, leaves adFragment null,
     * and the null check below puts the default fragment in its place.
     */
    public static AdBaseFragment createAdFragment(DoubanAds.DoubanAd doubanAdInfo,
                                                  AdLaunchRes adLaunchRes) {
        AdBaseFragment adFragment = null;
        if (doubanAdInfo != null) {
            if (AD_TYPE_COMMERCIAL.equals(doubanAdInfo.type)) {
                adFragment = new CommercialFragment(doubanAdInfo, adLaunchRes);
            } else if (AD_TYPE_PROMOTION.equals(doubanAdInfo.type)) {
                adFragment = new PromotionFragment(doubanAdInfo, adLaunchRes);
            }
        }

        if (adFragment == null) {
            adFragment = createDefaultFragment(adLaunchRes);
        }

        return adFragment;
    }

    public static DefaultFragment createDefaultFragment(AdLaunchRes adLaunchRes) {
        return new DefaultFragment(adLaunchRes);
    }
}
