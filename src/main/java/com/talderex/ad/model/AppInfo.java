/*
 * Gson fills these fields by name from each ad's appInfo object.
 */
package com.talderex.ad.model;

/**
 * The promoted app. forcePromte 1 shows the ad even when the app is installed.
 */
public class AppInfo {
    public String pkgName;
    public int forcePromte;
    public String slogan;
}
