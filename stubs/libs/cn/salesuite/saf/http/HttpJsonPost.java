// Stand-in for the SAF framework (cn.salesuite.saf): POSTs an object as a UTF-8 JSON body.
package cn.salesuite.saf.http;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

import cn.salesuite.saf.utils.SAFUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class HttpJsonPost extends CommHttpClient {

	/** The body is SAFUtil.toJson(o), the same text the app's signKey is computed over. */
	public StringEntity objToEntity(Object o) throws IOException {
		return new StringEntity(SAFUtil.toJson(o), ContentType.APPLICATION_JSON);
	}

	public void makeHTTPRequest(String url, Map<String, String> headers, StringEntity entity, OnResponseReceivedListener listener) throws IOException {
		HttpURLConnection conn = open(url, "POST", headers);
		conn.setDoOutput(true);
		if (entity.getContentType() != null) {
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
		}
		OutputStream out = conn.getOutputStream();
		try {
			entity.writeTo(out);
		} finally {
			out.close();
		}
		deliver(conn, listener);
	}
}
