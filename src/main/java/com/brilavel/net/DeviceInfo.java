package com.brilavel.net;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Describes the device as form parameters.
 *
 */
final class DeviceInfo {
	private DeviceInfo() {
	}

	/**
	 * @param context
	 *            the application context
	 * @return the package name, manufacturer, model and Android release
	 */
	static List<NameValuePair> getParams(final Context context) {
		// Arrays.asList gives a fixed-size list, so callers cannot add to it. The four keys keep
		// this order, which HttpPosterTest asserts.
		return Arrays.<NameValuePair>asList(new BasicNameValuePair("package", context.getPackageName()),
				new BasicNameValuePair("manufacturer", Build.MANUFACTURER), new BasicNameValuePair("model", Build.MODEL),
				new BasicNameValuePair("os_version", Build.VERSION.RELEASE));
	}
}
