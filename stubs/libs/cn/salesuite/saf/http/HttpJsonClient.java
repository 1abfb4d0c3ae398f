// Stand-in for the SAF framework (cn.salesuite.saf): JSON over HTTP GET.
package cn.salesuite.saf.http;

import java.io.IOException;
import java.util.Map;

public class HttpJsonClient extends CommHttpClient {

	public void makeHTTPRequest(String url, Map<String, String> headers, OnResponseReceivedListener listener) throws IOException {
		deliver(open(url, "GET", headers), listener);
	}
}
