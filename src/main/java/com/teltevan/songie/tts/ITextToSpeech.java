package com.teltevan.songie.tts;

import java.util.Date;

public abstract class ITextToSpeech {

    public abstract void Speak(String string, String language, Date requestTime, OnSpeakCompleteListener onSpeakCompleteListener);

    public abstract void Speak(String[] strings, String language, Date requestTime, int[] commands, OnSpeakCompleteListener onSpeakCompleteListener);

    public void Speak(String string, String language, Date requestTime){
        Speak(string, language, requestTime, null);

    }

    public void onDestroy(){

    }

    public abstract void Stop();

    protected void onSpeakComplete(boolean isScreenStillOn, OnSpeakCompleteListener onSpeakCompleteListener)
    {
        if (onSpeakCompleteListener != null) {
            onSpeakCompleteListener.OnSpeakComplete(isScreenStillOn);
        }
    }

    public interface OnSpeakCompleteListener{
        void OnSpeakComplete(boolean isScreenStillOn);
    }
}
