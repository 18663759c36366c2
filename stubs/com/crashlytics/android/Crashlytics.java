package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for Crashlytics: crash reports go nowhere.
 */
public class Crashlytics {
	public static void start(Context context) {
	}
}
