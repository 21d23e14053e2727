/*
 * Routes each speech request to the online translate-based engine or the on-device engine, falling
 * back to the device engine when the online one reports failure. Each Speak stops both engines,
 * reads the "UseOnlineTTS" preference (default true) and checks connectivity; only when both hold
 * is the online engine tried, with the caller's listener wrapped. Stop and onDestroy forward to
 * both engines, which the constructor creates once.
 */
package com.teltevan.songie.tts;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltevan.songie.util.NetworkUtil;

import java.util.Date;

public class TextToSpeechSelector extends ITextToSpeech {

	private final Context context;
	private final TextToSpeechAndroid ttsAndroid;
	private final TextToSpeechTranslate ttsTranslate;

	public TextToSpeechSelector(Context context){
		this.context = context;
		ttsAndroid = new TextToSpeechAndroid(this.context);
		ttsTranslate = new TextToSpeechTranslate(this.context);
	}

	@Override
	public void Speak(final String str, final String language, final Date requestDate, final OnSpeakCompleteListener listener) {
		// Stopping both engines first cuts off anything still playing from either source before
		// the new request starts.
		Stop();
		SharedPreferences settings = context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE);
		final boolean useOnline = settings.getBoolean("UseOnlineTTS", true);

		if (useOnline && NetworkUtil.IsInternetAvailable(context)) {
			ttsTranslate.Speak(str, language, requestDate, new OnSpeakCompleteListener() {
				@Override
				public void OnSpeakComplete(boolean success) {
					// On failure the caller's listener goes to the device engine, which reports
					// the final result; the original requestDate is kept, so its 10-second age
					// check counts time spent online.
					if (!success) {
						ttsAndroid.Speak(str, language, requestDate, listener);
					}
					else if (listener != null) {
						listener.OnSpeakComplete(success);
					}
				}
			});
		}
		else {
			ttsAndroid.Speak(str, language, requestDate, listener);
		}
	}

	@Override
	public void Speak(final String[] str, final String language, final Date requestDate, final int[] delays, final OnSpeakCompleteListener listener) {
		Stop();
		SharedPreferences settings = context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE);
		final boolean useOnline = settings.getBoolean("UseOnlineTTS", true);

		if (useOnline && NetworkUtil.IsInternetAvailable(context)) {
			ttsTranslate.Speak(str, language, requestDate, delays, new OnSpeakCompleteListener() {
				@Override
				public void OnSpeakComplete(boolean success) {
					if (!success) {
						// Same fallback as the single-string case, reusing the same parts and
						// delays.
						ttsAndroid.Speak(str, language, requestDate, delays, listener);
					}
					else if (listener != null) {
						listener.OnSpeakComplete(success);
					}
				}
			});
		}
		else {
			ttsAndroid.Speak(str, language, requestDate, delays, listener);
		}
	}

	@Override
	public void Stop() {
		ttsAndroid.Stop();
		ttsTranslate.Stop();
	}
	
	@Override
	public void onDestroy() {
        ttsAndroid.onDestroy();
        ttsTranslate.onDestroy();
	}
}
