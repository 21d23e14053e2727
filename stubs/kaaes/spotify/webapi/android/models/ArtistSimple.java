// Stand-in for the Spotify Web API wrapper for Android, which no registry here serves: an artist as a track lists it.
package kaaes.spotify.webapi.android.models;

public class ArtistSimple {
    public String name;
}
