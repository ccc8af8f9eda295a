/*
 * Base class that runs every test under Robolectric and, after each test, clears the HTTP proxy
 * properties and nulls the instance fields of the listed singleton classes.
 */
package com.talderex;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps static fields between tests, so the ad library's singletons, bound to the
 * ending test's application, are dropped after each test; the next application makes new ones.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final String[] SINGLETONS = {
            "com.talderex.ad.core.DoubanAdManager", "com.talderex.ad.image.ImageLoader",
            "com.talderex.ad.core.AdStatManager", "com.talderex.ad.core.AdOpRecordManager"};

    @After
    public void dropSingletons() throws Exception {
        // Tests point these proxy properties at a local StubServer; clearing them keeps the next
        // test from reaching a server that has already stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                // Only static fields whose type is the class itself are cleared, which here are
                // the singleton instances; other static fields keep their values.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
