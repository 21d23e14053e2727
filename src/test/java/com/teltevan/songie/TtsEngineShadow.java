package com.teltevan.songie;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/**
 * The device's text-to-speech engine as the tests see it: it starts up like a working engine,
 * reporting success to its listener on the main thread, speaks US English until told otherwise and
 * has a voice for every language. Robolectric's own shadow does neither.
 */
@Implements(TextToSpeech.class)
public class TtsEngineShadow extends ShadowTextToSpeech {

    @Implementation
    protected int initTts() {
        // Posted rather than called, so the listener runs after the TextToSpeech constructor
        // returns, and only when the main looper is idled.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
        });
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected Locale getLanguage() {
        // The current language stays null until setLanguage is called.
        return getCurrentLanguage() != null ? getCurrentLanguage() : Locale.US;
    }

    @Implementation
    protected int isLanguageAvailable(Locale locale) {
        // Every locale is reported as available together with its country.
        return TextToSpeech.LANG_COUNTRY_AVAILABLE;
    }
}
