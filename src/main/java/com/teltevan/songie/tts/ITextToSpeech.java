/*
 * Base class for speech engines: subclasses implement both Speak forms and Stop, and report the
 * outcome through onSpeakComplete, which skips a null listener. The three-argument Speak passes no
 * listener, and onDestroy does nothing unless overridden.
 */
package com.teltevan.songie.tts;

import java.util.Date;

public abstract class ITextToSpeech {

    public abstract void Speak(String string, String language, Date requestTime, OnSpeakCompleteListener onSpeakCompleteListener);

    public abstract void Speak(String[] strings, String language, Date requestTime, int[] delays, OnSpeakCompleteListener onSpeakCompleteListener);

    public void Speak(String string, String language, Date requestTime){
        Speak(string, language, requestTime, null);

    }

    public void onDestroy(){

    }

    public abstract void Stop();

    protected void onSpeakComplete(boolean success, OnSpeakCompleteListener onSpeakCompleteListener)
    {
        if (onSpeakCompleteListener != null) {
            onSpeakCompleteListener.OnSpeakComplete(success);
        }
    }

    public interface OnSpeakCompleteListener{
        void OnSpeakComplete(boolean success);
    }
}
