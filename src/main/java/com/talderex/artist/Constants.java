/*
 * Shared string constants: the site base URL for share links, and preference keys.
 */
package com.talderex.artist;

public class Constants {
    public static final String DOU_SITE_BASE_URL = "http://site.talderex.com/";
    public static final String KEY_USER_ID = "key_user_id";
    public static final String KEY_USER_NAME = "key_uer_name";
    public static final String KEY_EXPIRED = "key_expired";
}
