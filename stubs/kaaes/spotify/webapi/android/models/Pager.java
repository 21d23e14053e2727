// Stand-in for the Spotify Web API wrapper for Android, which no registry here serves: one page of
// results.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Pager<T> {
    public List<T> items;
}
