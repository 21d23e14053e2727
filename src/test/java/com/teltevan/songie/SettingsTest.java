/*
 * Runs the settings pages of the main screen's pager under Robolectric: page 1 holds the general
 * settings, page 3 when to say and page 4 the support page, and each control writes its value to
 * the shared preferences at once. The full version comes from IabHelper.setStorePurchase, which
 * sets the purchase the store answers with; a purchase counts only when its second value matches
 * the ANDROID_ID stored in setUp. Locked controls, the buy menu and the support text all follow
 * SongieFull.
 */
package com.teltevan.songie;

import static com.teltevan.songie.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltevan.songie.billing.IabHelper;
import com.teltevan.songie.billing.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        prefs().edit().putBoolean("TTSInitialized", true).commit();
        // device-1 is the device id a purchase must carry to unlock the full version.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /**
     * Clears the store's purchase after each test, so the next one starts with nothing bought.
     */
    @After
    public void storeForgetsThePurchase() {
        IabHelper.setStorePurchase(null);
    }

    /**
     * Switches the pager to a page and waits 1000 ms before returning that page fragment's view.
     */
    private View page(int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        idleFor(1000);
        return activity.mSectionsPagerAdapter.getItem(position).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void generalPageWritesDefaultsAndSavesEachChange() {
        // Locale.US fixes the language of the label texts checked below.
        Locale.setDefault(Locale.US);
        IabHelper.setStorePurchase(new Purchase("songie_full", "device-1"));
        activity = startMain();
        View general = page(1);
        // Starting the activity writes the defaults: RunOnStartup true, Language 1, Notifications
        // 1 and full volume, shown as 100.
        assertTrue(prefs().getBoolean("RunOnStartup", false));
        assertEquals(1, prefs().getInt("Language", -1));
        assertEquals(1, prefs().getInt("Notifications", -1));
        assertEquals("100", text(general, R.id.volume_value));

        SwitchCompat onlineTts = general.findViewById(R.id.online_tts_switch);
        // The switch is enabled because the store's purchase matches device-1.
        assertTrue(onlineTts.isEnabled());
        assertEquals("Online voice", onlineTts.getText().toString());
        // Turning it off stores false and switches the label to the built-in voice.
        onlineTts.performClick();
        assertFalse(prefs().getBoolean("UseOnlineTTS", true));
        assertEquals("Built-in voice", onlineTts.getText().toString());
        general.findViewById(R.id.startup_switch).performClick();
        assertFalse(prefs().getBoolean("RunOnStartup", true));
        general.findViewById(R.id.headset_only_switch).performClick();
        assertTrue(prefs().getBoolean("OnlyWithHeadset", false));

        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        ((Spinner) general.findViewById(R.id.notifications_spinner)).setSelection(2);
        // Spinner choices are checked only after the wait; option 2 posts notification 0 and
        // option 0 removes it.
        idleFor(500);
        assertEquals(2, prefs().getInt("Notifications", -1));
        assertNotNull(shadowOf(notifications).getNotification(0));
        ((Spinner) general.findViewById(R.id.notifications_spinner)).setSelection(0);
        idleFor(500);
        assertEquals(0, prefs().getInt("Notifications", -1));
        assertNull(shadowOf(notifications).getNotification(0));

        ((Spinner) general.findViewById(R.id.language_spinner)).setSelection(3);
        idleFor(500);
        assertEquals(3, prefs().getInt("Language", -1));
        ((SeekBar) general.findViewById(R.id.volume_seek_bar)).setProgress(4);
        // Volume stores the seek bar progress and shows ten times it, so 4 is shown as 40.
        assertEquals(4, prefs().getInt("Volume", -1));
        assertEquals("40", text(general, R.id.volume_value));
    }

    @Test
    public void whenToSayPageSavesItsSwitchesAndTheDelay() {
        IabHelper.setStorePurchase(new Purchase("songie_full", "device-1"));
        activity = startMain();
        View whenToSay = page(3);
        assertEquals(0, prefs().getInt("Delay", -1));
        assertEquals("0", text(whenToSay, R.id.delay_seconds));

        whenToSay.findViewById(R.id.after_song_switch).performClick();
        assertTrue(prefs().getBoolean("AfterSong", false));
        // the What to say defaults are rebuilt with "That was ... and now"
        assertTrue(prefs().getString("WhatToSay", "").contains("That was"));
        whenToSay.findViewById(R.id.before_song_switch).performClick();
        assertFalse(prefs().getBoolean("BeforeSong", true));
        assertFalse(prefs().getString("WhatToSay", "").contains("Song name"));
        ((SeekBar) whenToSay.findViewById(R.id.delay_seek_bar)).setProgress(4);
        // Unlike volume, the delay is shown unscaled: progress 4 is 4 seconds.
        assertEquals(4, prefs().getInt("Delay", -1));
        assertEquals("4", text(whenToSay, R.id.delay_seconds));
    }

    @Test
    public void withoutTheFullVersionTheSettingsAreLockedAndBuyingFails() {
        // No purchase is set, so every checked control is disabled and the support prompt and buy
        // menu show.
        activity = startMain();
        View general = page(1);
        assertFalse(general.findViewById(R.id.online_tts_switch).isEnabled());
        assertFalse(general.findViewById(R.id.volume_seek_bar).isEnabled());
        View whenToSay = page(3);
        assertFalse(whenToSay.findViewById(R.id.after_song_switch).isEnabled());
        assertFalse(whenToSay.findViewById(R.id.delay_seek_bar).isEnabled());
        View more = page(4);
        assertEquals("Do you like Songie?", text(more, R.id.do_you_like));
        assertEquals(View.VISIBLE, more.findViewById(R.id.please_support).getVisibility());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.buy_menu).isVisible());

        // the store answers unpaid
        more.findViewById(R.id.more_buy_button).performClick();
        // Both the page's buy button and the buy menu item are tried; neither changes SongieFull.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.buy_menu, 0);
        assertFalse(prefs().getBoolean("SongieFull", false));
        assertEquals(View.VISIBLE, more.findViewById(R.id.more_buy_button).getVisibility());
    }

    @Test
    public void aPurchaseForThisDeviceUnlocksEveryPageAtOnce() {
        activity = startMain();
        View more = page(4);
        // A purchase made for another device is refused, leaving SongieFull false.
        IabHelper.setStorePurchase(new Purchase("songie_full", "another device"));
        more.findViewById(R.id.more_buy_button).performClick();
        assertFalse(prefs().getBoolean("SongieFull", false));

        IabHelper.setStorePurchase(new Purchase("songie_full", "device-1"));
        more.findViewById(R.id.more_buy_button).performClick();
        // The matching purchase unlocks the full version and changes the support page: a thank-you
        // text, the prompt and buy button hidden, the heart frame's weight set to 1.95 and the buy
        // menu gone.
        assertTrue(prefs().getBoolean("SongieFull", false));
        assertEquals("Thank you for supporting Songie!", text(more, R.id.do_you_like));
        assertEquals(View.GONE, more.findViewById(R.id.please_support).getVisibility());
        assertEquals(View.INVISIBLE, more.findViewById(R.id.more_buy_button).getVisibility());
        assertEquals(1.95f, ((LinearLayout.LayoutParams) more.findViewById(R.id.heartFrame).getLayoutParams()).weight, 0f);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.buy_menu).isVisible());
        // Pages 3, 2 and 1 are enabled as well, checked right after buying without restarting the
        // activity.
        assertTrue(page(3).findViewById(R.id.after_song_switch).isEnabled());
        assertTrue(page(2).findViewById(R.id.fabbutton).isEnabled());
        assertTrue(page(1).findViewById(R.id.online_tts_switch).isEnabled());
    }

    @Test
    public void atStartTheStoreDecidesTheFullVersion() {
        // A stored SongieFull of true is overwritten at startup when the store has no purchase,
        // and the settings stay locked.
        prefs().edit().putBoolean("SongieFull", true).commit();
        activity = startMain();
        assertFalse(prefs().getBoolean("SongieFull", true));
        assertFalse(page(1).findViewById(R.id.online_tts_switch).isEnabled());
    }

    @Test
    public void shareSendsTheStoreLink() {
        activity = startMain();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The share menu sends plain text with the app's store page link.
        menu.performIdentifierAction(R.id.share_menu, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Songie - Hear the name of every song you play:\nhttp://play.google.com/store/apps/details?id=com.teltevan.songie",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
