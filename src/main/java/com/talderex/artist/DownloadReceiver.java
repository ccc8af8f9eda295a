/*
 * Routes download-manager broadcasts to the shared Downloader. A finished download starts its
 * completion handling, and a click on the download notification opens the system downloads list;
 * any other action is only logged.
 */
package com.talderex.artist;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DownloadReceiver extends BroadcastReceiver {
    private static final String TAG = "DownloadReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "intent:" + intent);
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // -1 is the fallback when the extra is absent, so the check below skips broadcasts
            // that carry no download ID.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1l);
            Log.d(TAG, "download complete id:" + downloadId);
            if (downloadId >= 0) {
                DoubanArtistApplication.getDownloader().handleDownloadComplete(downloadId);
            }
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            DoubanArtistApplication.getDownloader().showDownloadActivity();
        }
    }

}
