package com.brilavel.net;

import android.os.Build;

/**
 * Builds the User-Agent header sent with each call.
 *
 */
final class UserAgent {
	private UserAgent() {
	}

	/**
	 * @return the User-Agent, naming the Android release and the device model
	 */
	static String getUserAgent() {
		// With release 15 this gives "Brilavel (Android 15; " plus the model and ")", as
		// HttpPosterTest expects.
		return "Brilavel (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
