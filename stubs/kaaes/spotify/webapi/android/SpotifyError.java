// Stand-in for the Spotify Web API wrapper for Android, which no registry here serves: a failed
// request.
package kaaes.spotify.webapi.android;

import retrofit.RetrofitError;

public class SpotifyError extends Exception {

    public SpotifyError(RetrofitError error) {
        super(error.getMessage(), error);
    }
}
