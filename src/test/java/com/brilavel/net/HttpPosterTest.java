/*
 * Tests HttpPoster against a local HTTPS mock server, reading both what reached the callback and
 * what the server recorded. Each test queues a response, runs a poster on the test thread through
 * post(), then checks the returned body and the received form. Removing the active network through
 * the Robolectric shadow simulates being offline.
 */
package com.brilavel.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpPosterTest {
	private static final String FORM = "name=Ana&city=Porto";

	private final Context context = RuntimeEnvironment.getApplication();
	private final MockWebServer server = new MockWebServer();

	@Before
	public void startServer() throws Exception {
		final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
		// Port 0 takes a free port, which post() reads back to build the URL.
		server.start(InetAddress.getByName("localhost"), 0);
		// Makes the default HTTPS socket factory trust the self-signed certificate, so the poster
		// can complete the handshake with the mock server.
		HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
				.addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** Runs a poster as an app would, and returns what reached the callback */
	private String post(final boolean includeDeviceInfo) throws Exception {
		// The placeholder tells a callback that never ran apart from one that was given null.
		final String[] result = { "no callback" };
		final ResponseCallback<String> callback = body -> result[0] = body;
		// run() is called directly rather than on a new thread, so the test expects the callback
		// to have fired by the time it returns.
		new HttpPoster(context, callback, new ArrayList<>(URLEncodedUtils.parse(FORM, UTF_8)),
				"https://localhost:" + server.getPort() + "/post", 0, includeDeviceInfo).run();
		return result[0];
	}

	private List<NameValuePair> receivedForm(final RecordedRequest request) {
		return URLEncodedUtils.parse(request.getBody().utf8(), UTF_8);
	}

	@Test
	public void postsFormWithDeviceInfo() throws Exception {
		server.enqueue(new MockResponse.Builder().body("saved").build());

		assertEquals("saved", post(true));
		final RecordedRequest request = server.takeRequest();
		assertEquals("POST", request.getMethod());
		// Caller fields come first, in their order, followed by the device fields; the expected
		// release string is 15.
		assertEquals(Arrays.asList(new BasicNameValuePair("name", "Ana"), new BasicNameValuePair("city", "Porto"),
				new BasicNameValuePair("package", context.getPackageName()),
				new BasicNameValuePair("manufacturer", Build.MANUFACTURER), new BasicNameValuePair("model", Build.MODEL),
				new BasicNameValuePair("os_version", "15")), receivedForm(request));
		assertEquals("Brilavel (Android 15; " + Build.MODEL + ")", request.getHeaders().get("User-Agent"));
	}

	@Test
	public void gunzipsAnswerAndPostsOnlyCallerFields() throws Exception {
		final Buffer gzipped = new Buffer();
		try (BufferedSink sink = Okio.buffer(new GzipSink(gzipped))) {
			sink.writeUtf8("plain text");
		}
		// The gzip body with its Content-Encoding header checks that the poster hands back
		// decompressed text.
		server.enqueue(new MockResponse.Builder().addHeader("Content-Encoding", "gzip").body(gzipped).build());

		assertEquals("plain text", post(false));
		assertEquals(URLEncodedUtils.parse(FORM, UTF_8), receivedForm(server.takeRequest()));
	}

	@Test
	public void errorStatusOrNoNetworkGivesNull() throws Exception {
		server.enqueue(new MockResponse.Builder().code(500).body("failed").build());
		assertNull(post(false));

		// A null active network means the device has no connection.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(post(false));
		// Only the request from the 500 case reached the server, so the offline post sent nothing.
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void checkNetworkNeedsAConnection() throws Exception {
		assertTrue(HttpPoster.checkNetwork(context));

		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// checkNetwork throws when there is no connection, rather than returning false.
		assertThrows(IllegalStateException.class, () -> HttpPoster.checkNetwork(context));
	}
}
