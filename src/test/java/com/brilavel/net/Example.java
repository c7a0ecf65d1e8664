package com.brilavel.net;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Posts the form of the system property form (a=1&amp;b=2) to the https URL of
 * the system property url as an app does, and prints the answer:
 * mvn -B test -Dtest=Example -Durl=https://localhost:8443/ -Dform='name=Ana&amp;city=Porto'
 *
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void post() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final String[] response = new String[1];
		// The result goes into an array so the lambda can write it.
		final ResponseCallback<String> callback = result -> {
			response[0] = result;
			done.countDown();
		};
		// Without -Dform the form is empty, so no caller fields are posted.
		final ArrayList<NameValuePair> params = new ArrayList<>(URLEncodedUtils.parse(System.getProperty("form", ""), UTF_8));
		// Runs on its own thread so the latch below bounds the wait.
		new Thread(new HttpPoster(RuntimeEnvironment.getApplication(), callback, params, System.getProperty("url"), 0, true))
				.start();
		// After 30 seconds without a callback, response stays null and "null" is printed, the same
		// as a failed call.
		done.await(30, TimeUnit.SECONDS);
		System.out.println("Response: " + response[0]);
	}
}
