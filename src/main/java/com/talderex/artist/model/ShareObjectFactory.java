/*
 * Turns a share action name and its JSON argument array into a Song or an Artist; any other action
 * yields null.
 */
package com.talderex.artist.model;

import org.json.JSONArray;
import org.json.JSONException;

public class ShareObjectFactory {
    public static ShareObject getShareObject(String action, JSONArray array) throws JSONException {
        ShareObject shareObject = null;
        try {
            if (action.equals("shareSong")) {
                // For shareSong, indexes 0, 1, 3, 4 and 5 must be present. For example,
                // ["s1","T",x,"a9","N","c"] gives song s1 by artist a9 with cover c.
                String id = array.getString(0);
                String title = array.getString(1);
                // index 2 is not used
                String artistId = array.getString(3);
                String artistName = array.getString(4);
                String coverUrl = array.getString(5);
                shareObject = new Song(id, title, artistId, artistName, coverUrl);
            } else if (action.equals("shareArtist")) {
                String id = array.getString(0);
                String name = array.getString(1);
                // Artists built here get an empty cover URL.
                String coverUrl = "";
                shareObject = new Artist(id, name, coverUrl);
            }

            return shareObject;
        } catch (JSONException e) {
            // Any missing or mistyped element is rethrown as a generic "wrong args" error, and the
            // original message is dropped.
            throw new JSONException("wrong args");
        }
    }
}
