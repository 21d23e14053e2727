/*
 * Turns a played song into a local history record, enriched through SongieSpotifyService when the
 * search finds a match. OnSongPlayed drops blank titles and runs SearchForSong on a new thread. A
 * hit is converted by ToSongieTrack and its thumbnail is sent to the notification service; the
 * album is then fetched so the release date can be added before saving. A search miss, an album
 * failure or an exception from GetAlbum saves the track with whatever is known.
 */
package com.teltevan.songie.service;

import android.content.Context;
import android.util.Log;

import com.teltevan.songie.data.SongieHistoryRecord;
import com.teltevan.songie.data.SongieLocalHistory;
import com.teltevan.songie.data.SongieTrack;

import java.util.Map;

import kaaes.spotify.webapi.android.models.Album;
import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.Image;
import kaaes.spotify.webapi.android.models.Track;

class SongTracker {
    private Context Context;
    private SongieSpotifyService SpotifyService;
    private INotificationService NotificationService;

    SongTracker(Context context, INotificationService notificationService) {
        Context = context;
        SpotifyService = new SongieSpotifyService(Context);
        NotificationService = notificationService;
    }

    void OnSongPlayed(final String track, final String artist) {
        // Titles that are null, empty or only whitespace are dropped; the artist may be null.
        if (track == null || track.trim().equals("")) {
            return;
        }

        // The outer catch covers failure to start the thread; the inner one logs anything the
        // search throws on the worker thread.
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        SearchForSong(track, artist);
                    } catch (Exception e) {
                        Log.d("Songie", "Tracking song was interrupted", e);
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.d("Songie", "Tracking could not search for song", e);
        }
    }

    private void SearchForSong(final String track, final String artist) {

        SpotifyService.Search(track, artist, new SongieSpotifyService.SpotifySearchCallback() {
            @Override
            public void Failure(String track, String artist) {
                // can't find song in spotify, add to history as is
                SongieTrack song = new SongieTrack();
                // An empty Id marks a record with no Spotify match; the name and artist are the
                // strings passed to Failure.
                song.Id = "";
                song.Name = track;
                song.Artist = artist;

                AddToLocalHistory(song);
            }

            @Override
            public void Success(Track spotifyTrack) {

                SongieTrack song = ToSongieTrack(spotifyTrack);

                // Null only when the search returned no track, in which case nothing is recorded.
                if (song != null) {
                    try {
                        // Uses the played track and artist, not the Spotify names; a failure here
                        // is only logged and does not stop the history write.
                        NotificationService.ShowImage(track, artist, song.ThumbnailUrl);
                    } catch (Exception e) {
                        Log.e("Songie", "Couldn't update notification image");
                    }


                    // If GetAlbum throws, the track is saved without a release date.
                    try {
                        GetAlbumInfo(song, spotifyTrack);
                    } catch (Exception e) {
                        AddToLocalHistory(song);
                    }
                }
            }
        });
    }

    private void GetAlbumInfo(final SongieTrack songieTrack, Track songieSpotifyTrack) {
        SpotifyService.GetAlbum(songieTrack, songieSpotifyTrack, new SongieSpotifyService.SpotifyGetAlbumCallback() {
            @Override
            public void Failure(SongieTrack songieTrack) {
                AddToLocalHistory(songieTrack);
            }

            @Override
            public void Success(SongieTrack songieTrack, Album album) {

                // add album info
                AddAlbumInfoToTrack(songieTrack, album);

                AddToLocalHistory(songieTrack);
            }
        });
    }

    /**
     * Reads, appends to and saves the whole stored history on each call; nothing is saved when
     * Read returns null.
     */
    private void AddToLocalHistory(SongieTrack song) {
        SongieLocalHistory localHistory = SongieLocalHistory.Read(Context);

        if (localHistory == null)
            return;

        SongieHistoryRecord historyRecord = new SongieHistoryRecord(song);
        localHistory.List.add(historyRecord);

        localHistory.Save(Context);
    }

    /**
     * Copies the id, the name, the first artist, the album name, a non-empty preview URL, the
     * widest and thumbnail image URLs and the Spotify link; any field without data stays unset.
     */
    private SongieTrack ToSongieTrack(Track spotifyTrack) {

        if (spotifyTrack == null) return null;

        SongieTrack songieTrack = new SongieTrack();

        songieTrack.Id = spotifyTrack.id;
        songieTrack.Name = spotifyTrack.name;

        if (!spotifyTrack.artists.isEmpty()) {
            ArtistSimple artist = spotifyTrack.artists.get(0);

            Log.d("Songie", "Got track from spotify, artist: " + artist.name);
            songieTrack.Artist = artist.name;
        }

        if (spotifyTrack.album != null) {
            songieTrack.Album = spotifyTrack.album.name;
            Log.d("Songie", "Got track from spotify, album: " + spotifyTrack.album.name);
        }

        String previewUrl = spotifyTrack.preview_url;
        if (previewUrl != null && !previewUrl.isEmpty()) {
            Log.d("Songie", "Got track from spotify, preview: " + previewUrl);
            songieTrack.PreviewUrl = previewUrl;
        }

        Image bestImage = GetBestImageForTrack(spotifyTrack);

        if (bestImage != null) {
            Log.d("Songie", "Got track from spotify, image: " + bestImage.url);
            songieTrack.ImageUrl = bestImage.url;
        }

        Image thumbnailImage = GetThumbnailForTrack(spotifyTrack);

        if (thumbnailImage != null) {
            Log.d("Songie", "Got track from spotify, thumbnail: " + thumbnailImage.url);
            songieTrack.ThumbnailUrl = thumbnailImage.url;
        }

        // Keys are trimmed and lowercased, so " Spotify " also matches; if several keys match, the
        // last one iterated wins.
        for (Map.Entry<String, String> entry : spotifyTrack.external_urls.entrySet()) {
            String key = entry.getKey().trim().toLowerCase();
            if (key.equals("spotify")) {
                String spotifyUri = entry.getValue();

                Log.d("Songie", "Got track from spotify, spotify uri: " + spotifyUri);
                songieTrack.SpotifyUri = spotifyUri;
            }
        }

        return songieTrack;
    }

    /**
     * Picks the widest album image and keeps the first one on ties, so widths 300, 640, 64 give
     * 640; returns null when there are no images.
     */
    private Image GetBestImageForTrack(Track spotifyTrack) {
        Image bestImage = null;

        for (Image image : spotifyTrack.album.images) {

            if (bestImage == null) {
                bestImage = image;
            } else if (image.width > bestImage.width) {
                bestImage = image;
            }
        }

        return bestImage;
    }

    /**
     * Starts with the first image and swaps only when the current pick is at least 400 wide and
     * the candidate is strictly between 200 and 400. Widths 640, 300, 64 give 300; widths 64, 300,
     * 640 keep 64, because 64 is under 400.
     */
    private Image GetThumbnailForTrack(Track spotifyTrack) {
        Image thumbnailImage = null;

        for (Image image : spotifyTrack.album.images) {

            if (thumbnailImage == null) {
                thumbnailImage = image;
            } else if (image.width > 200 && image.width < 400) {
                if (thumbnailImage.width >= 400) {
                    thumbnailImage = image;
                }
            }
        }

        return thumbnailImage;
    }

    /**
     * Only the release date is taken from the album, and only when it is present.
     */
    private void AddAlbumInfoToTrack(SongieTrack songieTrack, Album spotifyAlbum) {
        if (spotifyAlbum.release_date != null) {
            Log.d("Songie", "Got album from spotify, release date: " + spotifyAlbum.release_date);
            songieTrack.ReleaseDate = spotifyAlbum.release_date;
        }
    }
}
