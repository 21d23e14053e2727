/*
 * Shows a support screen that offers a one-time in-app purchase, or a thank-you once the purchase
 * is recorded. The host must call SetIabHelper to hand in the billing helper and its completion
 * listener before the buy button is tapped. The view is built in onCreateView, which styles the
 * texts, links the email address and web address and then calls UpdateFull. UpdateFull reads the
 * "SongieFull" flag from the "SongiePreferences" store and swaps the texts, the buy button and the
 * heart frame's weight; it is public so the host can call it again after a purchase.
 */
package com.teltevan.songie;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevan.songie.billing.IabHelper;

public class MoreFragment extends Fragment {

    /**
     * Set in onAttach and again from getActivity() in onCreateView; UpdateFull does nothing while
     * it is still null.
     */
    private Activity activity;
    private TextView doYouLike;
    private TextView pleaseSupport;
    private ImageView buyButton;
    private FrameLayout heartView;

    /**
     * Both stay null until SetIabHelper runs; a tap on the buy button before then ends in the
     * error dialog below.
     */
    private IabHelper mHelper;
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Not attached to the container here, because the fragment machinery attaches the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.more, container, false);

        activity = getActivity();

        final TextView createdBy = (TextView) rootView.findViewById(R.id.created_by_text);
        // One typeface object is loaded from the app assets and shared by all four text views
        // below.
        final Typeface thinTextTypeface = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Thin.ttf");
        createdBy.setTypeface(thinTextTypeface);

        // Linkify must run before stripUnderlines, since stripUnderlines only rewrites the
        // URLSpans that Linkify has just added.
        Linkify.addLinks(createdBy, Linkify.EMAIL_ADDRESSES);
        stripUnderlines(createdBy);

        doYouLike = (TextView) rootView.findViewById(R.id.do_you_like);
        doYouLike.setTypeface(thinTextTypeface);

        pleaseSupport = (TextView) rootView.findViewById(R.id.please_support);
        heartView = (FrameLayout) rootView.findViewById(R.id.heartFrame);

        pleaseSupport.setTypeface(thinTextTypeface);

        final TextView website = (TextView) rootView.findViewById(R.id.visit_website);
        website.setTypeface(thinTextTypeface);

        Linkify.addLinks(website, Linkify.WEB_URLS);
        stripUnderlines(website);


        buyButton = (ImageView) rootView.findViewById(R.id.more_buy_button);
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The device id is read on each tap and passed along with the "songie_full"
                // product id; a fixed text stands in when the id is null.
                String android_id = Settings.Secure.getString(activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                if(android_id == null) android_id = "SongieAndroidId";

                // A null mHelper throws here and is caught below, so a missing SetIabHelper call
                // shows the same error dialog as any other failure to start the purchase.
                try {
                    mHelper.flagEndAsync();
                    mHelper.launchPurchaseFlow(activity, "songie_full", 10021,
                            mPurchaseFinishedListener, android_id);
                }
                catch(Exception e)
                {
                    Log.d("Songie","Cannot launch google in app billing: " + e.getMessage());
                    AlertDialog.Builder billingErrorBuilder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogSongie);

                    billingErrorBuilder.setTitle(R.string.error)
                            .setMessage(R.string.play_billing_error)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // Left empty because a dialog button already dismisses the dialog
                                // when tapped.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        });

        // Runs last because it needs doYouLike, pleaseSupport, buyButton and heartView, which are
        // assigned above.
        UpdateFull();

        return rootView;
    }

    /**
     * Stores the billing helper and the listener that will receive the purchase result; the
     * fragment only uses them when the buy button is tapped.
     */
    public void SetIabHelper(IabHelper helper, IabHelper.OnIabPurchaseFinishedListener purchaseListener)
    {
        mHelper = helper;
        mPurchaseFinishedListener = purchaseListener;
    }

    /**
     * Swaps each link span for a subclass that draws without an underline, so the links keep
     * working but look like plain text.
     */
    private void stripUnderlines(TextView textView) {
        Spannable s = (Spannable) textView.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) {
            // Start and end are read before removeSpan, because a span that is no longer attached
            // reports -1 for both positions.
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        // Setting the text again makes the view pick up the replaced spans.
        textView.setText(s);
    }

    private class URLSpanNoUnderline extends URLSpan {

        public URLSpanNoUnderline(String url) {
            super(url);
        }

        public final Parcelable.Creator<URLSpanNoUnderline> CREATOR = new Parcelable.Creator<URLSpanNoUnderline>() {
            public URLSpanNoUnderline createFromParcel(
                    Parcel in) {
                String url = in.readString();
                return new URLSpanNoUnderline(url);
            }

            public URLSpanNoUnderline[] newArray(int size) {
                return new URLSpanNoUnderline[size];
            }
        };

        /**
         * Keeps the normal link color and other styling from URLSpan and turns only the underline
         * off.
         */
        @Override public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Does nothing before attach or before the views exist, so it is safe to call at any point in
     * the fragment's life. A purchased state hides the plea text (GONE) and the buy button
     * (INVISIBLE, so it still takes up its space).
     */
    public void UpdateFull()
    {
        if(activity != null) {
            boolean full = activity.getSharedPreferences("SongiePreferences", 0).getBoolean("SongieFull", false);

            if(doYouLike != null) {
                doYouLike.setText(full ? R.string.thank_you_full : R.string.do_you_like);
                pleaseSupport.setVisibility(full ? View.GONE : View.VISIBLE);
                buyButton.setVisibility(full ? View.INVISIBLE : View.VISIBLE);

                if(full) {
                    // A heart frame weight of exactly 2.15 becomes 1.95 and a weight of 2.1
                    // becomes 1.85; any other weight stays as it is. Once the weight has changed,
                    // it no longer matches either value, so later calls leave the frame alone.
                    if(((LinearLayout.LayoutParams)heartView.getLayoutParams()).weight == 2.15f)
                    {
                        heartView.setLayoutParams(new LinearLayout.LayoutParams(
                                heartView.getLayoutParams().width,
                                heartView.getLayoutParams().height,
                                1.95f));
                    }
                    else if(((LinearLayout.LayoutParams)heartView.getLayoutParams()).weight == 2.1f)
                    {
                        heartView.setLayoutParams(new LinearLayout.LayoutParams(
                                heartView.getLayoutParams().width,
                                heartView.getLayoutParams().height,
                                1.85f));
                    }
                }
            }
        }
    }
}
