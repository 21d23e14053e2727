/*
 * First walkthrough page: inflates the welcome layout and sets its description and swipe-hint text
 * in the Roboto-Light font loaded from the app's assets.
 */
package com.teltevan.songie.demo;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltevan.songie.R;

public class WelcomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.welcome, container, false);

        // The font file must be present in assets, because createFromAsset throws when it cannot
        // load it.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

        TextView description = (TextView) rootView.findViewById(R.id.welcome_description);
        description.setTypeface(tf);

        TextView swipe = (TextView) rootView.findViewById(R.id.welcome_swipe);
        swipe.setTypeface(tf);

        return rootView;
    }
}
