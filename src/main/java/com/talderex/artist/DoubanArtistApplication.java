package com.talderex.artist;

import android.app.Application;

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

    public static Downloader getDownloader() {
        return sApplication.mDownloader;
    }

    private void initDoubanAdManager() {
    }
}
