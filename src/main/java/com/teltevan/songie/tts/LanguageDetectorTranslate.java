package com.teltevan.songie.tts;

import android.content.Context;

import org.json.JSONArray;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks Google Translate which language a text is in.
 */
class LanguageDetectorTranslate {

    /**
     * String.format in askGoogleTranslate fills in the text and then the token, in that order.
     */
    private static final String GOOGLE_URL = "https://translate.google.com/translate_a/single?client=t&sl=auto&tl=en&dt=t&ie=UTF-8&oe=UTF-8&q=%s&tk=%s";

    /**
     * Passed on to the token calculation, so set it before detecting.
     */
    Context context;

    /**
     * Returns the detected language code, or null when the service does not answer with one.
     */
    String detectLanguage(final String text) throws Exception {
        // A network request may not run on the main thread, so it runs on its own and is waited for.
        final String[] result = new String[1];
        // One-element arrays let the anonymous Runnable hand back a result or an error, since it
        // can only capture final locals.
        final Exception[] error = new Exception[1];
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    result[0] = askGoogleTranslate(text);
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        thread.start();
        // The caller waits here for the whole request, so it is blocked just as long as a direct
        // call would block it.
        thread.join();
        if (error[0] != null) {
            // A failure on the worker thread is rethrown to the caller unchanged.
            throw error[0];
        }
        return result[0];
    }

    private String askGoogleTranslate(String text) throws Exception {
        String token = new GoogleTTSToken().CalculateToken(context, text);
        // The text is URL-encoded as UTF-8, so spaces and non-ASCII letters survive in the query.
        URL url = new URL(String.format(GOOGLE_URL, URLEncoder.encode(text, "UTF-8"), token));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
            connection.setRequestProperty("Referer", "https://translate.google.com/");
            // Any status other than 200 counts as no answer rather than as an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String response = new String(TextToSpeechTranslate.convertStreamToByteArray(connection.getInputStream()), "UTF-8");
            // The answer is an array whose third element is the detected source language.
            return new JSONArray(response).optString(2, null);
        } finally {
            // Runs on every path, the early null return and parse failures included.
            connection.disconnect();
        }
    }
}
