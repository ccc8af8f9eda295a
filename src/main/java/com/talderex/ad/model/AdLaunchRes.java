/*
 * A plain holder of resource ids and text that LaunchController passes to AdFragmentCreator for
 * both the default and the ad fragments.
 */
package com.talderex.ad.model;

/**
 * The app's own resources for the splash: logo, bottom image or text, background, and the app name
 * image that marks the corner of a commercial ad. -1 marks an unused id.
 */
public class AdLaunchRes {

    public int mLogoImageRes;
    public int mBottomImageRes;
    public int mBackground;
    public String mBottomText;
    private int mAppNameRes;

    public AdLaunchRes(int logoRes, int bottomRes, int background, String bottomText,
            int appNameRes) {
        mLogoImageRes = logoRes;
        mBottomImageRes = bottomRes;
        mBackground = background;
        mBottomText = bottomText;
        mAppNameRes = appNameRes;
    }

    public boolean isValidCornerMark() {
        // An id of 0 or below, -1 included, means no corner mark.
        return mAppNameRes > 0;
    }

    public int getCornerMarkRes() {
        return mAppNameRes;
    }
}
