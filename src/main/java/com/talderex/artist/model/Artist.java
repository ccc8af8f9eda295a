/*
 * Immutable artist record that builds share text and a recommend link from its id and name.
 */
package com.talderex.artist.model;

import com.talderex.artist.Constants;

public class Artist implements ShareObject {
    private final String id;
    private final String name;
    private final String coverURL;

    public Artist(String id, String name, String coverURL) {
        this.id = id;
        this.name = name;
        this.coverURL = coverURL;
    }

    @Override
    public String makeShareText() {
        // Embeds the name and the recommend URL in the share message.
        return String.format("分享音乐人%1$s -来自豆瓣音乐人 %2$s", name, makeRecommendUrl());
    }

    @Override
    public String makeRecommendUrl() {
        // Appends the id to the site base URL, so id "42" gives the base followed by "42".
        return String.format("%1$s%2$s", Constants.DOU_SITE_BASE_URL, id);
    }

    public String getCoverUrl() {
        return coverURL;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
