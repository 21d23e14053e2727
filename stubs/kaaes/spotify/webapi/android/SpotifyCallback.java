// Stand-in for the Spotify Web API wrapper for Android, which no registry here serves: a Retrofit
// callback whose failures arrive as SpotifyError.
package kaaes.spotify.webapi.android;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class SpotifyCallback<T> implements Callback<T> {

    public abstract void failure(SpotifyError error);

    @Override
    public void failure(RetrofitError error) {
        failure(new SpotifyError(error));
    }
}
