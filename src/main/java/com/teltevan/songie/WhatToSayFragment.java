/*
 * Lets the user edit the list of phrases that are spoken around a song. The list is kept as
 * XStream XML under "WhatToSay" in the "SongiePreferences" store. CreateDefaultWhatToSay builds
 * the default phrases from the BeforeSong and AfterSong flags and saves them. onCreateView loads
 * the saved list, or the defaults, into a DynamicListView and animates a remove area in and out of
 * view. Adding items and the reset menu entry only work when "SongieFull" is true; UpdateFull and
 * onCreateOptionsMenu apply that flag. If the device language has changed since the last run, the
 * list is rebuilt so the defaults match the new language.
 */
package com.teltevan.songie;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.teltevan.songie.dynamiclist.DynamicItem;
import com.teltevan.songie.dynamiclist.DynamicListView;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Locale;

public class WhatToSayFragment extends Fragment  {

    /**
     * Created in onCreateView and then given the same ArrayList object that items holds, which is
     * why items is always changed in place and never replaced once the list has it.
     */
    private DynamicListView<DynamicItem> list;
    private ArrayList<DynamicItem> items;
    private Activity activity;
    private FloatingActionButton addButton;
    /**
     * Null until the options menu has been created; UpdateFull checks for this before it uses the
     * item.
     */
    private MenuItem resetButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The reset item is hidden unless the full flag is set; UpdateFull changes this again
        // later if the flag changes.
        inflater.inflate(R.menu.what_to_say_menu, menu);

        if(activity != null) {
            boolean full = activity.getSharedPreferences("SongiePreferences", 0).getBoolean("SongieFull", false);

            resetButton = menu.findItem(R.id.action_reset);

            resetButton.setVisible(full);
        }


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch(item.getItemId()) {
            // Only the reset action is handled here; other ids go to the base class so its result
            // is returned.
            case R.id.action_reset:
                handleReset();
                break;
            default:
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }

    private void handleReset()
    {
        // Nothing happens until the user confirms; "no" just closes the dialog.
        new AlertDialog.Builder(activity, R.style.AlertDialogSongie)
                .setTitle(R.string.reset)
                .setMessage(R.string.reset_confirm)

                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        resetItems();
                    }
                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * Clears and refills the existing list instead of assigning a new one, so the list view keeps
     * its reference to the same data. CreateDefaultWhatToSay also overwrites the saved XML, which
     * drops the user's edits.
     */
    protected void resetItems()
    {
        if(items != null) {
            items.clear();
            items.addAll(CreateDefaultWhatToSay(activity));
            if(list != null)
            {
                // Passes the activity field rather than getActivity(), so this also works when
                // called from the dialog or during onCreateView.
                list.UpdateItems(activity);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.what_to_say, container, false);

        activity = getActivity();

        addButton = (FloatingActionButton) rootView.findViewById(R.id.fabbutton);
        addButton.setColor(0xFFF64538);
        addButton.setDrawable(getResources().getDrawable(R.drawable.ic_content_new));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(items != null) {
                    // The new item starts with empty text; it is added to the shared list and then
                    // the view is refreshed. Without the full flag the button is disabled by
                    // UpdateFull, so this does not run.
                    items.add(new DynamicItem("", false, true));
                    if(list != null)
                    {
                        list.UpdateItems(getActivity());
                    }
                }
            }
        });


        list = new DynamicListView<DynamicItem>(getActivity(), "WhatToSay");
        // 16dp is turned into pixels for the current screen; at density 2.0 this gives 32 px on
        // three sides and 16 px at the bottom.
        int dimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics());
        list.setPadding(dimension, dimension, dimension, dimension / 2);

        String savedLayout = getActivity().getSharedPreferences("SongiePreferences", 0).getString("WhatToSay", null);

        // If there is no saved layout, create and save the default items
        // Else just retrieve the parsed layout
        if (savedLayout != null) {
            // XStream turns the saved XML back into a raw ArrayList, which is stored here without
            // a type check.
            items = (ArrayList) new XStream().fromXML(savedLayout);
        } else {
            // The defaults are saved to preferences inside CreateDefaultWhatToSay, then read back
            // and parsed. Both branches therefore end with a list parsed from the stored XML.
            items = CreateDefaultWhatToSay(getActivity());


            savedLayout = getActivity().getSharedPreferences("SongiePreferences", 0).getString("WhatToSay", null);
            items = (ArrayList) new XStream().fromXML(savedLayout);
        }

        final View removeButton = rootView.findViewById(R.id.removeButtonLayout);
        // The remove area starts hidden; the layout transition below slides it in and out when the
        // list makes it visible or hides it.
        removeButton.setVisibility(View.INVISIBLE);

        list.init(getActivity(),items,removeButton);
        list.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Any touch on the list closes the soft keyboard and moves focus to the root view,
                // so an item being edited loses focus. Returning false lets the list still handle
                // the touch, such as dragging.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                rootView.requestFocus();
                return false;
            }
        });
        // Child views of the list, such as the editable items, get first claim on focus before the
        // list itself.
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        RelativeLayout layout = (RelativeLayout) rootView;
        // Index 0 puts the list under the root's other children, so the remove area and the add
        // button are drawn on top of it.
        layout.addView(list, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        final LayoutTransition transition = new LayoutTransition();

        // Appearing slides the remove area up from one full height below its spot to its place
        // (translation height to 0); disappearing below does the reverse.
        final ObjectAnimator slideUp = ObjectAnimator.ofFloat(
                removeButton,
                View.TRANSLATION_Y,
                new float[]{removeButton.getLayoutParams().height, 0});

        transition.setAnimator(LayoutTransition.APPEARING, slideUp);

        final ObjectAnimator slideDown = ObjectAnimator.ofFloat(
                removeButton,
                View.TRANSLATION_Y,
                new float[]{0, removeButton.getLayoutParams().height});

        transition.setAnimator(LayoutTransition.DISAPPEARING, slideDown);

        // The remove area waits 500 ms before it starts to slide in.
        transition.setStartDelay(LayoutTransition.APPEARING, 500);

        slideUp.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float f = animation.getAnimatedFraction();

                // After 40% of the slide-in, the add button is hidden so the two controls do not
                // overlap.
                if(f > 0.4f) addButton.hide(true);

                // The slide-out is reset to start from the current position, so hiding the remove
                // area part-way through its slide-in does not make it jump.
                slideDown.setFloatValues(removeButton.getTranslationY(), removeButton.getLayoutParams().height);
            }
        });

        slideDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // While the remove area slides out, the add button is shown again.
                addButton.hide(false);
            }
        });

        layout.setLayoutTransition(transition);

        // Applies the full flag to the views just built; it needs both addButton and list to
        // exist.
        UpdateFull();

        String currentDeviceLanguage = Locale.getDefault().getLanguage();
        // The default "null" text never matches a real language code, so on the first run the list
        // is always rebuilt and the language is saved.
        String lastDeviceLanguage = activity.getSharedPreferences("SongiePreferences", 0).getString("DeviceLanguage", "null");

        if(!lastDeviceLanguage.equals(currentDeviceLanguage)) {
            resetItems();

            SharedPreferences.Editor prefsEditor = activity.getSharedPreferences("SongiePreferences", 0).edit();
            prefsEditor.putString("DeviceLanguage", currentDeviceLanguage);
            // commit writes synchronously, so the new language is stored before the view is
            // returned.
            prefsEditor.commit();
        }

        return rootView;
    }

    /**
     * Static, so it can be called with any Context, not just this fragment. BeforeSong defaults to
     * true and AfterSong to false. With only AfterSong there are 4 items, with only BeforeSong 3,
     * and with both 8, because "and now" joins the two groups. With neither flag an empty list is
     * saved and returned.
     */
    public static ArrayList<DynamicItem> CreateDefaultWhatToSay(Context c)
    {
        boolean beforeSong = c.getSharedPreferences("SongiePreferences", 0).getBoolean("BeforeSong", true);
        boolean afterSong = c.getSharedPreferences("SongiePreferences", 0).getBoolean("AfterSong", false);

        ArrayList<DynamicItem> items = new ArrayList<DynamicItem>();

        if(afterSong) {
            items.add(new DynamicItem(c.getString(R.string.thatwas), true, true));
            items.add(new DynamicItem(c.getString(R.string.previous_songname), true, false));
            items.add(new DynamicItem(c.getString(R.string.by), true, true));
            items.add(new DynamicItem(c.getString(R.string.previous_artistname), true, false));
        }

        if(beforeSong) {
            if(afterSong) items.add(new DynamicItem(c.getString(R.string.andnow), true, true));

            items.add(new DynamicItem(c.getString(R.string.songname), true, false));
            items.add(new DynamicItem(c.getString(R.string.by), true, true));
            items.add(new DynamicItem(c.getString(R.string.artistname), true, false));
        }
        // The new list is saved before it is returned, so callers can read it back from
        // preferences, as onCreateView does.
        String xml = new XStream().toXML(items);

        SharedPreferences.Editor prefsEditor = c.getSharedPreferences("SongiePreferences", 0).edit();
        prefsEditor.putString("WhatToSay", xml);
        prefsEditor.commit();

        return items;
    }

    /**
     * Does nothing before attach or before the add button exists. Without the full flag, the add
     * button is made transparent, disabled, invisible and hidden, the reset item is hidden, and
     * the list is disabled. With the flag, all of this is undone.
     */
    public void UpdateFull()
    {
        if(activity != null) {
            boolean full = activity.getSharedPreferences("SongiePreferences", 0).getBoolean("SongieFull", false);

            if(addButton != null) {
                if(!full) {
                    addButton.setAlpha(0.0f);
                    addButton.setEnabled(false);
                    addButton.setVisibility(View.INVISIBLE);
                    addButton.hide(true);
                }
                else
                {
                    addButton.setAlpha(1.0f);
                    addButton.setEnabled(true);
                    addButton.setVisibility(View.VISIBLE);
                    addButton.hide(false);
                }
                if(resetButton != null)
                {
                    resetButton.setVisible(full);
                }

                // list is not null here, because onCreateView creates it before it first calls
                // this method.
                list.setEnabled(full);
            }
        }
    }

}
