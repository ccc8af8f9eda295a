/*
 * Song share item that wraps an Artist built from the same artist fields and cover URL. The share
 * text uses the artist name, and the link uses the artist id together with the song id.
 */
package com.talderex.artist.model;

import com.talderex.artist.Constants;

public class Song implements ShareObject {
    private final String id;
    private final String title;
    private Artist artist;
    public final String coverURL;

    public Song(String id, String title, String artistId, String artistName, String coverURL) {
        this.id = id;
        this.title = title;
        this.artist = new Artist(artistId, artistName, coverURL);
        this.coverURL = coverURL;
    }

    @Override
    public String makeShareText() {
        return String.format("分享%1$s的歌曲<%2$s> -来自豆瓣音乐人 %3$s", artist.getName(), title, makeRecommendUrl());
    }

    @Override
    public String makeRecommendUrl() {
        // For artist id "a9" and song id "s1", this yields the base URL followed by "a9/?s=s1".
        return String.format("%1$s%2$s/?s=%3$s", Constants.DOU_SITE_BASE_URL, artist.getId(), id);
    }

    @Override
    public String getCoverUrl() {
        return coverURL;
    }

    @Override
    public String toString() {
        // Artist does not override toString, so the artist part prints Object's default form.
        return "Song{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", artist=" + artist +
                ", coverURL='" + coverURL + '\'' +
                '}';
    }
}
