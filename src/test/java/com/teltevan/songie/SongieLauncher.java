/*
 * Starts the main activity through TestSupport.startMain and prints what it shows to standard
 * output: the action bar title, the visible menu items, each pager page's title with the current
 * one marked, the non-empty texts of the current page, and the first activity it started. It then
 * draws the window's decor view into a bitmap and saves that bitmap as a PNG. printTexts walks the
 * current page's view tree recursively, so it only needs that page's root view.
 */
package com.teltevan.songie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts Songie as the launcher does, prints what the screen shows and writes a screenshot to
 * target/songie.png. Not part of the test run: mvn test -Dtest=SongieLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SongieLauncher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = TestSupport.startMain();
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The shadow's options menu is null when none was created, so the null check in the loop
        // condition skips the loop entirely.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("  menu item: " + menu.getItem(i).getTitle());
            }
        }
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("Page " + (i + 1) + ": " + pager.getAdapter().getPageTitle(i)
                    + (i == pager.getCurrentItem() ? " (shown)" : ""));
        }
        // Only the page the pager is showing is walked, not the neighbouring pages the adapter
        // also keeps.
        printTexts(activity.mSectionsPagerAdapter.getItem(pager.getCurrentItem()).getView());
        // getNextStartedActivity removes the intent from the shadow's queue, so this reports the
        // first activity started during launch, or "nothing".
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("Started: " + (started == null ? "nothing" : started.getComponent().getClassName()));

        View screen = activity.getWindow().getDecorView();

        // The bitmap takes the decor view's laid-out size; with the w360dp-h640dp-xhdpi qualifiers
        // at two pixels per dp, a full-screen window gives 720 by 1280. NATIVE graphics mode is
        // what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // no target directory exists there; try-with-resources closes the stream even if compress
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/songie.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/songie.png");
    }

    private static void printTexts(View view) {
        // Invisible, gone and fully transparent views are skipped together with all their
        // children, so only text a user could see is printed.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        // Buttons and edit fields are TextViews too, so they print under their own class name;
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
