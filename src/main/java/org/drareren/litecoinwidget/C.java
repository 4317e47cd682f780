/*
 * Sends debug messages to the Android log under one fixed tag, and returns a random entry of a
 * five-phrase list from one shared Random.
 */
package org.drareren.litecoinwidget;

import android.util.Log;

import java.util.Random;

/**
 * App-wide helpers: logging under one tag and the doge words shown after a manual refresh.
 */
public class C {
	private static final String TAG = "LitecoinWidget";
	private static final String[] DOGE_WORDS = {"wow", "such price", "very coin", "much refresh", "so currency"};
	private static final Random random = new Random();

	public static void loggit(String msg) {
		Log.d(TAG, msg);
	}

	public static String randomDoge() {
		return DOGE_WORDS[random.nextInt(DOGE_WORDS.length)];
	}
}
