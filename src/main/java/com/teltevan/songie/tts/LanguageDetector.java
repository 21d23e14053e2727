/*
 * Picks a speech language code, "en", "es" or "it", for a text. A choice stored as "Language" in
 * preferences wins. Without one, LanguageDetectorTranslate is asked online when the network is up,
 * and only codes in the supported list are accepted. Failing that, the offline optimaize detector
 * built from the three built-in profiles is used, with "en" as the fallback. Instance keeps one
 * shared detector and updates the context on each call.
 */
package com.teltevan.songie.tts;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Optional;
import com.teltevan.songie.util.Const;
import com.teltevan.songie.util.NetworkUtil;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObject;
import com.optimaize.langdetect.text.TextObjectFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguageDetector {
    private static LanguageDetector detector;
    /**
     * Created together with detector and sharing its lifetime; both take the newest context in
     * Instance.
     */
    private static LanguageDetectorTranslate languageDetectorTranslate;
    /**
     * Online results outside this list are dropped, so only languages that have offline profiles
     * here can come back.
     */
    private static List<String> languages = Arrays.asList("en", "es", "it");

    private com.optimaize.langdetect.LanguageDetector languageDetector;
    private TextObjectFactory textObjectFactory;
    private Context context;

    public static LanguageDetector Instance(Context context) {
        if (detector == null) {
            detector = new LanguageDetector();
            languageDetectorTranslate = new LanguageDetectorTranslate();
        }

        // The context is replaced on every call, so Detect reads preferences and network state
        // through whatever context was last passed; Instance must run before Detect.
        detector.context = context;
        languageDetectorTranslate.context = context;
        return detector;
    }

    private LanguageDetector() {
        //load the supported language profiles:
        List<LanguageProfile> languageProfiles = new ArrayList<LanguageProfile>();
        LanguageProfileReader profileReader = new LanguageProfileReader();
        // Each profile is loaded on its own, so one that fails to load does not keep the others
        // out.
        try {
            languageProfiles.add(profileReader.readBuiltIn(LdLocale.fromString("en")));
        } catch (IOException ex) {
        }
        try {
            languageProfiles.add(profileReader.readBuiltIn(LdLocale.fromString("es")));
        } catch (IOException ex) {
        }
        try {
            languageProfiles.add(profileReader.readBuiltIn(LdLocale.fromString("it")));
        } catch (IOException ex) {
        }

        languageDetector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                .withProfiles(languageProfiles)
                .minimalConfidence(0.5)
                .build();

        // This factory is for short, plain text such as song titles.
        textObjectFactory = CommonTextObjectFactories.forDetectingShortCleanText();
    }

    public String Detect(String text){
        String language;
        // A missing or unknown value falls to the default branch and automatic detection.
        int languagePreference = context.getSharedPreferences("SongiePreferences", Context.MODE_PRIVATE).getInt("Language", -1);
        switch (languagePreference) {
            case Const.LanguageEnglish:
                language = "en";
                break;
            case Const.LanguageSpanish:
                language = "es";
                break;
            case Const.LanguageItalian:
                language = "it";
                break;
            default:
                language = "en";
                if (NetworkUtil.IsInternetAvailable(context)) {
                    try {
                        String code = languageDetectorTranslate.detectLanguage(text);
                        if (code != null && !code.equals("") && languages.contains(code)) {
                            language = code;
                            // An accepted code leaves the switch here and skips the offline
                            // detector; a rejected code or an exception falls through to it.
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (languageDetector != null) {
                    TextObject textObject = textObjectFactory.forText(text);
                    Optional<LdLocale> lang = languageDetector.detect(textObject);
                    // An offline result replaces "en" and can only be one of the loaded profiles.
                    if (lang.isPresent()) {
                        Log.d("Songie", "songie detected language for: " + text + " is: " + lang.get().getLanguage());
                        language = lang.get().getLanguage();
                    }
                }
                break;
        }

        return language;
    }
}
