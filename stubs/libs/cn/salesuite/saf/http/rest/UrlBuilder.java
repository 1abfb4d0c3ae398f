// Stand-in for the SAF framework (cn.salesuite.saf): builds a URL with query parameters.
package cn.salesuite.saf.http.rest;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class UrlBuilder {

	private final String baseUrl;
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public UrlBuilder(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/** Adds a parameter; a repeated name replaces the earlier value. */
	public UrlBuilder parameter(String name, Object value) {
		params.put(name, value == null ? "" : String.valueOf(value));
		return this;
	}

	/** Values are percent-encoded, except '%' so that values the app already encoded stay as they are. */
	public String buildUrl() {
		StringBuilder sb = new StringBuilder(baseUrl);
		char sep = baseUrl.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> p : params.entrySet()) {
			sb.append(sep).append(Uri.encode(p.getKey())).append('=').append(Uri.encode(p.getValue(), "%"));
			sep = '&';
		}
		return sb.toString();
	}
}
