// Stand-in for the Spotify Web API wrapper for Android, which no registry here serves: the answer to a track search.
package kaaes.spotify.webapi.android.models;

public class TracksPager {
    public Pager<Track> tracks;
}
