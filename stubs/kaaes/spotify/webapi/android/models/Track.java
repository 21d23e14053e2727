// Stand-in for the Spotify Web API wrapper for Android, which no registry here serves: a track.
package kaaes.spotify.webapi.android.models;

import java.util.List;
import java.util.Map;

public class Track {
    public String id;
    public String name;
    public List<ArtistSimple> artists;
    public Album album;
    public String preview_url;
    public Map<String, String> external_urls;
}
