/*
 * Shows the service on/off switch, with a circular reveal and a spinning indicator, and a
 * horizontal list of recent tracks. The "ServiceOn" preference (default true) sets the starting
 * look in initRevealLayout and is rewritten on each tap, which also starts or stops SongieService.
 * A touch listener saves where the finger went down, so the following click can centre the reveal
 * there. The empty-list placeholder follows the adapter's item count through a data observer, and
 * the history button swaps in HistoryFragment on the back stack.
 */
package com.teltevan.songie;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevan.songie.service.SongieService;
import com.teltevan.songie.util.OnBezierInterpolator;
import com.teltevan.songie.util.RevealLayout;
import com.teltevan.songie.view.TracksAdapter;

public class MainFragment extends Fragment {

    private TextView mOnText;
    private TextView mOffText;
    private ImageView mOnAnimation;
    private RevealLayout mOnLayout;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private View mEmptyListView;

    /**
     * Written on ACTION_DOWN by the touch listener and read by the click listener as the reveal
     * centre.
     */
    private float lastXDown;
    private float lastYDown;

    public MainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.main_fragment, container, false);

        mOnLayout = (RevealLayout) rootView.findViewById(R.id.SongieOnReveal);
        mOnText = (TextView) rootView.findViewById(R.id.ServiceRunningText);
        mOffText = (TextView) rootView.findViewById(R.id.ServiceStoppedText);
        mOnAnimation = (ImageView) rootView.findViewById(R.id.SongieOnAnimation);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.HistoryList);
        mEmptyListView = rootView.findViewById(R.id.EmptyHistoryListView);

        // Two endless rotations are layered: 720 degrees every 2 seconds with the custom curve, on
        // top of a steady 360 degrees every 10 seconds. Passing false lets each rotation keep its
        // own interpolator.
        AnimationSet mSet = new AnimationSet(false);
        Animation mRotateAnimation = new RotateAnimation(0f,720f,
                Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setDuration(2000);
        mRotateAnimation.setInterpolator(new OnBezierInterpolator());
        mSet.addAnimation(mRotateAnimation);

        Animation mFullRotation = new RotateAnimation(0f,360f,
                Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mFullRotation.setRepeatCount(Animation.INFINITE);
        mFullRotation.setDuration(10000);
        mFullRotation.setInterpolator(new LinearInterpolator());
        mSet.addAnimation(mFullRotation);

        mOnAnimation.setAnimation(mSet);


        // The "off" text starts hidden; initRevealLayout reverses this when the service is stored
        // as off.
        mOffText.setAlpha(0.0f);

        initRevealLayout();

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new TracksAdapter(getContext());
        mRecyclerView.setAdapter(mAdapter);

        // Sets the placeholder once now, then again on each onChanged. Item-range notifications do
        // not trigger this observer, because only onChanged is overridden.
        UpdateEmptyListView();
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                UpdateEmptyListView();
            }
        });

        Button historyMoreButton = (Button) rootView.findViewById(R.id.HistoryMoreButton);
        historyMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoToHistory();
            }
        });

        // second history list, present only in some layouts
        RecyclerView secondHistoryList = (RecyclerView) rootView.findViewById(R.id.HistoryList1);
        // Only some layouts have this second list. It gets its own adapter, and the empty
        // placeholder does not follow it.
        if (secondHistoryList != null) {
            secondHistoryList.setHasFixedSize(true);
            RecyclerView.LayoutManager secondLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false);
            secondHistoryList.setLayoutManager(secondLayoutManager);
            RecyclerView.Adapter secondAdapter = new TracksAdapter(getContext());
            secondHistoryList.setAdapter(secondAdapter);
        }

        return rootView;
    }

    /**
     * Does nothing before the adapter exists; a count of zero shows the placeholder and a positive
     * count hides it.
     */
    private void UpdateEmptyListView() {
        if (mAdapter != null)
        {
            if (mAdapter.getItemCount() == 0)
                mEmptyListView.setVisibility(View.VISIBLE);
            else if (mAdapter.getItemCount() > 0)
                mEmptyListView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the activity's mainActivityWrapper container with the history page and adds the
     * change to the back stack, so Back returns here.
     */
    private void GoToHistory()
    {
        android.support.v4.app.Fragment frag = new HistoryFragment();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainActivityWrapper,frag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void initRevealLayout() {
        SharedPreferences settings = getActivity().getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE);
        boolean serviceOn = settings.getBoolean("ServiceOn", true);
        // When the service is off, the reveal content is hidden at once, the texts swap, and the
        // indicator fades out over 5 ms.
        if (!serviceOn) {
            mOnLayout.setContentShown(false);
            mOnText.setAlpha(0.0f);
            mOffText.setAlpha(1.0f);
            mOnAnimation.animate()
                    .alpha(0.0f)
                    .setDuration(5)
                    .start();
        }

        // Returns false so the touch still reaches the click listener after the press point is
        // saved.
        mOnLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                final int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastXDown = event.getX();
                        lastYDown = event.getY();
                        break;
                }
                return false;
            }
        });

        mOnLayout.setClickable(true);
        mOnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps during a reveal animation are ignored, so the state and the preference
                // cannot flip mid-animation.
                if (mOnLayout.isAnimating()) {
                    return;
                }

                Log.d("Sognie","SongieOn button x: " + lastXDown + ", y: " + lastYDown);
                // Shown content means the service is on. A tap hides the reveal from the press
                // point over 600 ms, fades the "on" text out, and fades the "off" text in after a
                // 200 ms delay. It then saves false and stops the service; the else branch mirrors
                // this and starts the service.
                if (mOnLayout.isContentShown()) {
                    mOnLayout.hide((int) lastXDown, (int) lastYDown, 600);
                    mOnText.animate()
                            .alpha(0.0f)
                            .setDuration(400)
                            .start();
                    mOffText.animate()
                            .alpha(1.0f)
                            .setDuration(400)
                            .setStartDelay(200)
                            .start();
                    mOnAnimation.animate()
                            .alpha(0.0f)
                            .setDuration(600)
                            .start();
                    SharedPreferences.Editor prefsEditor = getActivity().getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                    prefsEditor.putBoolean("ServiceOn", false);
                    prefsEditor.commit();

                    com.teltevan.songie.service.SongieService.StopService(getActivity());
                } else {
                    mOnLayout.show((int) lastXDown, (int) lastYDown, 600);
                    mOnText.animate()
                            .alpha(1.0f)
                            .setDuration(400)
                            .setStartDelay(200)
                            .start();
                    mOffText.animate()
                            .alpha(0.0f)
                            .setDuration(400)
                            .start();
                    mOnAnimation.animate()
                            .alpha(1.0f)
                            .setDuration(600)
                            .start();
                    SharedPreferences.Editor prefsEditor = getActivity().getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                    prefsEditor.putBoolean("ServiceOn", true);
                    prefsEditor.commit();

                    com.teltevan.songie.service.SongieService.RunService(getActivity());
                }
            }
        });
    }

}
