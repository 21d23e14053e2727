/*
 * Produces the token sent with a speech request from the text and a "tkk" value. GetUpdatedTkk
 * reuses the tkk stored in shared preferences for 30 minutes after it was fetched. Otherwise it
 * fetches one through GoogleTranslateTokenGenerator.GetTkk on an AsyncTask, blocks for the result,
 * and stores the value with the time. CalculateToken passes text and tkk to GenerateToken and, if
 * that throws, clears the stored time so the next call fetches again.
 */
package com.teltevan.songie.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public class GoogleTTSToken {

    /**
     * Same pattern for writing and reading "TkkLastUpdate"; it uses the default locale.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private static int TkkExpirationInMinutes = 30;

    /**
     * Can block the calling thread on a network fetch when the stored tkk is too old.
     */
    public String CalculateToken(Context context, String textToSpeech){
        String tkk = GetUpdatedTkk(context);
        String token;
        try {
            GoogleTranslateTokenGenerator generator = new GoogleTranslateTokenGenerator();
            // An empty tkk makes GenerateToken fail when it parses the first part, which leads to
            // the catch below.
            token = generator.GenerateToken(textToSpeech, tkk);
        }catch (Exception e){
            // force a fresh tkk on the next call
            SharedPreferences.Editor prefsEditor = context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
            prefsEditor.putString("TkkLastUpdate", "");
            // commit() writes synchronously, so the time is cleared before the exception reaches
            // the caller.
            prefsEditor.commit();
            throw e;
        }
        return token;
    }

    public String GetUpdatedTkk(Context context){
        String tkk = null;
        if (IsLastTkkValid(context)) {
            tkk = context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getString("Tkk", "");
        }
        else {
            try {
                // get() waits for doInBackground; an interruption or an execution error leaves tkk
                // null, which is handled below like an empty value.
                tkk = new GetTkkAsync().execute().get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            // Empty results are not stored, so the next call tries the network again instead of
            // reusing nothing.
            if (tkk != null && !tkk.equals("")) {
                SharedPreferences.Editor prefsEditor = context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                prefsEditor.putString("Tkk", tkk);
                prefsEditor.putString("TkkLastUpdate", simpleDateFormat.format(new Date()));
                prefsEditor.commit(); // Very important to save the preference
            }
            else {
                tkk = "";
            }
        }

        return tkk;
    }

    public boolean IsLastTkkValid(Context context){
        String tkkLastUpdateString = context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getString("TkkLastUpdate", "");
        boolean isValid = false;
        if (!tkkLastUpdateString.equals("")) {
            try {
                Date tkkLastUpdate = simpleDateFormat.parse(tkkLastUpdateString);
                Date now = new Date();
                // Whole minutes, rounded down: 29 min 59 s gives 29 (valid), 30 min gives 30
                // (refetch).
                long minutes = (now.getTime() - tkkLastUpdate.getTime()) / 1000 / 60;
                isValid = minutes < TkkExpirationInMinutes;

            } catch (ParseException e) {
            }
        }
        return isValid;
    }

    /**
     * Any exception from GetTkk is caught here and the task returns null.
     */
    class GetTkkAsync extends AsyncTask<Void, Void, String> {
        private Exception exception;

        protected String doInBackground(Void... params) {
            String result = null;
            try {
                GoogleTranslateTokenGenerator tokenGenerator = new GoogleTranslateTokenGenerator();
                result = tokenGenerator.GetTkk();
            } catch (Exception e) {
                exception = e;
            }

            return result;
        }

        protected void onPostExecute(String tkk) {

        }
    }
}
