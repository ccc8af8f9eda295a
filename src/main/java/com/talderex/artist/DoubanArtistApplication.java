/*
 * Keeps the single application instance in a static field at startup so other classes can reach
 * one shared Downloader. Startup also initializes statistics and sets the ad manager's launch
 * resources, and onCreate must run before getDownloader, which reads that field.
 */
package com.talderex.artist;

import android.app.Application;

import com.talderex.ad.core.DoubanAdManager;

public class DoubanArtistApplication extends Application {

    private static DoubanArtistApplication sApplication;
    private Downloader mDownloader;

    @Override
    public void onCreate() {
        super.onCreate();

        sApplication = this;
        mDownloader = new Downloader(this);

        Event.init(this);

        initDoubanAdManager();
    }

    /**
     * Throws NullPointerException if called before onCreate has stored sApplication.
     */
    public static Downloader getDownloader() {
        return sApplication.mDownloader;
    }

    /**
     * Made here, on the main thread with the application context, so the process-wide manager
     * keeps no activity and its handlers run on the main looper.
     */
    private void initDoubanAdManager() {
        DoubanAdManager.getInstance(this).setLaunchRes(R.drawable.icon,
                getString(R.string.app_name), R.color.splash_background);
    }
}
