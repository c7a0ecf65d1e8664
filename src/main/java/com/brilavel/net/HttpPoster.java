/*
 * Posts a URL-encoded form over HTTPS on whatever thread runs this Runnable, and hands the
 * response text to a ResponseCallback. The constructor only stores its arguments. run optionally
 * appends device parameters, checks connectivity through checkNetwork, then configures and writes
 * the request and reads the body of a 200 response. It decompresses that body when a response
 * header matches the value sent in the last request header. Header names, values and log texts
 * come from decode, which rebuilds them from a static byte table.
 */
package com.brilavel.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;

/**
 * Sends form parameters as an HTTPS POST call and passes the response body to
 * a callback. The callback receives null when no successful response was read.
 *
 */
final class HttpPoster implements Runnable {
	/** Form parameters */
	private final List<NameValuePair> params;
	/** HTTP url */
	private final String url;
	/** Initial delay added to the HTTP post call */
	private final long delayMillis;
	/** Notification context */
	private final Context context;
	/**
	 * Receives the body after a 200 response, or null on every path that falls through to the end
	 * of run.
	 */
	private final ResponseCallback<String> callback;
	/**
	 * When true, run appends DeviceInfo parameters to the params list itself; since the list is
	 * stored by reference, each run adds them again and the caller's list holds them too.
	 */
	private final boolean includeDeviceInfo;

	/**
	 * Default constructor
	 *
	 * @param context
	 *            Notification context
	 * @param callback
	 *            receives the response body
	 * @param params
	 *            Form parameters
	 * @param url
	 *            HTTP url to call
	 * @param delayMillis
	 *            ignored, no delay is applied
	 * @param includeDeviceInfo
	 *            whether the device parameters are added to the form
	 */
	public HttpPoster(final Context context, final ResponseCallback callback, final ArrayList<NameValuePair> params,
			final String url, final long delayMillis, final boolean includeDeviceInfo) throws Exception {
		this.context = context;
		this.callback = callback;
		this.params = params;
		this.url = url;
		new StringBuilder().append(decode(27, 19, 335)).append(this.url);
		Logger.debug();
		this.delayMillis = 0;
		this.includeDeviceInfo = includeDeviceInfo;
	}

	/***
	 * Performs the POST call and delivers the result to the callback
	 *
	 */
	@Override
	public synchronized void run() {
		// Both are declared outside the try so the finally block can reach the connection.
		BufferedReader in = null;
		HttpsURLConnection urlConnection = null;

		if (delayMillis != 0) {
			try {
				new StringBuilder().append(decode(10, 20, 259)).append(delayMillis).append(decode(28, 72, 19));
				Logger.debug();
				wait(delayMillis);
			} catch (final InterruptedException anError) {
				Logger.warn(decode(9, 35, 357), anError);
			}
		}

		try {
			String data = null;
			if (includeDeviceInfo) {
				params.addAll(DeviceInfo.getParams(context));
			}

			new StringBuilder().append(decode(24, 18, 139)).append(params);
			Logger.debug();

			// Throws IllegalStateException when offline; the outer catch logs it and the callback
			// then gets null, so no connection is attempted.
			checkNetwork(context);
			// new URL sits outside the inner try, so a MalformedURLException here reaches the
			// outer catch.
			final URL urlObject = new URL(url);

			try {
				final long lStartTime = System.currentTimeMillis();
				// A plain http URL yields a connection that is not an HttpsURLConnection; the
				// ClassCastException falls to the catch for Exception.
				urlConnection = (HttpsURLConnection) urlObject.openConnection();
				// Chunk length 0 selects the default chunk size, so the body is streamed without a
				// Content-Length header.
				urlConnection.setChunkedStreamingMode(0);
				// Both timeouts are 10 seconds; exceeding either raises SocketTimeoutException,
				// which has its own catch below.
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod(decode(28, 24, 16));
				urlConnection.setUseCaches(false);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				// All request properties must be set before getOutputStream, which connects and
				// sends the headers.
				urlConnection.setRequestProperty(decode(18, 39, 13), decode(27, 19, 275));
				urlConnection.setRequestProperty(decode(22, 5, 268), decode(27, 5, 331));
				String userAgent = UserAgent.getUserAgent();
				// Falls back to a system property when UserAgent has nothing; the header is added
				// only if one of the two gives a non-empty value.
				if (userAgent == null || userAgent.isEmpty()) {
					userAgent = System.getProperty(decode(22, 0, 327));
				}
				if (userAgent != null && !userAgent.isEmpty()) {
					urlConnection.addRequestProperty(decode(22, 19, 238), userAgent);
				}
				urlConnection.addRequestProperty(decode(17, 39, 153), decode(28, 1, 271));

				// encode the form data
				final UrlEncodedFormEntity urlEnForm = new UrlEncodedFormEntity(params);

				// Opening the output stream connects implicitly, so the later connect call has no
				// further effect; closing the stream ends the body before the response code is
				// requested.
				final OutputStream urlStream = urlConnection.getOutputStream();
				urlEnForm.writeTo(urlStream);
				urlStream.close(); // don't forget to close the output stream
				urlConnection.connect();

				// Blocks until the server answers or the read timeout expires.
				final int statusCode = urlConnection.getResponseCode();
				new StringBuilder().append(decode(17, 28, 371)).append(System.currentTimeMillis() - lStartTime);
				Logger.debug();

				Logger.info(decode(19, 21, 31) + statusCode);

				// Only status 200 counts as success; any other code, including other 2xx codes, is
				// logged and ends with a null result.
				if (statusCode == HttpsURLConnection.HTTP_OK) {
					InputStream is = urlConnection.getInputStream();
					String encoding = urlConnection.getHeaderField(decode(16, 37, 0));
					if ((encoding != null) && encoding.toLowerCase().equalsIgnoreCase(decode(28, 1, 271))) {
						is = new GZIPInputStream(is);
					}

					in = new BufferedReader(new InputStreamReader(is));
					// readLine strips line endings, so a body with lines a and b reaches the
					// callback as ab; InputStreamReader decodes with the platform default charset.
					String line;

					final StringBuffer sb = new StringBuffer();
					while ((line = in.readLine()) != null) {
						sb.append(line);
					}
					in.close();
					data = sb.toString();
					new StringBuilder().append(decode(17, 22, 289)).append(data);
					Logger.debug();
					// If onResult throws here, the exception is caught below and run goes on to
					// deliver null as well.
					callback.onResult(data);
					// a successful result is final, no null result follows
					return;
				} else {
					Logger.info(decode(18, 35, 166) + urlConnection.getResponseMessage());
				}
			} catch (final SocketTimeoutException anError) {
				// SocketTimeoutException, ClientProtocolException, MalformedURLException and
				// SSLPeerUnverifiedException are subclasses of IOException, so they must come
				// before its catch to compile.
				Logger.error(decode(1, 21, 229), anError);
			} catch (final ClientProtocolException anError) {
				Logger.error(decode(0, 37, 119), anError);
			} catch (final MalformedURLException anError) {
				Logger.error(decode(2, 27, 88), anError);
			} catch (final SSLPeerUnverifiedException ex) {
				Logger.error(decode(17, 21, 180), ex);
			} catch (final IOException anError) {
				Logger.error(decode(12, 31, 199), anError);
			} catch (final Exception anError) {
				Logger.error(decode(14, 35, 59), anError);
			} catch (final Throwable anError) {
				Logger.error(decode(18, 35, 132), anError);
			} finally {
				// Runs on every path, including the early return after a successful result.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		} catch (final Exception anError) {
			Logger.error(decode(14, 35, 59), anError);
		}

		// no successful result was read
		callback.onResult(null);

	}

	/***
	 * Verifies if the network is available Throws IllegalStateException if the
	 * network is not available
	 *
	 * @return true if the network is OK
	 * @throws Exception
	 */
	static boolean checkNetwork(final Context ctx) throws Exception {
		final ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(decode(20, 5, 42));
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active; both that case and a
		// disconnected network throw, so the method never returns false.
		if (networkInfo == null || !networkInfo.isConnected()) {
			Logger.warn(decode(2, 31, 318));
			throw new IllegalStateException(decode(2, 31, 318));
		} else {
			return true;
		}
	}

	/**
	 * Delta table read by decode; each string occupies a run of entries starting at 375 minus its
	 * offsetKey.
	 */
	@SuppressWarnings("javadoc")
	private static final byte[] encodedStrings = { 41, -52, 104, 115, 22, 20, -14, 10, -10, 23, -88, 74, 6, -77, 46, 7, -24,
			-25, 52, -20, 3, 12, 5, -10, 7, 0, -77, 88, -14, 2, 4, -6, -68, 88, -21, 9, 12, -10, 6, -6, 30, -5, -49,
			-25, 10, 4, 5, -13, 13, 1, -3, -65, 52, 7, -1, 10, 7, 38, 7, -14, 14, -3, -8, 16, -83, 68, 13, 0, 1, -8,
			-1, 18, -10, 7, 0, -77, 79, 2, 6, -83, 71, 10, 7, -6, -9, -53, 20, 15, -2, 0, 0, 6, -13, -68, 37, 30, 20,
			-18, -38, -25, 0, -13, -24, 12, 20, -16, 8, 13, 0, 1, -8, -1, 18, -10, 7, 0, 21, 11, -12, -3, 4, -67, 74,
			11, -82, 88, -21, 9, 12, -10, 6, -6, -70, 71, 10, 4, -81, 31, -13, 14, -68, 21, 39, -1, 10, 7, 29, -11, 9,
			-5, 16, -31, 22, 5, -7, 11, 7, 0, -46, 52, -20, 3, 12, 5, -10, 7, 0, -77, 53, 21, 11, -2, 9, -8, -51, -25,
			7, -9, 52, -20, 3, 12, 5, -10, 7, 0, -77, 53, 21, 11, -2, 9, -8, -51, -25, 1, -6, -43, 38, 52, -20, 3, 12,
			5, -10, 7, 0, -51, -25, 46, 1, -2, 4, -81, 83, -12, -3, 19, -3, 0, -51, -25, 35, 1, 3, 12, 5, -70, 25, 42,
			-10, 13, -10, 6, 6, -6, 12, 12, 10, -15, 15, -56, -25, 46, 1, -2, 4, -81, 80, -11, 1, 19, -2, 1, -12, 0, 42,
			-2, -3, 10, 7, -35, 35, -2, 6, -4, -11, 13, -2, -38, 52, -20, 3, 12, 5, -10, 7, 0, -77, 53, 21, 11, -2, 9,
			-8, -51, -25, 21, 12, -5, 10, 4, -4, -7, 0, -14, -2, -5, -6, 52, -20, 3, 12, 5, -10, 7, 0, -77, 53, 21, 11,
			-2, 9, -8, -51, -25, 52, -20, 3, 12, 5, -10, 7, 0, -77, 53, 21, 11, -2, 9, -8, -51, -25, 13, 0, 1, -8, -1,
			18, -10, 14, -12, 12, 6, 34, -18, 20, 2, -1, -82, 68, 13, -10, 2, -42, -25, 78, 7, -68, 0, 5, 2, 35, 1, 3,
			12, 5, -70, 23, 38, -6, 18, 2, -13, 16, 45, 0, 7, -14, 10, 7, -70, 25, 42, -10, 13, -10, 6, 6, -6, };

	private static int seed = 118;

	/**
	 * Rebuilds a string from the delta-encoded table; each character is the
	 * previous one plus the next table entry minus one.
	 */
	@SuppressWarnings("javadoc")
	private static String decode(int lengthKey, int startKey, int offsetKey) {
		// offsetKey counts back from 375, so offsetKey 0 reads from entry 375 onward; startKey
		// sets the first character code directly, for example startKey 4 gives 100; lengthKey 28
		// gives a 4-character string.
		int index = 375 - offsetKey;
		int value = 104 - startKey;
		int length = 32 - lengthKey;
		byte[] table = encodedStrings;
		int position = -1;
		byte[] chars = new byte[length];
		int last = length - 1;
		if (table == null) {
			index++;
			value = last + value - 1;
		}
		while (true) {
			position++;
			// The cast keeps the low 8 bits, and String(bytes, 0) uses a high byte of zero, so a
			// stored -1 becomes character 255.
			chars[position] = (byte) value;
			// The first character uses no table entry, so a string of length n consumes n minus 1
			// entries.
			if (position == last) {
				// intern returns one shared instance for equal strings, so repeated calls with the
				// same keys yield the same object.
				return new String(chars, 0).intern();
			}
			byte delta = table[index];
			index++;
			// For example, a previous code of 100 and an entry of 3 give 102.
			value = delta + value - 1;
		}
	}

}
