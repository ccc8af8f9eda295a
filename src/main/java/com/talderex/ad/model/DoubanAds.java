/*
 * Gson model of the ad list answer. Field names must match the JSON keys, because Gson maps them
 * by name. A key missing from the JSON leaves its field at 0 or null.
 */
package com.talderex.ad.model;

import java.util.List;

/**
 * The ad list the server returns for the splash place, saved to and reloaded from the file cache
 * as JSON. sleepTime is in hours.
 */
public class DoubanAds {

    public int show;
    public int sleepTime;
    /**
     * Null when the answer has no list; rebuildOpRecord then drops every show record.
     */
    public List<DoubanAd> doubanAdList;

    @Override
    public String toString() {
        return "DoubanAds{show=" + show + ", sleepTime=" + sleepTime + ", doubanAdList="
                + doubanAdList + '}';
    }

    /**
     * One ad. duration is in milliseconds.
     */
    public static class DoubanAd {
        public String id;
        public String type;
        public int duration;
        public String contentUrl;
        public String redirectUrl;
        public String appRedirectUrl;
        public String redirectBtnText;
        public String adMonitorUrl;
        public String background;
        public int clickable;
        public int maxPerDay;
        public String connType;
        /**
         * timeSpan and appInfo are null when the ad's JSON has none.
         */
        public TimeSpan timeSpan;
        public AppInfo appInfo;

        @Override
        public String toString() {
            // Leaves out the button text, background, monitor url, clickable, time span and app
            // fields.
            return "DoubanAd{id=" + id + ", type=" + type + ", duration=" + duration
                    + ", contentUrl=" + contentUrl + ", redirectUrl=" + redirectUrl
                    + ", appRedirectUrl=" + appRedirectUrl + ", maxPerDay=" + maxPerDay
                    + ", connType=" + connType + '}';
        }
    }

    /**
     * Start and end as "yyyy-MM-dd HH:mm:ss" text; either may be null.
     */
    public static class TimeSpan {
        public String startTime;
        public String endTime;
    }
}
