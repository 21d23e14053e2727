/*
 * Looks up a track on the Spotify Web API and fetches its album, getting an access token first.
 * Search and GetAlbum both go through GetUpdatedToken. It reuses the token kept in the
 * "SongiePreferences" shared preferences while IsLastTokenValid accepts it. Otherwise GetToken
 * posts a client-credentials request with Volley, and the new token, its lifetime and the fetch
 * time are stored. The token then goes to DoSearch or DoGetAlbumInfo, which build a new SpotifyApi
 * client for each call and answer through the caller's callback. Search strips bracketed parts
 * from the track name before querying, and the stored preferences are the only state kept between
 * calls.
 */
package com.teltevan.songie.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.teltevan.songie.data.SongieTrack;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyCallback;
import kaaes.spotify.webapi.android.SpotifyError;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Album;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.TracksPager;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

class SongieSpotifyService {

    /**
     * Shared pattern for writing and reading "SpotifyTokenLastUpdate"; both sides must use the
     * same one or parsing fails and every call fetches a new token. Locale.US keeps the digits
     * ASCII.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
    /**
     * This field hides the Context class name, so the Context.MODE_PRIVATE expressions below are
     * read as static access through this field and still give the constant.
     */
    private Context Context;

    SongieSpotifyService(Context context){
        this.Context = context;
    }

    /**
     * Both a token failure and a search failure reach callback.Failure with the original,
     * uncleaned track and artist, so the caller can tell which request failed but not why.
     */
    void Search(String track, String artist, SpotifySearchCallback callback){
        GetUpdatedToken(new SpotifyTokenCallback() {
            @Override
            public void Failure() {
                callback.Failure(track, artist);
            }

            @Override
            public void Success(SpotifyTokenResponse response) {
                DoSearch(response.AccessToken, track, artist, callback);
            }
        });
    }

    /**
     * songieTrack is only carried through so the caller can pair the album with its own record;
     * track.album must be set, because DoGetAlbumInfo reads its id.
     */
    void GetAlbum(final SongieTrack songieTrack, final Track track, final SpotifyGetAlbumCallback callback){
        GetUpdatedToken(new SpotifyTokenCallback() {
            @Override
            public void Failure() {
                callback.Failure(songieTrack);
            }

            @Override
            public void Success(SpotifyTokenResponse response) {
                DoGetAlbumInfo(response.AccessToken, songieTrack, track, callback);
            }
        });
    }

    /**
     * The query is the cleaned track name, a space, then the artist. For example, "Song (Live)
     * [2010]" by "X" becomes "Song  " and the query is "Song   X".
     */
    private void DoSearch(String token, final String track, final String artist, final SpotifySearchCallback callback){
        SpotifyApi api = new SpotifyApi();
        api.setAccessToken(token);

        SpotifyService spotify = api.getService();

        Map<String, Object> options = new HashMap<String, Object>();
        // Only the single best match is requested, because the success path uses just the first
        // item.
        options.put("limit", 1);

        // A null or blank track fails at once without any network call.
        if (track != null && !track.trim().equals("")) {
            final String trackName = ClearTrackName(track);
            spotify.searchTracks(trackName + " " + artist, options, new SpotifyCallback<TracksPager>() {
                @Override
                public void failure(SpotifyError spotifyError) {
                    Log.d("Songie", "Couldn't find track: " + trackName + " because error:" + spotifyError.getMessage());
                    callback.Failure(track, artist);
                }
                @Override
                public void success(TracksPager tracksPager, Response response) {
                    List<Track> tracks = tracksPager.tracks.items;
                    // An empty result list counts as a failure; otherwise the top hit is handed
                    // on.
                    if (tracks.isEmpty()){
                        Log.d("Songie", "Couldn't find track: " + trackName);
                        callback.Failure(track, artist);
                    }
                    else {
                        callback.Success(tracks.get(0));
                    }
                }
            });
        }
        else {
            callback.Failure(track, artist);
        }
    }

    private void DoGetAlbumInfo(String token, final SongieTrack songieTrack, final Track track, final SpotifyGetAlbumCallback callback){
        SpotifyApi api = new SpotifyApi();
        api.setAccessToken(token);

        SpotifyService spotify = api.getService();
        // This uses the plain Retrofit Callback, so the failure side gets a RetrofitError, and the
        // caller only learns which songieTrack failed.
        spotify.getAlbum(track.album.id, new Callback<Album>() {
            @Override
            public void success(Album album, Response response) {
                callback.Success(songieTrack, album);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.Failure(songieTrack);
            }
        });
    }

    /**
     * On the cached path the callback runs right away on the caller's thread; on the fetch path it
     * runs when Volley delivers the response.
     */
    private void GetUpdatedToken(final SpotifyTokenCallback callback){
        if (IsLastTokenValid(Context)) {
            String token = this.Context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getString("SpotifyToken", "");
            SpotifyTokenResponse response = new SpotifyTokenResponse();
            response.AccessToken = token;
            callback.Success(response);
        }
        else {
            GetToken(new SpotifyTokenCallback() {
                @Override
                public void Failure() {
                    callback.Failure();
                }

                @Override
                public void Success(SpotifyTokenResponse response) {

                    // Only a non-empty token is stored and passed on.
                    if (response.AccessToken != null && !response.AccessToken.equals("")) {
                        SharedPreferences.Editor prefsEditor = Context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                        prefsEditor.putString("SpotifyToken", response.AccessToken);
                        prefsEditor.putInt("SpotifyTokenExpiresIn", response.ExpiresIn);
                        // Token, lifetime in seconds and a timestamp to the second are written
                        // together; IsLastTokenValid needs all three. apply() writes in the
                        // background, so the callback can run before the write is on disk.
                        prefsEditor.putString("SpotifyTokenLastUpdate", simpleDateFormat.format(new Date()));
                        prefsEditor.apply();

                        callback.Success(response);
                    }
                }
            });
        }
    }

    /**
     * Sends the form fields from getParams as a POST and reads "access_token" and "expires_in"
     * from the JSON reply; if either is missing, JSONException turns it into Failure.
     */
    private void GetToken(final SpotifyTokenCallback callback ){
        // One queue per fetch, stopped once it has answered so its threads end
        final RequestQueue queue = Volley.newRequestQueue(Context);
        String url = "https://accounts.spotify.com/api/token";

        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stopped before parsing, and again on the error path, so the queue ends
                        // whichever way the request goes.
                        queue.stop();
                        try {
                            JSONObject json = new JSONObject(response);
                            SpotifyTokenResponse token= new SpotifyTokenResponse();
                            token.AccessToken = json.getString("access_token");
                            token.ExpiresIn = json.getInt("expires_in");

                            callback.Success(token);
                        } catch (JSONException e) {
                            callback.Failure();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                callback.Failure();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("grant_type", "client_credentials");
                params.put("client_id", "YOUR_SPOTIFY_CLIENT_ID");
                params.put("client_secret", "YOUR_SPOTIFY_CLIENT_SECRET");

                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Valid only when a timestamp is stored and parses, a lifetime other than -1 is stored, and
     * the whole seconds since the fetch are below it. With expires_in 3600 and a fetch at
     * 10:00:00, 10:59:59 gives 3599 (valid) and 11:00:00 gives 3600 (refetch).
     */
    private boolean IsLastTokenValid(Context context) {
        boolean isValid = false;
        String tokenLastUpdateString = context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getString("SpotifyTokenLastUpdate", "");
        boolean isEmpty = tokenLastUpdateString.equals("");
        Date tokenLastUpdate = null;
        try {
            if (!isEmpty)
                tokenLastUpdate = simpleDateFormat.parse(tokenLastUpdateString);
            Date now = new Date();
            if (!isEmpty) {
                int tokenExpiresInSeconds = context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getInt("SpotifyTokenExpiresIn", -1);
                if (tokenExpiresInSeconds != -1) {

                    long seconds = (now.getTime() - tokenLastUpdate.getTime()) / 1000;
                    if (seconds < tokenExpiresInSeconds) {
                        isValid = true;
                    }
                }
            }
        } catch (ParseException e) {
        }

        return isValid;
    }

    /**
     * Removes parentheses, then square brackets, then curly braces with their contents; spaces
     * around them stay. Each pattern is lazy, so "(a (b) c)" loses only "(a (b)" and leaves " c)".
     */
    private String ClearTrackName(String track){
        String newTrack = track;
        newTrack = ClearParentheses(newTrack);
        newTrack = ClearSquareParentheses(newTrack);
        return ClearCurlyBraces(newTrack);
    }

    private String ClearParentheses(String track){
        Pattern pattern = Pattern.compile("\\((.*?)\\)");
        Matcher matcher = pattern.matcher(track);

        String newName = track;
        // Matches come from the original string, but replace() removes every copy of a match at
        // once, so a repeated group such as "(x)" twice disappears on the first find.
        while(matcher.find())
        {
            String matchedString = matcher.group(0);
            newName = newName.replace(matchedString, "");
        }

        return newName;
    }

    private String ClearSquareParentheses(String track){
        Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        Matcher matcher = pattern.matcher(track);

        String newName = track;
        while(matcher.find())
        {
            String matchedString = matcher.group(0);
            newName = newName.replace(matchedString, "");
        }

        return newName;
    }

    private String ClearCurlyBraces(String track){
        Pattern pattern = Pattern.compile("\\{(.*?)\\}");
        Matcher matcher = pattern.matcher(track);

        String newName = track;
        while(matcher.find())
        {
            String matchedString = matcher.group(0);
            newName = newName.replace(matchedString, "");
        }

        return newName;
    }

    /**
     * Failure hands back the inputs so one callback object can serve several searches.
     */
    interface SpotifySearchCallback{
        void Success(Track track);
        void Failure(String track, String artist);
    }

    interface SpotifyGetAlbumCallback{
        void Success(SongieTrack songieTrack, Album album);
        void Failure(SongieTrack songieTrack);
    }

    interface SpotifyTokenCallback{
        void Success(SpotifyTokenResponse response);
        void Failure();
    }

    /**
     * ExpiresIn is in seconds; a response built from the cached token leaves it at 0, because only
     * AccessToken is read on that path.
     */
    private class SpotifyTokenResponse {
        String AccessToken;
        int ExpiresIn;
    }
}
