package com.brilavel.net;

import android.util.Log;

/**
 * Writes the library's messages to the Android log under one tag.
 *
 */
final class Logger {
	/** Log tag */
	private static final String TAG = "Brilavel";

	/**
	 * Only static methods; no instances.
	 */
	private Logger() {
	}

	/** Writes an empty debug line */
	static void debug() {
		// The line carries the tag and no text.
		Log.d(TAG, "");
	}

	/**
	 * @param message
	 *            the message to log
	 */
	static void info(final String message) {
		Log.i(TAG, message);
	}

	/**
	 * @param message
	 *            the message to log
	 */
	static void warn(final String message) {
		Log.w(TAG, message);
	}

	/**
	 * @param message
	 *            the message to log
	 * @param error
	 *            the cause
	 */
	static void warn(final String message, final Throwable error) {
		// The throwable is passed on so its stack trace is logged with the message.
		Log.w(TAG, message, error);
	}

	/**
	 * @param message
	 *            the message to log
	 * @param error
	 *            the cause
	 */
	static void error(final String message, final Throwable error) {
		Log.e(TAG, message, error);
	}
}
