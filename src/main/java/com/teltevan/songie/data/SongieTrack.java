/*
 * Holds the stored description of one track: its id, name, artist, album and release date, plus a
 * Spotify URI and image, thumbnail and preview URLs, all converted to and from JSON with Gson.
 */
package com.teltevan.songie.data;

import com.google.gson.Gson;
import com.google.gson.annotations.Since;

public class SongieTrack {
    @Since(1.0) public String Id;
    @Since(1.0) public String Name;
    @Since(1.0) public String Artist;
    @Since(1.0) public String Album;
    @Since(1.0) public String ReleaseDate;
    @Since(1.0) public String SpotifyUri;
    @Since(1.0) public String ImageUrl;
    @Since(1.0) public String ThumbnailUrl;
    @Since(1.0) public String PreviewUrl;

    public String ToGson() {
        Gson gson = new Gson();
        return(gson.toJson(this));
    }

    public static SongieTrack FromGson(String gson) {
        Gson g = new Gson();
        return g.fromJson(gson, SongieTrack.class);
    }
}
