/*
 * Checks the Application's start, event logging and DownloadReceiver under Robolectric. The two
 * stats SDKs are observed only through ShadowLog, under the MobileStat and MobclickAgent tags.
 * Started activities are read from the application's shadow. FinishedDownloads replaces
 * DownloadManager.query so that the completion broadcast finds a finished apk.
 */
package com.talderex.artist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;

import com.talderex.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (the manifest's Application) and its download path (DownloadReceiver).
 */
public class ApplicationTest extends AppTestCase {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private String statsLog() {
        return ShadowLog.getLogsForTag("MobileStat").toString();
    }

    @Test
    public void startInitsStatsWithStoredUserId() {
        // Robolectric already ran onCreate when it created the application, so the first init is
        // logged before the test body runs.
        assertTrue(statsLog().contains("init com.talderex.artist"));
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").toString().contains("updateOnlineConfig"));

        SharedPreferenceUtils.putString(mApp, Constants.KEY_USER_ID, "123");
        // The log is cleared so that the second onCreate's line is checked on its own.
        ShadowLog.clear();
        mApp.onCreate();
        assertTrue(statsLog().contains("initWithInfo com.talderex.artist userId=123"));
    }

    @Test
    public void eventsReachBothStatsSdks() {
        // Each Event call is expected to be logged under both tags.
        Event.recordOnResume(mApp);
        Event.recordEvent(mApp, Event.CLICK_AD_BUTTON, "http://site.talderex.com/");
        Event.recordOnPause(mApp);
        for (String tag : new String[] {"MobileStat", "MobclickAgent"}) {
            String log = ShadowLog.getLogsForTag(tag).toString();
            assertTrue(log, log.contains("onResume") && log.contains("onPause")
                    && log.contains("onEvent click_ad_button http://site.talderex.com/"));
        }
    }

    /** The download provider's answer for a finished apk; Robolectric's lacks the media type. */
    @Implements(DownloadManager.class)
    public static class FinishedDownloads extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Whatever download id is asked for, the answer is one row with a successful status
            // and the apk media type.
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_MEDIA_TYPE});
            cursor.addRow(new Object[] {DownloadManager.STATUS_SUCCESSFUL,
                    "application/vnd.android.package-archive"});
            return cursor;
        }
    }

    @Test
    @Config(shadows = FinishedDownloads.class)
    public void completedDownloadIsOfferedForInstall() {
        // The id 3 has no effect on the answer, because the shadow's query never reads the query.
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 3L));
        // The receiver runs when the main looper is idled; its install intent is then read from
        // the application's shadow.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // A click on the download notification is expected to open the system downloads list.
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS,
                shadowOf(mApp).getNextStartedActivity().getAction());
    }
}
