/*
 * Wraps the system DownloadManager to fetch HTTP or HTTPS files into the public Downloads folder
 * and to open a finished file with a package-install intent. download builds and enqueues a
 * request. The completion broadcast later calls handleDownloadComplete, which finds the finished
 * file's URI by download ID and starts the installer view. Each cursor lookup filters on a single
 * ID and closes its cursor in finally, including on early return.
 */
package com.talderex.artist;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class Downloader {

    private static final String TAG = "Downloader";

    private Context mContext;
    private DownloadManager mDownloadManager;

    public Downloader(Context context) {
        mContext = context;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void download(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path = uri.getPath();
        // Only http and https URLs with a non-empty path are enqueued, and anything else is
        // silently ignored. An IllegalArgumentException from building or enqueueing the request is
        // logged, not propagated.
        try {
            if (!TextUtils.isEmpty(path)
                    && (TextUtils.equals(scheme, "http") || TextUtils.equals(scheme, "https"))) {
                Request request = buildRequest(uri);
                mDownloadManager.enqueue(request);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "download " + url + ", failed " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Ends in startActivityForDownloadFile, which resolves the file URI again and starts the
     * installer only when a URI is found.
     */
    public void handleDownloadComplete(long downloadId) {
        getMimeTypeForDownloadedFile(downloadId);
        getUriForDownloadedFile(downloadId);
        startActivityForDownloadFile(downloadId);
    }

    public void showDownloadActivity() {
        try {
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // FLAG_ACTIVITY_NEW_TASK is needed because mContext is not an activity here; the
            // application passes itself in. A device with no downloads viewer is ignored.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // do nothing
        }
    }

    private Request buildRequest(Uri uri) {
        Request request = new Request(uri);
        String fileName = uri.getLastPathSegment();
        request.setTitle(fileName)
                .setDescription(mContext.getString(R.string.download_description))
                .setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_MOBILE
                                | DownloadManager.Request.NETWORK_WIFI)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // Notification visibility can only be set on Honeycomb or later. There it keeps the
        // notification shown after the download completes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        return request;
    }

    /**
     * Returns null when the query gives no cursor or no row for the ID.
     */
    private String getMimeTypeForDownloadedFile(long downloadId) {
        Query query = new Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = mDownloadManager.query(query);
            if (c == null) {
                return null;
            }
            if (c.moveToFirst()) {
                return c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public Uri getUriForDownloadedFile(long id) {
        Uri uri = null;
        // On Honeycomb or later the manager resolves the URI directly. Older versions read
        // COLUMN_LOCAL_URI from the download's row, and a missing row falls through to return
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            uri = mDownloadManager.getUriForDownloadedFile(id);
        } else {
            Query query = new Query().setFilterById(id);
            Cursor cursor = null;
            try {
                cursor = mDownloadManager.query(query);
                if (cursor == null) {
                    return null;
                }
                if (cursor.moveToFirst()) {
                    int localUriIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
                    String localUri = cursor.getString(localUriIndex);
                    return Uri.parse(localUri);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return uri;
    }

    private void startActivityForDownloadFile(long id) {
        Uri uri = getUriForDownloadedFile(id);
        if (uri == null) {
            return;
        }
        if (uri != null) {
            startInstallActivity(uri);
        }
    }

    private void startInstallActivity(Uri uriForFile) {
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            // The type is fixed to the APK MIME type, so the file is offered to package
            // installers. When no activity matches, a toast reports the failure.
            install.setDataAndType(uriForFile, "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(install);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, R.string.open_download_failed, Toast.LENGTH_SHORT).show();
        }
    }

}
