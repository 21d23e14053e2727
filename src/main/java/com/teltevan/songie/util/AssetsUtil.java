/*
 * Reads a bundled asset as UTF-8 text and returns it as one string. Any IOException is swallowed,
 * so the result is whatever was read before the failure, or "" if opening failed.
 */
package com.teltevan.songie.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetsUtil {

	public static String ReadAsset(Context context, String assetName)
	{
		String mText = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));

			String mLine;
			boolean firstLine = true;
			while ((mLine = reader.readLine()) != null) {
				// The separator goes before every line but the first, so no trailing newline is
				// kept.
				if (!firstLine)
				    mText += "\n";
				firstLine = false;
				mText += mLine;
			}
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		return mText;
	}

}
