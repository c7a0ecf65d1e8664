package com.brilavel.net;

/**
 * Receives the result of an asynchronous call.
 *
 * @param <T>
 *            the result type
 */
interface ResponseCallback<T> {
	/**
	 * Called with the result of the call
	 *
	 * @param result
	 *            the result, or null when no successful result was read
	 */
	void onResult(T result);
}
