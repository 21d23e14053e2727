// Stand-in for the Spotify Web API wrapper for Android, which no registry here serves: the calls
// this project makes, as Retrofit 1.9 requests.
package kaaes.spotify.webapi.android;

import java.util.Map;

import kaaes.spotify.webapi.android.models.Album;
import kaaes.spotify.webapi.android.models.TracksPager;
import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public interface SpotifyService {

    @GET("/search?type=track")
    void searchTracks(@Query("q") String q, @QueryMap Map<String, Object> options, SpotifyCallback<TracksPager> callback);

    @GET("/albums/{id}")
    void getAlbum(@Path("id") String albumId, Callback<Album> callback);
}
