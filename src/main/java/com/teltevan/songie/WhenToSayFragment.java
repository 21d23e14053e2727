/*
 * Shows switches for speaking before and after a song and a delay slider, loading their state from
 * the "SongiePreferences" store and writing each change straight back to it. onCreateView binds
 * the views, reads BeforeSong, AfterSong and Delay, and writes defaults first when Delay is absent
 * (read as -1). A change to either switch also calls resetItems on the WhatToSayFragment passed to
 * setWhatToSay, if one was passed. UpdateFull enables or disables every control from the
 * SongieFull flag; it has no effect until the views exist, so onCreateView calls it again at its
 * end.
 */
package com.teltevan.songie;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class WhenToSayFragment extends Fragment {

    /**
     * Optional partner fragment that receives resetItems after either switch changes; it may be
     * null, so both listeners check it before the call.
     */
    private WhatToSayFragment whatToSay;

    private SwitchCompat beforeSongSwitch;
    private SwitchCompat afterSongSwitch;
    private SeekBar delaySeekBar;
    private TextView delaySecs;
    private TextView delayText;
    private TextView delaySecText;

    /**
     * Can be called before or after the view exists, because the listeners read this field only
     * when they fire.
     */
    public void setWhatToSay(WhatToSayFragment whatToSay) {
        this.whatToSay = whatToSay;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.when_to_say, container, false);

        beforeSongSwitch = (SwitchCompat) rootView.findViewById(R.id.before_song_switch);
        afterSongSwitch = (SwitchCompat) rootView.findViewById(R.id.after_song_switch);
        delaySeekBar = (SeekBar) rootView.findViewById(R.id.delay_seek_bar);
        delaySecs = (TextView) rootView.findViewById(R.id.delay_seconds);
        delayText = (TextView) rootView.findViewById(R.id.delay_text);
        delaySecText = (TextView) rootView.findViewById(R.id.delay_seconds_text);

        // The true/false fallbacks match CreateDefaultWhenToSay, while Delay falls back to -1,
        // which marks that no settings have been stored yet.
        boolean beforeSongPref = getActivity().getSharedPreferences("SongiePreferences",
                Context.MODE_PRIVATE).getBoolean("BeforeSong", true);

        boolean afterSongPref = getActivity().getSharedPreferences("SongiePreferences",
                Context.MODE_PRIVATE).getBoolean("AfterSong", false);

        int delayPref = getActivity().getSharedPreferences("SongiePreferences",
                Context.MODE_PRIVATE).getInt("Delay", -1);

        // Only Delay decides whether stored settings exist: if it is missing, any stored
        // BeforeSong or AfterSong is overwritten by the defaults before being read again.
        if(delayPref != -1) {
            // Read from preferences
            beforeSongSwitch.setChecked(beforeSongPref);
            afterSongSwitch.setChecked(afterSongPref);
            delaySeekBar.setProgress(delayPref);
            delaySecs.setText(Integer.toString(delayPref));
        } else {
            // Have no value - set and read
            CreateDefaultWhenToSay(getActivity());
            // Re-read from preferences
            beforeSongPref = getActivity().getSharedPreferences("SongiePreferences",
                    Context.MODE_PRIVATE).getBoolean("BeforeSong", true);

            afterSongPref = getActivity().getSharedPreferences("SongiePreferences",
                    Context.MODE_PRIVATE).getBoolean("AfterSong", false);

            // After CreateDefaultWhenToSay this reads 0, so the slider starts at 0 and the label
            // shows "0".
            delayPref = getActivity().getSharedPreferences("SongiePreferences",
                    Context.MODE_PRIVATE).getInt("Delay", -1);

            beforeSongSwitch.setChecked(beforeSongPref);
            afterSongSwitch.setChecked(afterSongPref);
            delaySeekBar.setProgress(delayPref);
            delaySecs.setText(Integer.toString(delayPref));
        }

        // Listeners are attached only after the initial values are set, so restoring the saved
        // state triggers no writes and no resetItems call.
        beforeSongSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // commit finishes before resetItems is called, so anything resetItems reads from
                // these preferences already holds the new value.
                SharedPreferences.Editor prefsEditor = getActivity().
                        getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                prefsEditor.putBoolean("BeforeSong", b);
                prefsEditor.commit();
                if(whatToSay != null) {
                    whatToSay.resetItems();
                }
            }
        });

        afterSongSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor prefsEditor = getActivity().
                        getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                prefsEditor.putBoolean("AfterSong", b);
                prefsEditor.commit();
                if(whatToSay != null) {
                    whatToSay.resetItems();
                }
            }
        });

        delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for drags and for setProgress calls alike; the slider value is shown and
                // stored unchanged, e.g. dragging to 5 shows "5" and stores Delay 5.
                delaySecs.setText(Integer.toString(progress));
                SharedPreferences.Editor prefsEditor = getActivity().
                        getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                prefsEditor.putInt("Delay", progress);
                prefsEditor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Applies the SongieFull setting now that the views are bound; any earlier call found them
        // null and did nothing.
        UpdateFull();

        return rootView;
    }

    /**
     * Returns without effect while the fragment is detached or before onCreateView has bound the
     * views. When SongieFull is false or missing, every control is disabled but still shows its
     * value.
     */
    public void UpdateFull() {
        if(getActivity() != null) {
            boolean songieFull = getActivity().
                    getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE)
                    .getBoolean("SongieFull", false);

            // One view stands in for all six because onCreateView assigns them together.
            if (beforeSongSwitch != null) {
                beforeSongSwitch.setEnabled(songieFull);
                afterSongSwitch.setEnabled(songieFull);
                delaySeekBar.setEnabled(songieFull);
                delaySecs.setEnabled(songieFull);
                delayText.setEnabled(songieFull);
                delaySecText.setEnabled(songieFull);
            }
        }
    }

    /**
     * Static so the settings can be seeded with only a Context; writes BeforeSong true, AfterSong
     * false and Delay 0 in one commit, replacing any stored values.
     */
    public static void CreateDefaultWhenToSay(Context context) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("SongiePreferences",
                Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("BeforeSong", true);
        prefsEditor.putBoolean("AfterSong", false);
        prefsEditor.putInt("Delay", 0);
        prefsEditor.commit();
    }
}
