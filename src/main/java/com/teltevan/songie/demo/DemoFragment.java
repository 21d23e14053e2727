package com.teltevan.songie.demo;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltevan.songie.R;

/**
 * Last demo page, telling the user Songie is set up; reaching it closes the demo.
 */
public class DemoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout's root must be a TextView, or this cast fails.
        TextView rootView = (TextView) inflater.inflate(R.layout.demo_fragment, container, false);
        // The font is read from the assets each time the view is created.
        rootView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf"));
        return rootView;
    }
}
