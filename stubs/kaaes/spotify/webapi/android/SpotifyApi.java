// Stand-in for the Spotify Web API wrapper for Android, which no registry here serves: builds the
// service on the served Retrofit 1.9, sending the access token as a bearer Authorization header.
// The endpoint is Spotify's unless the system property spotify.api.endpoint points elsewhere.
package kaaes.spotify.webapi.android;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class SpotifyApi {

    public static final String SPOTIFY_WEB_API_ENDPOINT = "https://api.spotify.com/v1";

    private String mAccessToken;

    public SpotifyApi setAccessToken(String accessToken) {
        mAccessToken = accessToken;
        return this;
    }

    public SpotifyService getService() {
        // Builds a new adapter on every call, whereas the library creates one service up front and
        // returns it each time.
        return new RestAdapter.Builder()
                .setEndpoint(System.getProperty("spotify.api.endpoint", SPOTIFY_WEB_API_ENDPOINT))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        if (mAccessToken != null) {
                            request.addHeader("Authorization", "Bearer " + mAccessToken);
                        }
                    }
                })
                .build()
                .create(SpotifyService.class);
    }
}
