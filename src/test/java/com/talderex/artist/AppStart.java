/*
 * Starts the app twice from its launcher intent against a StubServer serving stubs/data, printing
 * each screen's state instead of asserting. runSplash steps the splash activity until it starts
 * another one, then builds that one. describe and collect reduce an activity to one line: its
 * class, content fragment, visible texts and loaded web page. Between runs, waitForCachedAd lets
 * the background refresh cache an ad, so the second run can show what the first run fetched.
 */
package com.talderex.artist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talderex.AppTestCase;
import com.talderex.ad.core.AdDataFilter;
import com.talderex.ad.core.Constants;
import com.talderex.ad.io.FileCache;
import com.talderex.ad.model.DoubanAds;
import com.talderex.ad.scope.api.JsonUtils;
import com.talderex.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command, kept out of the test run: the app started as its user starts it,
 * under Robolectric, against the server stand-in, printing what each screen shows.
 */
public class AppStart extends AppTestCase {

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0, new File("stubs/data/ads.json"),
                new File("stubs/data/images"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            // Each run's app data carries over, so the second run sees the ads the first run
            // cached.
            for (int run = 1; run <= 2; run++) {
                System.out.println("== start " + run);
                Activity home = runSplash();
                System.out.println(describe(home));
                waitForCachedAd();
            }
        } finally {
            server.stop();
        }
    }

    /** Launches the manifest's launcher and runs the main looper until it starts the next screen. */
    private Activity runSplash() throws Exception {
        // The launcher activity is looked up from the manifest, so the run starts what a user's
        // launch would start.
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(intent.getComponent()
                .getClassName()).asSubclass(Activity.class), intent).setup().get();
        String shown = null;
        Intent next = null;
        // Up to 200 steps, each with 10 ms of real sleep for background threads and 50 ms of
        // looper time, so about 10 s of app time. Only changed descriptions are printed.
        for (int i = 0; i < 200 && next == null; i++) {
            String now = describe(splash);
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            next = shadowOf(splash).getNextStartedActivity();
        }
        // The next screen is built with the started intent, so it receives the same extras.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    /** Waits, bounded, until the refresh has cached an ad that can be shown. */
    private void waitForCachedAd() throws InterruptedException {
        // Up to 100 checks 50 ms apart; after about 5 s it returns without error, and the next run
        // goes ahead anyway.
        for (int i = 0; i < 100; i++) {
            String json = FileCache.getString(mApp, Constants.FILE_KEY_DOUBAN_ADS);
            DoubanAds ads = json == null ? null
                    : new AdDataFilter(mApp).dataFilter(JsonUtils.getGson().fromJson(json, DoubanAds.class));
            if (ads != null && !ads.doubanAdList.isEmpty()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    private static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            Object fragment = ((FragmentActivity) activity).getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
            out.append(" fragment: ").append(fragment == null ? "none" : fragment.getClass().getSimpleName());
        }
        List<String> texts = new ArrayList<String>();
        String page = collect(activity.getWindow().getDecorView(), texts);
        out.append(" texts: ").append(texts);
        if (page != null) {
            out.append(" page: ").append(page);
        }
        return out.toString();
    }

    /** Collects the visible texts and returns the page a web view loads, if any. */
    private static String collect(View view, List<String> texts) {
        String page = null;
        // isShown also requires every ancestor to be visible, so texts in hidden containers are
        // skipped even though the walk still descends into them.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.webkit.WebView) {
            page = ((ShadowWebView) shadowOf((android.webkit.WebView) view)).getLastLoadedUrl();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = collect(((ViewGroup) view).getChildAt(i), texts);
                // The first page found wins: a view's own page comes before its children's, and an
                // earlier child before a later one.
                page = page == null ? child : page;
            }
        }
        return page;
    }
}
