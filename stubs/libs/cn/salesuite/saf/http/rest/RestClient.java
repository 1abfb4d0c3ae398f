// Stand-in for the SAF framework (cn.salesuite.saf): a one-shot HTTP GET returning the body as text.
package cn.salesuite.saf.http.rest;

import cn.salesuite.saf.http.CommHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RestClient {

	private final String body;

	private RestClient(String body) {
		this.body = body;
	}

	/** Performs the GET at once; throws IOException on a network error or a non-2xx status. */
	public static RestClient get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				return new RestClient(CommHttpClient.readString(in));
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	public String body() {
		return body;
	}
}
