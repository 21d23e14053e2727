/*
 * Follows the first run from MainActivity into DemoActivity. Its second page asks for a
 * text-to-speech voice-data check, and its pager gains a third page once the check is settled. The
 * tests answer the check by feeding results back through Robolectric's activity shadow. They cover
 * a pass, a fail followed by an install and a second check, a fail with no installer, a result
 * arriving after a rotation, no checking app at all, the test button's greeting, and
 * MainActivity's own handling of a check result. A set TTSInitialized preference and a started
 * SongieService show that setup is done.
 */
package com.teltevan.songie.demo;

import static com.teltevan.songie.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.teltevan.songie.MainActivity;
import com.teltevan.songie.R;
import com.teltevan.songie.service.SongieService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void firstRunOfTheProcess() throws Exception {
        // Both static flags outlive a test within the JVM, so each test resets them through
        // TestSupport.setStatic to begin as a fresh process would, where startMain launches the
        // onboarding.
        setStatic(MainActivity.class, "startedWelcome", false);
        setStatic(DemoActivity.class, "startedCheckTts", false);
    }

    /**
     * Starts MainActivity on a first run and follows it to the onboarding's check page.
     */
    private static DemoActivity openCheckPage() {
        startMain();
        // The onboarding must be the first activity MainActivity started; DemoActivity is built
        // from that very intent, so it gets any extras the intent carries.
        Intent demo = shadowOf(app()).getNextStartedActivity();
        assertEquals(DemoActivity.class.getName(), demo.getComponent().getClassName());
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class, demo).setup().get();
        idleFor(500);
        ((ViewPager) activity.findViewById(R.id.demo_pager)).setCurrentItem(1);
        // Once page 1 is shown, callers expect a check request queued as the next activity started
        // for a result.
        idleFor(500);
        return activity;
    }

    private static String text(DemoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunChecksTheVoiceDataAndEndsOnTheLastPage() {
        DemoActivity activity = openCheckPage();
        // The test button stays hidden until the check has been answered.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.check_tts_test).getVisibility());
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());

        // receiveResult hands the pass code back for the intent that was started, as the checking
        // app would.
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        idleFor(500);
        assertTrue(prefs().getBoolean("TTSInitialized", false));
        // A pass also starts SongieService at once.
        assertEquals(SongieService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals("Text to speech is ready", text(activity, R.id.check_tts_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_tts_swipe).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_tts_test).getVisibility());

        // Back on the check page does not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ViewPager pager = activity.findViewById(R.id.demo_pager);
        // After the check, the pager has three pages, and reaching the third finishes the
        // onboarding.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        idleFor(500);
        assertTrue(activity.isFinishing());

        // from now on MainActivity starts the service, not the onboarding
        while (shadowOf(app()).getNextStartedActivity() != null) {
        }
        startMain();
        assertEquals(SongieService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // The loop above emptied the queue of earlier starts, so null here means the second start
        // launched no onboarding.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aFailedCheckAsksToInstallVoiceDataAndChecksAgainAfterwards() {
        DemoActivity activity = openCheckPage();
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A fail result makes the activity request the install action next.
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());
        // Result code 0 from the installer leaves TTSInitialized unset and the pager at two pages,
        // since the check must run again.
        shadowOf(activity).receiveResult(install, 0, null);
        assertFalse(prefs().getBoolean("TTSInitialized", false));
        ViewPager pager = activity.findViewById(R.id.demo_pager);
        assertEquals(2, pager.getAdapter().getCount());

        // Once the installer returns, a fresh check request is queued.
        Intent recheck = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, recheck.getAction());
        shadowOf(activity).receiveResult(recheck, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        idleFor(500);
        assertTrue(prefs().getBoolean("TTSInitialized", false));
        assertEquals("Text to speech is ready", text(activity, R.id.check_tts_text));
        pager.setCurrentItem(2);
        idleFor(500);
        assertTrue(activity.isFinishing());
    }

    /**
     * An app answers the voice-data check, and none installs voice data.
     */
    private static void onlyACheckingApp() {
        // Only the check action resolves. With checkActivities on, Robolectric throws
        // ActivityNotFoundException for any other intent, such as the install action, as on a
        // device without an installer.
        ResolveInfo checker = new ResolveInfo();
        checker.activityInfo = new ActivityInfo();
        checker.activityInfo.packageName = "a.tts";
        checker.activityInfo.name = "a.tts.Check";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), checker);
        shadowOf(app()).checkActivities(true);
    }

    @Test
    public void aFailedCheckWithNoInstallerShowsTheFailureAndLetsTheUserOn() {
        onlyACheckingApp();
        DemoActivity activity = openCheckPage();
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        idleFor(500);
        // With no installer the failure is accepted: TTSInitialized is set and the third page lets
        // the user go on.
        assertTrue(prefs().getBoolean("TTSInitialized", false));
        assertEquals("Text to speech could not be checked on this device", text(activity, R.id.check_tts_text));
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.demo_pager)).getAdapter().getCount());
    }

    @Test
    public void aCheckAnsweredAfterARotationUpdatesThePageShown() {
        onlyACheckingApp();
        startMain();
        Intent demo = shadowOf(app()).getNextStartedActivity();
        // The controller is kept so the first instance can save its state and be destroyed later.
        ActivityController<DemoActivity> controller = Robolectric.buildActivity(DemoActivity.class, demo).setup();
        ((ViewPager) controller.get().findViewById(R.id.demo_pager)).setCurrentItem(1);
        idleFor(500);
        assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        Bundle state = new Bundle();
        // Saving the state, then pausing, stopping and destroying, followed by a new instance
        // built from the same intent with that bundle, reproduces a configuration change.
        controller.saveInstanceState(state).pause().stop().destroy();
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class, demo).setup(state).get();
        idleFor(500);
        // Request code 1 is the one this test uses for the check. The fail result goes straight to
        // the recreated instance, which must update the page it now shows.
        ttsCheckResult(activity, 1, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        idleFor(500);
        assertEquals("Text to speech could not be checked on this device", text(activity, R.id.check_tts_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_tts_swipe).getVisibility());
    }

    @Test
    public void withNoAppToCheckOrInstallTtsIsStillMarkedReady() {
        // With checkActivities on and nothing registered, not even the check can start, so the
        // page goes straight to the could-not-check state without any result being delivered.
        shadowOf(app()).checkActivities(true);
        DemoActivity activity = openCheckPage();
        assertTrue(prefs().getBoolean("TTSInitialized", false));
        assertEquals("Text to speech could not be checked on this device", text(activity, R.id.check_tts_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_tts_swipe).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_tts_test).getVisibility());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.demo_pager)).getAdapter().getCount());
    }

    @Test
    public void theTestButtonSpeaksTheGreeting() throws Exception {
        shadowOf(app()).checkActivities(true);
        DemoActivity activity = openCheckPage();
        activity.findViewById(R.id.check_tts_test).performClick();
        // idle runs the main looper once so that posted work runs. waitFor then keeps idling and
        // sleeping for up to 20 seconds, because the speech can arrive from another thread.
        idle();
        waitFor("the greeting", () -> !spoken().isEmpty());
        assertEquals("Hello, I am Songie. I will tell you what is playing.", spoken().get(0));
    }

    private static void ttsCheckResult(Activity main, int requestCode, int resultCode) {
        // onActivityResult is protected, so reflection calls it directly with a null data intent.
        // The activity never had to start a request for it.
        ReflectionHelpers.callInstanceMethod(main, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, null));
    }

    @Test
    public void mainActivityAnswersItsOwnTtsCheck() throws Exception {
        MainActivity main = startMain();
        // Discards the onboarding intent that this first run queues on the application.
        shadowOf(app()).getNextStartedActivity();
        // Request code 1 with a fail result makes MainActivity request the install action, just as
        // DemoActivity does.
        ttsCheckResult(main, 1, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // A pass marks setup done, starts the service and leads to the welcome being spoken.
        ttsCheckResult(main, 1, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        assertTrue(prefs().getBoolean("TTSInitialized", false));
        assertEquals(SongieService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        idle();
        waitFor("the welcome", () -> !spoken().isEmpty());
        assertEquals("Welcome to Songie - Bringing you closer to your music", spoken().get(0));
    }
}
