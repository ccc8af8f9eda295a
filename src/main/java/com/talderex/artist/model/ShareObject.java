/*
 * Common contract for shareable items: message text, link and cover image.
 */
package com.talderex.artist.model;

public interface ShareObject {
    public String makeShareText();

    public String makeRecommendUrl();

    public String getCoverUrl();
}
