// Stand-in for the Spotify Web API wrapper for Android, which no registry here serves: an album.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Album {
    public String id;
    public String name;
    public List<Image> images;
    public String release_date;
}
