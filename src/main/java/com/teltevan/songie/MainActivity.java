/*
 * Hosts the app's five settings pages in a swipeable pager, sets up in-app billing for the single
 * full-version product, and runs the first-run text-to-speech check. onCreate builds each page
 * fragment once, and the pager adapter hands out those same instances, so UpdateFull and the menu
 * code can reach the pages directly. Billing state moves from the inventory query or a finished
 * purchase into the "SongieFull" preference, and UpdateFull then pushes it to the buy menu item
 * and the pages. Welcome starts the background service when "TTSInitialized" is set and otherwise
 * opens the demo screen; onActivityResult records a passing voice-data check and starts the
 * service.
 */
package com.teltevan.songie;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.teltevan.songie.billing.IabHelper;
import com.teltevan.songie.billing.IabResult;
import com.teltevan.songie.billing.Inventory;
import com.teltevan.songie.billing.Purchase;
import com.teltevan.songie.demo.DemoActivity;
import com.teltevan.songie.service.SongieService;
import com.teltevan.songie.tts.ITextToSpeech;
import com.teltevan.songie.tts.TextToSpeechSelector;
import com.teltevan.songie.util.TypefaceSpan;

import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private MainFragment mainFragment;
    private GeneralFragment generalFragment;
    private WhatToSayFragment whatToSay;
    private WhenToSayFragment whenToSay;
    private MoreFragment moreFragment;
    /**
     * Page last chosen in the pager; it stays null until onPageSelected first fires, so the
     * what-to-say menu hooks do not run before then.
     */
    private Fragment currentFragment;

    /**
     * Request codes matched in onActivityResult; they differ from the 10021 code used for the
     * purchase flow, which the billing helper consumes first.
     */
    private static int TTS_DATA_CHECK = 1;
    private static int TTS_INSTALL = 2;

    /**
     * Assigned in onCreateOptionsMenu and null until the menu is first built, which is why
     * UpdateFull checks it before use.
     */
    private MenuItem buyButton;

    private ITextToSpeech tts;

    private IabHelper mHelper;

    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    /**
     * Static, so it outlives activity recreation: the demo screen is launched at most once while
     * this class stays loaded.
     */
    private static boolean startedWelcome = false;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_simple_drawable);
		setContentView(R.layout.activity_main);

        // Each page fragment is created here and handed the activity through onAttach before the
        // pager shows it; the SetIabHelper and UpdateFull calls later in onCreate act on these
        // same instances.
        mainFragment = new MainFragment();
        mainFragment.onAttach(this);
        generalFragment = new GeneralFragment();
        generalFragment.onAttach(this);
        whatToSay = new WhatToSayFragment();
        whatToSay.onAttach(this);
        whenToSay = new WhenToSayFragment();
        whenToSay.onAttach(this);
        // The when-to-say page keeps a reference to the what-to-say page.
        whenToSay.setWhatToSay(whatToSay);
        moreFragment = new MoreFragment();
        moreFragment.onAttach(this);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Obfuscated key: '$' stands for 't' and '#' for 'r'
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // onPageScrolled hides the soft keyboard and moves focus to the pager on every scroll
        // callback. onPageSelected records the page and invalidates the menu so
        // onCreateOptionsMenu rebuilds it with page-specific items.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        mViewPager.getWindowToken(), 0);
                mViewPager.requestFocus();
            }

            @Override
            public void onPageSelected(int i) {
                currentFragment = mSectionsPagerAdapter.getItem(i);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // Only the TextView children of the title strip get the light typeface; other child views
        // are left as they are.
        PagerTitleStrip strip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        for(int i=0; i<strip.getChildCount(); ++i) {
            View nextChild = strip.getChildAt(i);
            if(nextChild instanceof TextView) {
                TextView textViewToConvert = (TextView) nextChild;
                textViewToConvert.setTypeface(tf);
            }
        }

        // First of two character substitutions on the key string; the second comes just before the
        // helper is built, and both must have run before IabHelper receives the key.
        base64EncodedPublicKey = base64EncodedPublicKey.replace('$','t');

        SpannableString s = new SpannableString("Songie");
        s.setSpan(new TypefaceSpan(this, "Roboto-Thin.ttf"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(s);
        getSupportActionBar().setElevation(0);

        // Create the helper, passing it our context and the public key to verify signatures with
        base64EncodedPublicKey = base64EncodedPublicKey.replace('#','r');

        // startSetup is asynchronous: on success its callback queries the inventory, whose
        // listener rewrites the stored purchase flag. An exception here is only logged, and the
        // activity carries on without billing.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        try
        {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d("Songie", "Problem setting up In-app Billing: " + result);
                    } else {
                        // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                }
            });

        }
        catch (Exception e)
        {
            Log.d("Songie", "Problem setting up In-app Billing: " + e.getMessage());
        }
        // The more page gets the helper and purchase listener even when setup failed or threw.
        moreFragment.SetIabHelper(mHelper,mPurchaseFinishedListener);

        // Applies the stored purchase flag right away, so the pages show the last known state
        // before the inventory query returns.
        UpdateFull();

        Welcome();
    }

    /**
     * Maps pager positions 0 to 4 onto the fragments built in onCreate.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Returns the same instances on every call, which lets onPageSelected store a page that
         * menu code then compares with whatToSay by reference. Any other position gets a new
         * numbered fragment; for example, position 5 is labelled "6".
         */
        @Override
        public Fragment getItem(int position) {
            if (position==0)
                return mainFragment;
            if (position==1)
                return generalFragment;
            if (position==2)
                return whatToSay;
            if (position==3)
                return whenToSay;
            if (position==4)
                return moreFragment;
            Fragment fragment = new DummySectionFragment();
            Bundle args = new Bundle();
            args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1);
                case 1:
                    return getString(R.string.title_section2);
                case 2:
                    return getString(R.string.title_what_to_say);
                case 3:
                    return getString(R.string.title_when_to_say);
                case 4:
                    return getString(R.string.title_more);
            }
            return null;
        }
    }

    /**
     * Inflates a simple layout and shows the ARG_SECTION_NUMBER argument as text.
     */
    public static class DummySectionFragment extends Fragment {
        public static final String ARG_SECTION_NUMBER = "section_number";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main_dummy, container, false);
            TextView dummyTextView = (TextView) rootView.findViewById(R.id.section_label);
            dummyTextView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }



    /**
     * Stops and releases the speech engine only if onActivityResult created one. Disposal errors
     * from the billing helper are logged, and the field is cleared either way.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (tts != null)
        {
            // Close the Text to Speech Library
            tts.Stop();
            tts.onDestroy();
        }

        // very important:
        try{
            if (mHelper != null) mHelper.dispose();
        }
        catch (Exception e)
        {
            Log.d("Songie", "Couldn't dispose IAB helper");
        }
        mHelper = null;
    }

    /**
     * If an earlier voice-data check passed, the service starts directly. Otherwise the demo
     * screen opens, unless it was already opened while this class stayed loaded.
     */
    private void Welcome()
    {
        Log.d("Songie", "Checking TTS installation");

        SharedPreferences settings = this.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE);
        boolean ttsInitialized = settings.getBoolean("TTSInitialized", false);
        if (ttsInitialized)
        {
            SongieService.RunService(this);
        }
        else
        {
            if (!startedWelcome)
            {
                startedWelcome = true;
                Intent demoActivity = new Intent(this, DemoActivity.class);
                startActivity(demoActivity);
            }
        }
    }

    /**
     * The billing helper sees every result first; only results it does not consume are treated as
     * speech-engine results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(!mHelper.handleActivityResult(requestCode,resultCode,data))
        {
            if (requestCode == TTS_DATA_CHECK) {

                Log.d("Songie", "Checking TTS installation activity result " + (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS));

                // A passing check stores "TTSInitialized", creates the speech selector, and, when
                // "ServiceOn" is true (default true), speaks a greeting and starts the service.
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

                /* TTS is installed */
                    Log.d("Songie", "TTS is installed");

                    SharedPreferences.Editor prefsEditor = this.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                    prefsEditor.putBoolean("TTSInitialized", true);
                    prefsEditor.commit();

                    tts = new TextToSpeechSelector(this);
                    SharedPreferences settings = this.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE);
                    boolean serviceOn = settings.getBoolean("ServiceOn", true);
                    if (serviceOn) {
                        tts.Speak("Welcome to Songie - Bringing you closer to your music", "en", new Date());

                        SongieService.RunService(this);
                    }

                } else {

                    /* TTS is not installed */
                    Log.d("Songie", "Asking to install TTS");

                    // Asks the system to install voice data; its result comes back under
                    // TTS_INSTALL.
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

                    startActivityForResult(installIntent, TTS_INSTALL);
                }
            } else if (requestCode == TTS_INSTALL) {
                // "TTSInitialized" is only written on a passing check, so after an install Welcome
                // starts the service only if an earlier check had already set it; otherwise it may
                // open the demo screen.
                Welcome();
            }
        }
    }

    /**
     * A failed query leaves the stored flag unchanged. On success the flag is overwritten with
     * whether "songie_full" is owned, so a purchase no longer listed sets it back to false.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            boolean isPurchased = inventory.hasPurchase("songie_full");
            SharedPreferences.Editor prefsEditor = getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
            prefsEditor.putBoolean("SongieFull", isPurchased);
            prefsEditor.commit();

            UpdateFull();
        }
    };

    /**
     * Hides the buy item once purchased and tells four of the pages to refresh; the main page is
     * not called.
     */
    private void UpdateFull()
    {
        SharedPreferences settings = getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE);
        boolean isPurchased = settings.getBoolean("SongieFull",false);

        if (buyButton != null)
            buyButton.setVisible(!isPurchased);

        generalFragment.UpdateFull();
        whatToSay.UpdateFull();
        whenToSay.UpdateFull();
        moreFragment.UpdateFull();
    }

    /**
     * For "songie_full", the purchase counts only if its developer payload equals this device's
     * ANDROID_ID, or the fixed fallback when that is null. This is the same value the buy item
     * passes when it launches the flow. Other SKUs are ignored.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure()) {
                Log.d("Songie", "Error purchasing: " + result);
                return;
            }
            else if (purchase.getSku().equals("songie_full")) {
                String android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (android_id == null)
                    android_id =  "SongieAndroidId";
                if (!android_id.equals(purchase.getDeveloperPayload()))
                    return;

                Log.d("Songie", "Songie Purchased " + result);

                SharedPreferences.Editor prefsEditor = getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
                prefsEditor.putBoolean("SongieFull", true);
                prefsEditor.commit();

                UpdateFull();
            }
        }
    };

    /**
     * The what-to-say page adds its own items only while it is the current page. The buy item's
     * visibility comes from the stored flag every time the menu is rebuilt.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

        if (currentFragment == whatToSay) {
            whatToSay.onCreateOptionsMenu(menu,getMenuInflater());
        }
        // The share action sends plain text made of the app name, tagline and a store link built
        // from the package string resource.
        MenuItem menuItem = menu.findItem(R.id.share_menu);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.app_name)+" - "+getResources().getString(R.string.tagline));

                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)+" - "+
                        getString(R.string.tagline)+":\nhttp://play.google.com/store/apps/details?id="+
                        getResources().getString(R.string.app_package));

                startActivity(sendIntent);
                return true;
            }
        });

        MenuItem buyItem = menu.findItem(R.id.buy_menu);
        // Kept so that UpdateFull can hide the item later without a menu rebuild.
        buyButton=buyItem;
        SharedPreferences settings = getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE);
        boolean isPurchased = settings.getBoolean("SongieFull",false);
        buyButton.setVisible(!isPurchased);

        buyItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // The payload uses the same ANDROID_ID-or-fallback rule as the purchase listener,
                // so that check can match.
                String android_id = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if (android_id == null)
                    android_id =  "SongieAndroidId";

                try {
                    // flagEndAsync runs before launchPurchaseFlow. Any exception from the launch
                    // is logged and shown to the user in a dialog with an OK button.
                    mHelper.flagEndAsync();
                    mHelper.launchPurchaseFlow(MainActivity.this, "songie_full", 10021,
                            mPurchaseFinishedListener,android_id);
                }
                catch (Exception e) {
                    Log.d("Songie", "Cannot launch google in app billing: " + e.getMessage());

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogSongie);
                    builder.setTitle(R.string.error)
                            .setMessage(R.string.play_billing_error)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK button
                                }
                            });

                    AlertDialog dialog = builder.show();
                }
                return true;
            }
        });

        super.onCreateOptionsMenu(menu);

		return true;
	}

    /**
     * Static helper that resets the purchase flag to false in the shared preferences file.
     */
    public static void CreateDefaultPreference(Context context)
    {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean("SongieFull", false);
        prefsEditor.commit();
    }

	/**
	 * Forwards the item to the what-to-say page only when it is current, and reports every item as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (currentFragment == whatToSay)
            whatToSay.onOptionsItemSelected(item);

		return true;
	}

    /**
     * This is the activity's own method, not the pager listener's; it only forces the menu to
     * rebuild.
     */
    public void onPageSelected(int pageNum) {
        supportInvalidateOptionsMenu();
    }
}
