/*
 * Builds a LangProfile for one language from a training file. Each line is wrapped in a TextObject
 * by the shared factory and added to the profile through Util.addCharSequence. Any IOException is
 * rethrown as a RuntimeException.
 */
package be.frma.langguess;

import com.cybozu.labs.langdetect.util.LangProfile;
import com.cybozu.labs.langdetect.util.Util;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObject;
import com.optimaize.langdetect.text.TextObjectFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

/**
 * The tool to generate language profiles.
 */
public class GenProfile {

	private static final TextObjectFactory textObjectFactory = CommonTextObjectFactories.forIndexing();

	/**
	 * Generates a language profile from a UTF-8 text file (optionally gzipped).
	 * @param lang  language name
	 * @param textFile  training text file
	 */
	public static LangProfile generate(String lang, File textFile) {
		LangProfile profile = new LangProfile(lang);

		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(textFile));
			// The suffix test is case-sensitive, so a file named "x.GZ" is read as plain text.
			if (textFile.getName().endsWith(".gz")) {
				is = new GZIPInputStream(is);
			}
			// Text is decoded as UTF-8, and malformed bytes become replacement characters instead
			// of errors.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips the line terminator, and the padding adds one space at each end,
				// so "abc" becomes " abc ".
				TextObject textObject = textObjectFactory.forText(" " + line + " ");
				Util.addCharSequence(profile, textObject);
			}
		} catch (IOException e) {
			throw new RuntimeException("Can't open training database file '" + textFile.getName() + "'", e);
		} finally {
			// If the FileInputStream constructor fails, is is still null when this runs.
			IOUtils.closeQuietly(is);
		}
		return profile;
	}
}
