package com.teltevan.songie.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Speaks by downloading audio from the Google Translate TTS endpoint into private temp files and
 * playing them with MediaPlayer; running threads and players are tracked so Stop can cut them off.
 */
public class TextToSpeechTranslate extends ITextToSpeech {

	private static final String GOOGLE_URL = "https://translate.google.com/translate_tts?ie=UTF-8&q=%s&tl=%s&total=1&idx=0&textlen=%s&tk=%s&client=t&prev=input";

	private final Context context;
	private final List<Thread> threads;
	private final List<MediaPlayer> players;

	public TextToSpeechTranslate(Context context){
		this.context = context;
		// Download threads, the watchdog and Stop change these lists at once
		threads = Collections.synchronizedList(new ArrayList<Thread>());
		players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
	}

	public static byte[] convertStreamToByteArray(InputStream is) throws IOException {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		// The loop stops on a read of 0 or -1 bytes, reading 10240 bytes at a time.
		byte[] bytes = new byte[10240]; //10k

		while ((nRead = is.read(bytes, 0, bytes.length)) > 0) {
			buffer.write(bytes, 0, nRead);
		}
		return buffer.toByteArray();
	}
////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Text to Speech given a string and a language                                                                                //
////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void Speak(final String str, final String language, final Date requestDate, final OnSpeakCompleteListener listener) {
		try {
			// A one-element array lets the download thread set a flag that the timeout thread
			// reads.
			final boolean[] downloadFinished = {false};
			final Thread thread = new Thread(new Runnable() {
				public void run() {
					File mp3;
					try {
						// Download sound file from Google TTS service
						mp3 = downloadFile(makeUrlString(str,language));
					}
					catch (final Exception e) {
						FirebaseCrash.logcat(Log.ERROR, "Songie", "Could not download text: " + str);
						FirebaseCrash.report(e);
						onSpeakComplete(false,listener);
						return;
					}
					// At this point download has finished, remember this for the timeout thread
					final File downloaded = mp3;
					// Marks the download as done before playback begins, so the 5 second timeout
					// only cuts downloads, not playback.
					downloadFinished[0] = true;

					// Thread.interrupted clears the interrupt flag while checking it, so a Stop
					// during the download skips playback.
					if (mp3 != null && !Thread.interrupted()) {
						try {

							// Sleep a bit before playing
							Thread.sleep(500);

							// Play downloaded sound file
							final FileInputStream fis = new FileInputStream(mp3);

							play(fis,new OnSpeakCompleteListener() {
								@Override
								public void OnSpeakComplete(boolean success) {
									if (listener != null) {
										listener.OnSpeakComplete(success);
									}
									if (downloaded != null) {
										if (downloaded.exists())
											downloaded.delete();
									}
								}
							});
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							onSpeakComplete(false,listener);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						finally {
							// The finally deletes the file right after play returns, and the
							// completion callback tries again; both check exists first.
							if (mp3 != null) {
								if (mp3.exists())
									mp3.delete();
							}
						}
					}
					else {
						onSpeakComplete(false,listener);
					}
				}
			});
			threads.add(thread);
			thread.start();

			// Watchdog: after 5000 ms, if the download has not finished, interrupts the download
			// thread and forgets it.
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// give the downloader a chance to finish
						Thread.sleep(5000);

						if (!downloadFinished[0]) { // make sure mp3 finished downloading, and if not stop the thread
							Log.d("Songie", "Songie interrupt download, timeout reached");
							if (thread.isAlive()) {
								thread.interrupt();
							}
							threads.remove(thread);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} // end run()
			});
			th.start();
		}
		catch (Exception e) {
			onSpeakComplete(false,listener);
		}
	}

	@Override
	public void Speak(final String[] str, final String language, final Date requestDate, final int[] delays, final OnSpeakCompleteListener listener) {
		// Download multiple sound files and then play them one by one
		try {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// All parts are downloaded before any is played; a missing part or an
					// interrupt aborts the whole request with failure.
					File[] mp3 = new File[str.length];
					// Download sound files from Google TTS service
					for (int i = 0; i < str.length; i++) {
						// The part index goes into the temp file name so parts downloaded on one
						// thread do not overwrite each other.
						try {
							mp3[i] = downloadFile(makeUrlString(str[i],language),i);
						}
						catch (final Exception e) {
							FirebaseCrash.report(e);
						}
						if (mp3[i] == null || Thread.interrupted()) {
							for (File part : mp3) {
								if (part != null && part.exists())
									part.delete();
							}
							onSpeakComplete(false,listener);
							return;
						}
					}

					final File[] downloaded = mp3;
					try {
						// Sleep a bit before playing
						Thread.sleep(500);
						for (int i = 0; i < str.length; i++) {
							// Play downloaded sound files
							FileInputStream fis = new FileInputStream(downloaded[i]);

							final int partIndex = i;
							// A fresh lock and flag per part; the loop waits on them until that
							// part's completion callback has set the flag, then sleeps the delay.
							final Object waitLock = new Object();
							final boolean[] partDone = {false};
							play(fis, new OnSpeakCompleteListener() {
								@Override
								public void OnSpeakComplete(boolean success) {
									// Only the last part reports to the caller, so the listener
									// fires once per request.
									if (listener != null && partIndex == str.length-1) {
										listener.OnSpeakComplete(success);
									}
									if (downloaded != null) {
										if (downloaded[partIndex].exists())
											downloaded[partIndex].delete();
									}
									if (partIndex < str.length - 1) {
										synchronized (waitLock) {
											partDone[0] = true;
											waitLock.notifyAll();
										}
									}
								}
							});
							// No wait after the last part, so the thread falls into the finally
							// and deletes files while the last part may still be playing.
							if (i < str.length-1) {
								// Here, thread will wait until part is played
								try {
									synchronized (waitLock) {
										while (!partDone[0])
											waitLock.wait();
									}
								} catch (InterruptedException e) {
									// Stop: the remaining parts are not played
									e.printStackTrace();
									return;
								}
								// Pause between parts
								Thread.sleep(delays[i]);
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						onSpeakComplete(false,listener);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						for (int i = 0; i < str.length; i++) {
							if (mp3[i] != null) {
								if (mp3[i].exists())
									mp3[i].delete();
							}
						}
					}
				}
			});
			threads.add(thread);
			thread.start();
		}
		catch (Exception e) {
			onSpeakComplete(false,listener);
		}
	}


////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Playing the Downloaded FileInputStream                                                                                //
////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void play(FileInputStream input,final OnSpeakCompleteListener listener) {
		//dummy listener needed to request audio focus
		final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
			}
		};
		final AudioManager  am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		MediaPlayer mediaPlayer = null;
		try {
			// Create a new MediaPlayer
			mediaPlayer = new MediaPlayer();

			// Transient, duck-able focus lets other audio lower its volume instead of stopping.
			am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,	AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

			Log.d("Songie","Music volume: " + am.getStreamVolume(AudioManager.STREAM_MUSIC));

			// Set the data source to the file descriptor of the stream
			mediaPlayer.setDataSource(input.getFD());
			// The player holds its own copy of the descriptor from here on
			input.close();

			// API 26 and up tag the audio as assistant speech, 21 to 25 as navigation guidance;
			// older releases only allow choosing the music stream.
			if (Build.VERSION.SDK_INT >= 26) {
				mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
			}
			else {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}

			SharedPreferences settings = context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE);
			int volume = settings.getInt("Volume", 10);

			// Saved volume 0 to 10 scaled to MediaPlayer's 0.0 to 1.0, e.g. 4 gives 0.4 on both
			// channels.
			mediaPlayer.setVolume((float) volume/10, (float) volume/10);

			mediaPlayer.prepare();

			final int duration = mediaPlayer.getDuration();

			final TimerTask task = new TimerTask() {
				public void run() {
					am.abandonAudioFocus(focusListener);
					onSpeakComplete(true,listener);
				}
			};
			final Timer cancellationTimer = new Timer();
			// This timer fires after the clip's duration in ms, so completion is reported even if
			// onCompletion never arrives; whichever of the two comes first reports it.
			cancellationTimer.schedule(task, duration);

			// Start the MediaPlayer
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer arg0) {
					boolean timerHadNotRun = task.cancel();
					cancellationTimer.cancel();
					arg0.release();
					if (timerHadNotRun) {
						am.abandonAudioFocus(focusListener);
						onSpeakComplete(true,listener);
					}
				}
			});
			//keep the list of players to empty when Stop is invoked...
			players.add(mediaPlayer);
		}
		catch (Exception e) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			am.abandonAudioFocus(focusListener);
			if (listener != null) {
				listener.OnSpeakComplete(false);
			}
		}
	}

	/*
	* Create the Google TTS service URL
	*/
	private String makeUrlString(String text,String language) {
		String fixedLang;
		String encodedText;
		try {
			// Only the language part of the locale is sent, e.g. "en" for "en_US".
			fixedLang = URLEncoder.encode( new Locale(language).getLanguage(), "UTF-8");
			encodedText = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException("encoding URL parameters", uee);
		}
		Log.d("Songie", "Before get token");
		// The tk parameter is computed from the raw, unencoded text.
		String token = new GoogleTTSToken().CalculateToken(context,text);
		Log.d("Songie", "After get token " + token);
		// textlen is the character count of the unencoded text.
		String url = String.format(GOOGLE_URL, encodedText, fixedLang, text.length(),token);
		return url;
	}

	private File downloadFile(String urlString) {
		return downloadFile(urlString,0);
	}

	private File downloadFile(String urlString,int part) {

		File myFile = null;
		
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			// The connect and each read time out after 5 seconds, as an interrupt does not end a
			// blocked read.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
			connection.setRequestProperty("Referer", "https://translate.google.com/");
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report 
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("Songie","Server returned HTTP " + connection.getResponseCode() 
                        + " " + connection.getResponseMessage());
                return null;
            }

            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            Log.d("Songie", "Downloading file size: " + fileLength);
            input = connection.getInputStream();
            // The name combines part index and thread id, e.g. part 2 on thread 41 gives
            // "tts241.temp"; the File built below must use the same formula to find it.
            output = context.openFileOutput("tts" + part + Thread.currentThread().getId() + ".temp",Context.MODE_PRIVATE);

            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            
            // Stays null when any exception occurred above.
            myFile = new File(context.getFilesDir().getPath() + File.separator + "tts" + part + Thread.currentThread().getId() + ".temp");
        } catch (Exception e) {
            Log.e("Songie", "Error downloading from: "+urlString,e);
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return myFile;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
// Stop all sound playback, if any                                                                                //
///////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void Stop() {
		// Iterates over copies because download threads and the watchdog change these lists while
		// Stop runs.
		ArrayList<Thread> threadsCopy = new ArrayList<Thread>(threads);
		for(Thread thread : threadsCopy) {
			if (thread != null) {
				if (thread.isAlive()) {
					thread.interrupt();
				}
			}
			threads.remove(thread);
		}
		ArrayList<MediaPlayer> playerCopy = new ArrayList<MediaPlayer>(players);
		for(MediaPlayer player : playerCopy) {
			if (player != null) {
				try {
					// stop and release each ignore exceptions, since a player may already be
					// released by its completion listener.
					player.stop();
				}
				catch (Exception ignored) {

				}
			}
			if (player != null) {
				try {
					player.release();
				}
				catch (Exception ignored) {

				}
			}
			players.remove(player);
		}
	}
}
