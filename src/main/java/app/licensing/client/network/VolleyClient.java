/*
 * Lazily builds one Volley request queue per instance and adds tagged requests to it. Its HTTP
 * stack rewrites each URL, swapping the fixed server address for the licensing.server system
 * property when that is set. It opens TLS connections from a context built with platform defaults
 * and gives every HTTPS connection the default hostname verifier.
 */
package app.licensing.client.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class VolleyClient {
	public static final String TAG = "a";

	private static final String SERVER = "https://app.licensing.example";

	private Context context;
	private RequestQueue requestQueue;

	public VolleyClient(Context context) {
		this.context = context;
	}

	/**
	 * Every request gets the same tag, so RequestQueue.cancelAll with TAG can cancel them
	 * together; the queue is created on first use.
	 */
	public <T> void addToQueue(Request<T> request) {
		request.setTag(TAG);
		getRequestQueue().add(request);
	}


	/**
	 * Creates the queue once and returns that same queue afterwards; Volley.newRequestQueue also
	 * starts its dispatcher threads.
	 */
	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			// The stack uses a TLS socket factory built with the platform's default key and trust
			// managers. The setting licensing.server, where given, replaces the server address.
			HurlStack stack = new HurlStack(url -> url.replace(SERVER, System.getProperty("licensing.server", SERVER)), createSocketFactory()) {
				@Override
				protected HttpURLConnection createConnection(URL url) throws IOException {
					HttpURLConnection connection = super.createConnection(url);

					if (connection instanceof HttpsURLConnection) {
						HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
						// A failure to set the verifier is only printed, and the connection is
						// still returned.
						try {
							httpsConnection.setHostnameVerifier(createHostnameVerifier());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return connection;
				}
			};

			requestQueue = Volley.newRequestQueue(context, stack);
			return requestQueue;
		} else {
			return requestQueue;
		}
	}


	private HostnameVerifier createHostnameVerifier() {
		return HttpsURLConnection.getDefaultHostnameVerifier();
	}

	private SSLSocketFactory createSocketFactory() {
		try {
			// Uses the platform's default trust managers
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			return sc.getSocketFactory();

		} catch (Exception e) {
			// Any failure to build the TLS context is rethrown as an AssertionError, which
			// getRequestQueue does not catch.
			throw new AssertionError(e);
		}
	}

}
