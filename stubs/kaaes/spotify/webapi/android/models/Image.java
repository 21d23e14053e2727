// Stand-in for the Spotify Web API wrapper for Android, which no registry here serves: an image of an album.
package kaaes.spotify.webapi.android.models;

public class Image {
    public String url;
    public int width;
}
