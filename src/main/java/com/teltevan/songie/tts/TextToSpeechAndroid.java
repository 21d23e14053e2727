package com.teltevan.songie.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.format.Time;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Wraps the platform TextToSpeech engine; requests made before the engine reports ready are parked
 * on worker threads until onInit wakes them.
 */
public class TextToSpeechAndroid extends ITextToSpeech implements TextToSpeech.OnInitListener {

	private final Context context;
	private final TextToSpeech tts;
	private boolean initialized = false;

	public TextToSpeechAndroid(Context context) {
		this.context = context;
		// Passing this as the init listener means onInit arrives later, asynchronously; until then
		// initialized stays false and Speak defers.
		tts = new TextToSpeech(this.context, this);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// Re-applies the engine's current language so the result code can show whether voice
			// data is usable; only then is the engine marked ready.
			int result = tts.setLanguage(tts.getLanguage());

			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				// Language data is missing or the language is not supported.
				Log.e("Songie", "This Language is not supported");
			} else {
				// The flag is set before notifyAll, so a Speak call arriving after this point
				// takes the direct path instead of starting a waiting thread.
				initialized = true;
				// notifyAll must run while holding this object's monitor, the same one the
				// speakAfterInit threads wait on; it wakes every parked request at once.
				synchronized(this) {
					notifyAll();
				}
				Log.d("Songie", "TTS Initialization complete");
			}
		} else {
			Log.e("Songie", "Initilization Failed!");
		}

	}

	@Override
	public void Speak(String str, final String language, final Date requestDate, final OnSpeakCompleteListener listener) {
		if (!initialized) { //wait for the setLanguage (init) to complete
			speakAfterInit(str, language, requestDate, listener);
		} else {
			try {
				// Blocks the calling thread for half a second before speaking when the engine is
				// already initialized.
				Thread.sleep(500);
			} catch (InterruptedException ignored) {

			}
			SpeakOut(str,language,requestDate,listener);
		}
	}

	@Override
	public void Speak(String[] str, final String language, final Date requestDate, final int[] delays, final OnSpeakCompleteListener listener) {
		if (!initialized) { //wait for the setLanguage (init) to complete
			speakAfterInit(str, language, requestDate, delays, listener);
		} else {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignored) {

			}
			SpeakOut(str,language,requestDate,delays,listener);
		}
	}

	/**
	 * Speaks one utterance at 0.75 speed with the saved volume, holding transient duck-able audio
	 * focus until the engine reports done or error.
	 */
	private void SpeakOut(String text, final String language, final Date requestDate, final OnSpeakCompleteListener listener) {
		//dummy listener needed to request audio focus
		final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
			}
		};
		final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Requests older than 10000 ms are dropped without calling the listener, only logged.
		if (new Date().getTime() - requestDate.getTime() <= 10000) { //only read requests that are at most 10 seconds old

			tts.setSpeechRate(0.75f);
			tts.setPitch(1.0f);

			tts.setLanguage(new Locale(language));
			// Start the speech automatically after the TTS engine has processed
			// the text
			if (text == null) {
				// A null text is spoken as an empty string so the utterance id and speak call
				// still get a value.
				text = "";
			}
			HashMap<String, String> params = new HashMap();
			Time currentTime = new Time();
			currentTime.setToNow();
			// The id joins the text with the current time, so two identical texts queued within
			// the same second share an id.
			final String utteranceId = text + currentTime.toString(); //work around to get a unique utterance id
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
			params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));

			SharedPreferences settings = context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE);
			// Volume is stored as 0 to 10, default 10; dividing by 10 gives the engine's 0.0 to
			// 1.0 scale, e.g. 7 becomes "0.7".
			int volume = settings.getInt("Volume", 10);

			double tempVolume = (double) volume / 10.0;
			params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME,Double.toString(tempVolume));
			
			am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			// QUEUE_FLUSH drops whatever the engine is still speaking, so only the newest request
			// is heard.
			// The progress listener is attached before speak and replaced on every call; comparing
			// ids keeps a callback from an earlier utterance from completing this request.
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utterId) {
				}

				@Override
				public void onDone(String utterId) {
					if (utterId != null && utterId.equals(utteranceId)) {
						am.abandonAudioFocus(focusListener);
						onSpeakComplete(true, listener);
					}
				}

				@Override
				public void onError(String utterId) {
					if (utterId != null && utterId.equals(utteranceId)) {
						am.abandonAudioFocus(focusListener);
						onSpeakComplete(false, listener);
					}
				}
			});
			int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
			// TextToSpeech.SUCCESS return code means that the data was queued successfully, not necessarily spoken
			if (result != TextToSpeech.SUCCESS) {
				am.abandonAudioFocus(focusListener);
				onSpeakComplete(false, listener);
			}
		}
		else {
			Log.d("Songie", "Songie will not read an old request! it's " + ((new Date().getTime() - requestDate.getTime()) / 1000) + " seconds late");
		}
	}

	/**
	 * Speaks the parts one after another: each part's completion sleeps delays[0], then recurses
	 * on the remaining parts and delays. Later parts follow even when an earlier one failed.
	 */
	private void SpeakOut(final String[] text, final String language, final Date requestDate, final int[] delays, final OnSpeakCompleteListener listener) {
		if (text.length == 1) {
			SpeakOut(text[0], language, requestDate, listener);
		}
		else {
			SpeakOut(text[0], language, requestDate, new OnSpeakCompleteListener() {
				@Override
				public void OnSpeakComplete(boolean success) {
					try {
						// Pause between parts
						Thread.sleep(delays[0]);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// copyOfRange shortens both arrays by one per step, e.g. 3 parts with delays
					// {500, 800} become 2 parts with {800}. The rest counts its age from now, so
					// the time spent on earlier parts does not make it too old.
					SpeakOut(Arrays.copyOfRange(text, 1, text.length), language, new Date(), Arrays.copyOfRange(delays, 1, delays.length), listener);
				}
			});
		}
	}

	/**
	 * Waits on this object's monitor for up to 15000 ms for onInit's notifyAll, then speaks on
	 * this background thread.
	 */
	private void speakAfterInit(final String str, final String language, final Date requestDate, final OnSpeakCompleteListener listener) {
		Log.d("Songie", "Trying to speak - going to wait for init");
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (TextToSpeechAndroid.this) {
					try {
						// wait returns after the timeout as well as after notifyAll, so SpeakOut
						// runs in both cases; an onInit that came first leaves nothing to wait for.
						if (!initialized)
							TextToSpeechAndroid.this.wait(15000);
						SpeakOut(str,language,requestDate,listener);
					} catch (InterruptedException e) {
						Log.e("Songie", "Timeout waiting for TTS to initialize");
						onSpeakComplete(false, listener);
					}
				}
			}
		}).start();
	}

	private void speakAfterInit(final String[] str, final String language, final Date requestDate, final int[] delays, final OnSpeakCompleteListener listener) {
		Log.d("Songie", "Trying to speak - going to wait for init");
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (TextToSpeechAndroid.this) {
					try {
						if (!initialized)
							TextToSpeechAndroid.this.wait(15000);
						SpeakOut(str,language,requestDate,delays,listener);
					} catch (InterruptedException e) {
						Log.e("Songie", "Timeout waiting for TTS to initialize");
						onSpeakComplete(false, listener);
					}
				}
			}
		}).start();
	}

	public void Stop() {
		tts.stop();
	}
	
	@Override
	public void onDestroy() {
        // Shutdown releases the engine; initialized is cleared so later Speak calls take the
        // waiting path.
        super.onDestroy();
		if (tts != null) {
			tts.shutdown();
		}
		initialized = false;
	}
}
