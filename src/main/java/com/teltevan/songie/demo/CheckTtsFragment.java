/*
 * Second walkthrough page, which reports whether text-to-speech is ready and offers a button that
 * speaks a test greeting. When the TTSInitialized flag is set, onCreateView shows the ready text,
 * the swipe hint and the test button; otherwise the hint and button stay invisible. The three
 * views are public so DemoActivity can update them after its check finishes, and the button calls
 * DemoActivity.TestTts.
 */
package com.teltevan.songie.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltevan.songie.R;

public class CheckTtsFragment extends Fragment {

    public TextView CheckTtsText;
    public TextView Swipe;
    public Button Test;

    /**
     * Casts the host to DemoActivity; TestTts is protected, but this class shares its package.
     */
    private class TestClick implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            ((DemoActivity)getActivity()).TestTts();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.check_tts, container, false);

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        CheckTtsText = (TextView) rootView.findViewById(R.id.check_tts_text);
        CheckTtsText.setTypeface(tf);

        Swipe = (TextView) rootView.findViewById(R.id.check_tts_swipe);
        Swipe.setTypeface(tf);

        SharedPreferences preferences = getActivity().
                getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE);

        boolean ttsIsReady = preferences.getBoolean("TTSInitialized", false);

        Test = (Button)rootView.findViewById(R.id.check_tts_test);
        // INVISIBLE rather than GONE keeps the space in the layout, so the page does not shift
        // when DemoActivity reveals these views later.
        Swipe.setVisibility(ttsIsReady ? TextView.VISIBLE : TextView.INVISIBLE);
        Test.setVisibility(ttsIsReady ? TextView.VISIBLE : TextView.INVISIBLE);
        Test.setOnClickListener(new TestClick());

        if(ttsIsReady) {
            CheckTtsText.setText(R.string.check_tts_ready);
        }

        return rootView;
    }
}
