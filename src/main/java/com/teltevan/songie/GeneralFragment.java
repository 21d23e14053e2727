/*
 * Builds the general settings screen and keeps each of its controls bound to a key in the
 * "SongiePreferences" shared preferences. When the view is created it reads every key; if
 * "RunOnStartup" is missing it first writes the defaults from CreateDefaultGeneral and reads them
 * again. It then attaches listeners that commit each change straight back to the store. UpdateFull
 * enables or disables the controls from the "SongieFull" flag. The notifications choice also posts
 * or cancels an ongoing notification with id 0.
 */
package com.teltevan.songie;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltevan.songie.util.Const;
import com.teltevan.songie.util.NotificationUtils;

import java.util.Locale;

public class GeneralFragment extends Fragment {

    private SwitchCompat startupSwitch;
    private SwitchCompat ttsSwitch;
    private SwitchCompat headsetSwitch;
    private Spinner notificationsSpinner;
    private TextView notificationsText;
    private SeekBar volumeSeekBar;
    private TextView volumeValue;
    private TextView volumeText;
    private TextView volumePercentText;
    /**
     * Context used by the listeners, UpdateFull and ShowSongieNotification. It is assigned in
     * onAttach and again from getActivity() in onCreateView, so it is non-null once the view
     * exists.
     */
    private Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Inflates the layout and looks up the controls. It loads the stored values, or the defaults
     * on first run, and pushes them into the controls. Only after that does it attach the
     * listeners, then apply the "SongieFull" enabled state. It returns the inflated root.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.general_settings, container, false);
        activity = getActivity();
        startupSwitch = rootView.findViewById(R.id.startup_switch);
        ttsSwitch = rootView.findViewById(R.id.online_tts_switch);
        headsetSwitch = rootView.findViewById(R.id.headset_only_switch);
        notificationsSpinner = rootView.findViewById(R.id.notifications_spinner);
        notificationsText = rootView.findViewById(R.id.notifications_text);
        Spinner languageSpinner = rootView.findViewById(R.id.language_spinner);
        volumeSeekBar = rootView.findViewById(R.id.volume_seek_bar);
        volumeValue = rootView.findViewById(R.id.volume_value);
        volumeText = rootView.findViewById(R.id.volume_text);
        volumePercentText = rootView.findViewById(R.id.volume_percent_text);
        // "RunOnStartup" serves as the marker for whether defaults have ever been written;
        // CreateDefaultGeneral always writes it.
        boolean exists = getActivity().getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).contains("RunOnStartup");
        boolean runOnStartup = getActivity().getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getBoolean("RunOnStartup",true);
        boolean useOnlineTTS = getActivity().getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getBoolean("UseOnlineTTS",true);
        boolean headsetOnly = getActivity().getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getBoolean("OnlyWithHeadset",false);
        int notifications = getActivity().getSharedPreferences("SongiePreferences",Context.MODE_PRIVATE).getInt("Notifications",1);
        int language = getActivity().getSharedPreferences("SongiePreferences",Context.MODE_PRIVATE).getInt("Language",Const.LanguageAutoDetect);
        int volume = getActivity().getSharedPreferences("SongiePreferences",Context.MODE_PRIVATE).getInt("Volume",10);
        // The controls are set before any listener is attached, so these setChecked and
        // setProgress calls do not write the same values back.
        if (exists) {
            startupSwitch.setChecked(runOnStartup);
            ttsSwitch.setChecked(useOnlineTTS);
            ttsSwitch.setText(useOnlineTTS ? R.string.online_tts : R.string.builtin_tts);
            headsetSwitch.setChecked(headsetOnly);
            notificationsSpinner.setSelection(notifications);
            // The stored language int is used directly as the spinner position, so the Const
            // language values must match the order of the spinner's entries.
            languageSpinner.setSelection(language);
            volumeSeekBar.setProgress(volume);
            // The seek bar holds tenths and the label shows a percentage; for example a stored
            // volume of 7 shows "70", and the default of 10 shows "100".
            volumeValue.setText(Integer.toString(volume * 10));
        } else {
            // Writes the full default set synchronously, then re-reads every key so the controls
            // show the values just stored, including the locale-based language.
            GeneralFragment.CreateDefaultGeneral(getActivity());
            runOnStartup = getActivity().getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getBoolean("RunOnStartup",true);
            useOnlineTTS = getActivity().getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getBoolean("UseOnlineTTS",true);
            headsetOnly = getActivity().getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getBoolean("OnlyWithHeadset",false);
            notifications = getActivity().getSharedPreferences("SongiePreferences",Context.MODE_PRIVATE).getInt("Notifications",1);
            language = getActivity().getSharedPreferences("SongiePreferences",Context.MODE_PRIVATE).getInt("Language",Const.LanguageAutoDetect);
            volume = getActivity().getSharedPreferences("SongiePreferences",Context.MODE_PRIVATE).getInt("Volume",10);
            startupSwitch.setChecked(runOnStartup);
            ttsSwitch.setChecked(useOnlineTTS);
            ttsSwitch.setText(useOnlineTTS ? R.string.online_tts : R.string.builtin_tts);
            headsetSwitch.setChecked(headsetOnly);
            notificationsSpinner.setSelection(notifications);
            languageSpinner.setSelection(language);
            volumeSeekBar.setProgress(volume);
            volumeValue.setText(Integer.toString(volume * 10));
        }
        startupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                      @Override
                                                      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                          // Each listener opens its own editor and calls
                                                          // commit(), which writes synchronously on the UI
                                                          // thread, so every toggle is persisted at once.
                                                          SharedPreferences.Editor prefsEditor = activity.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                                                          prefsEditor.putBoolean("RunOnStartup", isChecked);
                                                          prefsEditor.commit();
                                                      }
                                                  }
        );
        ttsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                      @Override
                                                      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                          SharedPreferences.Editor prefsEditor = activity.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                                                          prefsEditor.putBoolean("UseOnlineTTS", isChecked);
                                                          // The switch label follows its state, naming either
                                                          // the online or the built-in speech engine.
                                                          ttsSwitch.setText(isChecked ? R.string.online_tts : R.string.builtin_tts);
                                                          prefsEditor.commit();
                                                      }
                                                  }
        );
        headsetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                      @Override
                                                      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                          SharedPreferences.Editor prefsEditor = activity.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                                                          prefsEditor.putBoolean("OnlyWithHeadset", isChecked);
                                                          prefsEditor.commit();
                                                      }
                                                  }
        );
        notificationsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                     @Override
                                                     public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                         SharedPreferences.Editor prefsEditor = activity.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                                                         prefsEditor.putInt("Notifications", position);
                                                         prefsEditor.commit();
                                                         // The stored position also drives the notification:
                                                         // 0 and 1 remove it, and 2 shows the ongoing one.
                                                         // Any other position only stores the value.
                                                         switch (position)
                                                         {
                                                             case 0:
                                                             case 1:
                                                             {
                                                                 NotificationManager mNotifyMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                                                                 // Cancels by id 0, the same id
                                                                 // ShowSongieNotification posts under, so switching
                                                                 // away from position 2 removes that notification.
                                                                 mNotifyMgr.cancel(0);
                                                                 break;
                                                             }
                                                             case 2:
                                                             {
                                                                 ShowSongieNotification();
                                                                 break;
                                                             }
                                                         }
                                                     }
                                                     @Override
                                                     public void onNothingSelected(AdapterView<?> parent) {
                                                         // Do nothing
                                                     }
                                                 }
        );
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                                                   {
                                                       @Override
                                                       public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                           SharedPreferences.Editor prefsEditor = activity.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                                                           prefsEditor.putInt("Language", position);
                                                           prefsEditor.commit();
                                                       }
                                                       @Override
                                                       public void onNothingSelected(AdapterView<?> parent) {
                                                           // Do nothing
                                                       }
                                                   }
        );
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label and the stored value change on every progress step, including
                // programmatic ones, not only when touch tracking ends.
                volumeValue.setText(Integer.toString(progress * 10));
                SharedPreferences.Editor prefsEditor = activity.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                prefsEditor.putInt("Volume", progress);
                prefsEditor.commit();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
        });
        // UpdateFull must run after the view fields are assigned, because it checks startupSwitch
        // to decide whether views exist.
        UpdateFull();
        return rootView;
    }

    /**
     * Enables the controls only when "SongieFull" is true; its default is false. It does nothing
     * before attachment or before onCreateView has run. The language spinner is a local of
     * onCreateView, so it is not part of this set.
     */
    public void UpdateFull ()
    {
        if (activity != null)
        {
            boolean full = activity.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getBoolean("SongieFull",false);
            // startupSwitch stands for all the view fields, since onCreateView assigns them
            // together.
            if (startupSwitch != null)
            {
                startupSwitch.setEnabled(full);
                ttsSwitch.setEnabled(full);
                headsetSwitch.setEnabled(full);
                notificationsSpinner.setEnabled(full);
                notificationsText.setEnabled(full);
                volumeSeekBar.setEnabled(full);
                volumeValue.setEnabled(full);
                volumeText.setEnabled(full);
                volumePercentText.setEnabled(full);
            }
        }
    }

    /**
     * Overwrites every general key with its default in a single synchronous commit: startup on,
     * online speech on, headset-only off, notifications position 1 and volume 10.
     */
    public static void CreateDefaultGeneral (Context context)
    {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("SongiePreferences",Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("RunOnStartup",true);
        prefsEditor.putBoolean("UseOnlineTTS",true);
        prefsEditor.putBoolean("OnlyWithHeadset",false);
        prefsEditor.putInt("Notifications",1);
        // Picks the language from the device locale's language code. "en" and any code not listed
        // map to Const.LanguageEnglish; "es" and "it" map to Const.LanguageAutoDetect.
        String language = Locale.getDefault().getLanguage();
        switch (language)
        {
            case "en":
            {
                prefsEditor.putInt("Language",Const.LanguageEnglish);
                break;
            }
            case "es":
            {
                prefsEditor.putInt("Language",Const.LanguageAutoDetect);
                break;
            }
            case "it":
            {
                prefsEditor.putInt("Language",Const.LanguageAutoDetect);
                break;
            }
            default:
            {
                prefsEditor.putInt("Language",Const.LanguageEnglish);
                break;
            }
        }
        prefsEditor.putInt("Volume",10);
        prefsEditor.commit();
    }

    /**
     * Posts an ongoing notification that opens MainActivity when tapped. Because it is ongoing,
     * the user cannot swipe it away; it is removed only through cancel(0).
     */
    private void ShowSongieNotification()
    {
        // The channel is created before building, because the builder below refers to it by the id
        // "songie_notification_channel_1".
        NotificationUtils.CreateNotificationChannel(activity);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(activity,"songie_notification_channel_1")
                        .setSmallIcon(R.drawable.icon_simple)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getResources().getString(R.string.notification_text))
                        .setOngoing(true)
                        .setColor(0xFFF64538);
        Intent resultIntent = new Intent(activity, MainActivity.class);
        // Uses request code 0 with FLAG_UPDATE_CURRENT, so repeated calls reuse and update one
        // pending intent rather than creating new ones.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        activity,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under id 0 again replaces the existing notification instead of adding a second
        // one.
        mNotifyMgr.notify(0, mBuilder.build());
    }
}
