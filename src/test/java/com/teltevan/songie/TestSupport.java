package com.teltevan.songie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests share: the preferences, the main looper, waits for the code's own threads and
 * the start of MainActivity as the launcher does it.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return app().getSharedPreferences("SongiePreferences", 0);
    }

    public static void idle() {
        // Runs only what is due now; delayed messages wait until the clock reaches them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the clock run for that long, a frame at a time, so that animations play.
     */
    public static void idleFor(long millis) {
        // Steps of 16 ms, about one frame at 60 per second. A remainder rounds up: 500 takes 32
        // steps, 512 ms.
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * Runs the main looper until the condition holds, for 20 seconds at most.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, not the looper's, because the awaited work runs on real
        // threads.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            idle();
            // The sleep gives those threads time to run between looper passes.
            Thread.sleep(20);
        }
    }

    /**
     * All that the newest text-to-speech engine was asked to say.
     */
    public static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // No engine yet means nothing was said.
        return tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
    }

    public static MainActivity startMain() {
        // The Main page's spinner turns forever: frames come only as the clock advances.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Half a second of frames lets the start-up animations settle before a test looks at the
        // screen.
        idleFor(500);
        return activity;
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed for private fields. Passing null as the target works only for a static field.
        field.setAccessible(true);
        field.set(null, value);
    }
}
