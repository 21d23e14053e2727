/*
 * Exercises the page at pager index 2, where a list of phrase items is edited. The test reads back
 * what that page stores as XStream XML under the WhatToSay preference. One test sets a
 * full-version purchase through IabHelper, then adds, unchecks, reorders, removes and resets
 * items. The other sets no purchase and checks that every control is disabled and that a drag
 * changes nothing. openPage must run before touch or drag, because both use the list it sets. Each
 * test starts with TTSInitialized set and ends with the purchase cleared.
 */
package com.teltevan.songie;

import static com.teltevan.songie.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.teltevan.songie.billing.IabHelper;
import com.teltevan.songie.billing.Purchase;
import com.teltevan.songie.dynamiclist.DynamicItem;
import com.thoughtworks.xstream.XStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhatToSayTest {

    private MainActivity activity;
    private ListView list;
    private View root;

    @Before
    public void ttsIsSetUp() {
        // With this flag set, MainActivity starts the service rather than the onboarding, as
        // OnboardingTest checks, so the test stays on MainActivity.
        prefs().edit().putBoolean("TTSInitialized", true).commit();
    }

    @After
    public void storeForgetsThePurchase() {
        // setStorePurchase is static, so a purchase set in one test would otherwise carry over to
        // the next test in the same JVM.
        IabHelper.setStorePurchase(null);
    }

    private void openPage() {
        activity = startMain();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // The page change animates; idleFor advances the clock in 16 ms frames until the animation
        // ends and the fragment's view exists.
        idleFor(1000);
        root = activity.mSectionsPagerAdapter.getItem(2).getView();
        // The list is taken as the first child of the page's root view, so this depends on that
        // layout order.
        list = (ListView) ((ViewGroup) root).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    private static List<String> saved() {
        List<String> texts = new ArrayList<>();
        // Assertions read the persisted XML rather than the adapter. An unchecked item prints in
        // brackets, so "(by)" means the item is kept but switched off. Nothing stored at all would
        // pass null to fromXML.
        for (DynamicItem item : (ArrayList<DynamicItem>) new XStream().fromXML(prefs().getString("WhatToSay", null))) {
            texts.add(item.isChecked() ? item.toString() : "(" + item + ")");
        }
        return texts;
    }

    private void touch(int action, View target) {
        int[] listAt = new int[2];
        list.getLocationOnScreen(listAt);
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        // Coordinates are made relative to the list because the event goes to the list's
        // dispatchTouchEvent, aimed at the target's centre. For example, a list at screen x 0 and
        // a 40-wide target at x 100 give x = 100 - 0 + 20 = 120.
        float x = at[0] - listAt[0] + target.getWidth() / 2f;
        float y = at[1] - listAt[1] + target.getHeight() / 2f;
        // The down time and the event time share one uptime reading, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        // After each event, 100 ms of frames let the list's drag handling and animation run before
        // the next event.
        idleFor(100);
    }

    /**
     * Drags the row by its handle and drops it over the target view.
     */
    private void drag(int position, View target) {
        View row = list.getChildAt(position);
        // The drag starts from the row's handle image, not from the row itself.
        touch(MotionEvent.ACTION_DOWN, row.findViewById(R.id.dragImageView));
        touch(MotionEvent.ACTION_MOVE, target);
        touch(MotionEvent.ACTION_UP, target);
    }

    @Test
    public void editsTheSavedPhraseItems() {
        IabHelper.setStorePurchase(new Purchase("songie_full", "device"));
        openPage();
        // With nothing stored yet, opening the page saves the three default items.
        assertEquals(Arrays.asList("Song name", "by", "Artist name"), saved());

        root.findViewById(R.id.fabbutton).performClick();
        idleFor(500);
        // The floating button appends a row, which is child 3 after the three defaults. The new
        // row starts unchecked: one click saves it as checked, so "Enjoy" appears without
        // brackets.
        EditText added = list.getChildAt(3).findViewById(R.id.dynamicTextView);
        added.setText("Enjoy");
        list.getChildAt(3).findViewById(R.id.dynamicCheckBox).performClick();
        assertEquals(Arrays.asList("Song name", "by", "Artist name", "Enjoy"), saved());
        list.getChildAt(1).findViewById(R.id.dynamicCheckBox).performClick();
        assertEquals(Arrays.asList("Song name", "(by)", "Artist name", "Enjoy"), saved());

        View removeArea = root.findViewById(R.id.removeButtonLayout);
        View row = list.getChildAt(0);
        touch(MotionEvent.ACTION_DOWN, row.findViewById(R.id.dragImageView));
        // Pressing a handle shows the remove area for as long as the drag lasts; releasing hides
        // it again.
        assertEquals(View.VISIBLE, removeArea.getVisibility());
        touch(MotionEvent.ACTION_MOVE, list.getChildAt(2));
        touch(MotionEvent.ACTION_UP, list.getChildAt(2));
        // Dropping row 0 on row 2 moves Song name to index 2 and shifts the rows between up, so
        // [Song name, (by), Artist name, Enjoy] becomes [(by), Artist name, Song name, Enjoy].
        assertEquals(Arrays.asList("(by)", "Artist name", "Song name", "Enjoy"), saved());
        assertEquals(View.INVISIBLE, removeArea.getVisibility());

        // Dropping a row on the remove area deletes it; here that is Enjoy at index 3.
        drag(3, removeArea);
        assertEquals(Arrays.asList("(by)", "Artist name", "Song name"), saved());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        idleFor(500);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.action_reset).isVisible());
        // Reset asks for confirmation. Its positive button restores the three defaults, and "by"
        // comes back checked.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_reset));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(500);
        assertEquals(Arrays.asList("Song name", "by", "Artist name"), saved());
    }

    @Test
    public void withoutTheFullVersionNothingCanBeChanged() {
        // a new device language rebuilds the defaults
        prefs().edit().putString("WhatToSay", new XStream().toXML(new ArrayList<>(Arrays.asList(new DynamicItem("Custom", true, true)))))
                .putString("DeviceLanguage", "es").commit();
        openPage();
        // The stored custom item does not survive: what is saved now is the default set.
        assertEquals(Arrays.asList("Song name", "by", "Artist name"), saved());
        View addButton = root.findViewById(R.id.fabbutton);
        // Without the full version the add button, the list and each row's text and checkbox are
        // all disabled, and the reset item is hidden.
        assertFalse(addButton.isEnabled());
        assertFalse(list.isEnabled());
        assertFalse(list.getChildAt(0).findViewById(R.id.dynamicTextView).isEnabled());
        assertFalse(list.getChildAt(0).findViewById(R.id.dynamicCheckBox).isEnabled());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_reset).isVisible());

        // The drag neither shows the remove area nor reorders anything.
        drag(0, list.getChildAt(2));
        assertEquals(View.INVISIBLE, root.findViewById(R.id.removeButtonLayout).getVisibility());
        assertEquals(Arrays.asList("Song name", "by", "Artist name"), saved());
    }
}
