/*
 * Runs a first-launch walkthrough in a ViewPager with a circle indicator: a welcome page, the
 * text-to-speech check page, and a third page that ends the activity once it is selected.
 * Selecting the check page calls Welcome, which either finds TTSInitialized already set or
 * launches the platform's voice-data check, falling back to the installer. onActivityResult
 * handles both requests; on success, or when no installer exists, TTSInitialized is set,
 * SongieService is started unless ServiceOn is false, the check page views are updated, and the
 * adapter count rises from 2 to 3 so the last page can be reached. TestTts speaks a greeting
 * through an engine created on first use and stopped in onDestroy.
 */
package com.teltevan.songie.demo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.teltevan.songie.R;
import com.teltevan.songie.service.SongieService;
import com.teltevan.songie.tts.ITextToSpeech;
import com.teltevan.songie.tts.LanguageDetector;
import com.teltevan.songie.tts.TextToSpeechSelector;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.Date;
import java.util.List;

public class DemoActivity extends FragmentActivity {

    ViewPager mPager;
    PageIndicator mIndicator;

    DemoFragmentAdapter mAdapter;

    /**
     * Request codes that let onActivityResult tell the check result from the installer's return.
     */
    protected static int TTS_DATA_CHECK = 1;
    protected static int TTS_INSTALL = 2;

    /**
     * Static, so the TTS check intent is launched once per process, even across recreations
     * of this activity, and again each time the voice-data installer returns.
     */
    private static boolean startedCheckTts = false;

    private ITextToSpeech tts;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.demo_activity);

        if (mAdapter == null) {
            mAdapter = new DemoFragmentAdapter(getSupportFragmentManager());
        }

        mPager = (ViewPager) findViewById(R.id.demo_pager);
        mPager.setAdapter(mAdapter);

        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.demo_indicator);
        indicator.setViewPager(mPager);
        mIndicator = indicator;

        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("Songie", "Scroll position: " + position + " offset: " + positionOffset +
                        " pixels: " + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // Page 1 is the check page, so arriving there runs the check; page 2 exists only
                // once Count is 3, and reaching it ends the walkthrough.
                if(position == 1) {
                    Welcome();
                }

                if(position == 2)
                {
                    finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The empty body keeps the back button from leaving the walkthrough before it is finished.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    /**
     * Creates the engine on first use and reuses it afterwards; the greeting's language is
     * detected from its own text before it is spoken.
     */
    protected void TestTts() {
        if(tts == null) {
            tts = new TextToSpeechSelector(this);
        }

        String language = LanguageDetector.Instance(this).Detect(getString(R.string.greeting));
        tts.Speak(getString(R.string.greeting), language, new Date());
    }

    /**
     * Called each time page 1 is selected, and again when the installer returns or when the check
     * failed and no installer exists.
     */
    private void Welcome() {
        Log.d("Songie", "Checking TTS installation");
        boolean ttsIsReady = getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getBoolean("TTSInitialized", false);

        if(ttsIsReady) {
            // ServiceOn falls back to true, so the service starts unless ServiceOn was stored as
            // false.
            boolean serviceOn = getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getBoolean("ServiceOn", true);
            if(serviceOn) {
                SongieService.RunService(this);
            }

            // Uses the adapter's reference, which instantiateItem keeps pointing at the live page;
            // its views are null while that page's view has not been created.
            if(mAdapter.checkTtsFragment.CheckTtsText != null) {
                mAdapter.checkTtsFragment.CheckTtsText.setText(R.string.check_tts_ready);
            }

            if(mAdapter.checkTtsFragment.Swipe != null) {
                mAdapter.checkTtsFragment.Swipe.setVisibility(TextView.VISIBLE);
            }

            if(mAdapter.checkTtsFragment.Test != null) {
                mAdapter.checkTtsFragment.Test.setVisibility(Button.VISIBLE);
            }

            // Adding the third page makes it reachable by swiping, and selecting it calls finish.
            mAdapter.Count = 3;
            mAdapter.notifyDataSetChanged();
        } else {
            if(!startedCheckTts) {
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                boolean fail = false;
                // startActivityForResult throws when no activity handles the check action, which
                // sends the flow straight to the installer.
                try
                {
                    startActivityForResult(checkIntent, TTS_DATA_CHECK);
                }
                catch(ActivityNotFoundException ex) {
                    fail = true;
                }

                if(fail) {
                    Log.d("Songie", "Asking to install TTS");
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    try {
                        startActivityForResult(installIntent, TTS_INSTALL);
                    }
                    catch (ActivityNotFoundException ex) {
                        Log.d("Songie", "TTS cannot be installed");

                        // Neither a check nor an installer is available, yet TTSInitialized is
                        // still set, so later Welcome calls take the ready path.
                        SharedPreferences.Editor prefsEditor = getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                        prefsEditor.putBoolean("TTSInitialized", true);
                        prefsEditor.commit();

                        tts = new TextToSpeechSelector(this);

                        boolean serviceOn = getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getBoolean("ServiceOn", true);
                        if(serviceOn) {
                            SongieService.RunService(this);
                        }

                        CheckTtsFragment checkTtsFragment = null;

                        // Looks up the check page among the fragments the manager holds, the last
                        // match winning, instead of using the adapter's reference.
                        List<Fragment> frags = getSupportFragmentManager().getFragments();
                        for(Fragment f : frags) {
                            if(f instanceof CheckTtsFragment) {
                                checkTtsFragment = (CheckTtsFragment)f;
                            }
                        }

                        if(checkTtsFragment != null) {
                            if (checkTtsFragment.CheckTtsText != null) {
                                checkTtsFragment.CheckTtsText.setText(R.string.check_tts_failed);
                            }

                            if(checkTtsFragment.Swipe != null) {
                                checkTtsFragment.Swipe.setVisibility(TextView.VISIBLE);
                            }

                            if(checkTtsFragment.Test != null) {
                                checkTtsFragment.Test.setVisibility(Button.VISIBLE);
                            }
                        }
                        mAdapter.Count = 3;
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Set even when the check was launched, so selecting the page again while waiting
                // starts no second check.
                startedCheckTts = true;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TTS_DATA_CHECK) {
            Log.d("Songie", "Checking TTS installation activity result " + (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS));
            // CHECK_VOICE_DATA_PASS means voice data is present; any other result, including a
            // cancelled check, leads to the installer.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                Log.d("Songie", "TTS is installed");
                SharedPreferences.Editor prefsEditor = getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                prefsEditor.putBoolean("TTSInitialized", true);
                prefsEditor.commit();

                tts = new TextToSpeechSelector(this);

                boolean serviceOn = getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getBoolean("ServiceOn", true);
                if(serviceOn) {
                    SongieService.RunService(this);
                }

                CheckTtsFragment checkTtsFragment = null;

                List<Fragment> frags = getSupportFragmentManager().getFragments();
                for(Fragment f : frags) {
                    if(f instanceof CheckTtsFragment) {
                        checkTtsFragment = (CheckTtsFragment)f;
                    }
                }

                if(checkTtsFragment != null) {
                    if (checkTtsFragment.CheckTtsText != null) {
                        checkTtsFragment.CheckTtsText.setText(R.string.check_tts_ready);
                    }

                    if(checkTtsFragment.Swipe != null) {
                        checkTtsFragment.Swipe.setVisibility(TextView.VISIBLE);
                    }

                    if(checkTtsFragment.Test != null) {
                        checkTtsFragment.Test.setVisibility(Button.VISIBLE);
                    }
                }

                mAdapter.Count = 3;
                mAdapter.notifyDataSetChanged();
            } else {
                Log.d("Songie", "Asking to install TTS");
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                try {
                    startActivityForResult(installIntent, TTS_INSTALL);
                }
                catch (ActivityNotFoundException ex) {
                    // As in Welcome(): with no installer, TTS is marked initialised and the page
                    // shows the failure text.
                    Log.d("Songie", "TTS cannot be installed");
                    getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit().putBoolean("TTSInitialized", true).commit();
                    // Welcome now sees TTSInitialized and takes the ready path, which sets the
                    // ready text; the next line replaces it with the failure text, so the order
                    // matters.
                    Welcome();
                    if(mAdapter.checkTtsFragment.CheckTtsText != null) {
                        mAdapter.checkTtsFragment.CheckTtsText.setText(R.string.check_tts_failed);
                    }
                }
            }
        }
        else if(requestCode == TTS_INSTALL) {
            // After the installer returns, Welcome() runs again and, if TTSInitialized is still
            // false, launches the check again.
            startedCheckTts = false;
            Welcome();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // tts exists only if TestTts or a finished check created it; Stop halts speech before the
        // engine's own onDestroy is called.
        if(tts != null) {
            tts.Stop();
            tts.onDestroy();
        }
    }
}
