// Stand-in for the app's backend, run on this machine: see the README.
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Backend stand-in for the app: one JDK HttpServer, a route table and the app's reply envelope.
 * Every answer is computed from the data folder, the in-memory State and the request.
 */
public class BackendServer {

	/** One endpoint: returns the envelope's result, or throws ApiException for a business error. */
	public interface Handler {
		Object handle(Request r) throws Exception;
	}

	/** A business error: becomes the envelope's code and message. */
	public static class ApiException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final int code;

		public ApiException(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** What a handler sees of one request. */
	public static class Request {
		public String method;
		public String path;
		public Map<String, String> query = new HashMap<String, String>();
		public JSONObject body = new JSONObject();
		public String host;
		public BackendServer server;
		public State state;
		/** Set by a handler (see page()) to answer a page other than the whole result. */
		public JSONObject page;

		/** The value from the JSON body, else from the query, else null. */
		public String param(String name) {
			Object v = body.get(name);
			if (v == null)
				v = query.get(name);
			return v == null ? null : v.toString();
		}

		public int intParam(String name, int def) {
			String v = param(name);
			try {
				return v == null || v.length() == 0 ? def : Integer.parseInt(v.trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** An absolute URL on this server for a path such as "/img/hotel3_1.png". */
		public String url(String p) {
			if (p == null || p.startsWith("http"))
				return p;
			return "http://" + (host == null ? "127.0.0.1:" + server.getPort() : host) + p;
		}

		/** Cuts one page (1-based) out of all and records the page block of the reply. */
		public <T> List<T> page(List<T> all, int pageNum, int pageSize) {
			if (pageNum < 1)
				pageNum = 1;
			if (pageSize < 1)
				pageSize = 20;
			int count = all.size();
			int from = Math.min(count, (pageNum - 1) * pageSize), to = Math.min(count, from + pageSize);
			page = pageBlock(pageNum, pageNum > 1, to < count, (count + pageSize - 1) / pageSize, pageSize, count);
			return new ArrayList<T>(all.subList(from, to));
		}
	}

	private HttpServer http;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	private final Map<String, Object> dataCache = new HashMap<String, Object>();
	public final State state = new State();
	public final File dataDir;

	public BackendServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.createContext("/", this::dispatch);
		this.port = port;
		ContentApi.register(this);
		HotelApi.register(this);
		AccountApi.register(this);
		OrderApi.register(this);
		CouponApi.register(this);
		GeoApi.register(this);
	}

	public static BackendServer start(int port) {
		try {
			BackendServer s = new BackendServer(port, new File(System.getProperty("server.data", "stubs/server/data")));
			s.http.start();
			System.out.println("backend stand-in on port " + s.getPort() + ", data " + s.dataDir.getAbsolutePath());
			return s;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	private final int port;

	/** Goes off the network (connections to the port are refused) until up(); the state stays. */
	public synchronized void down() {
		http.stop(0);
	}

	/** Answers again on the same port, with the same routes and state. */
	public synchronized void up() {
		try {
			HttpServer again = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			again.setExecutor(http.getExecutor());
			again.createContext("/", this::dispatch);
			again.start();
			http = again;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void stop() {
		http.stop(0);
		((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
	}

	/** The last SMS code sent to a mobile and not yet used to log in, or null. */
	public String lastVerifyCode(String mobile) {
		synchronized (state) {
			return state.verifyCodes.get(mobile);
		}
	}

	public void route(String path, Handler h) {
		routes.put(path, h);
	}

	/** A JSON file of the data folder (object or array), parsed once. */
	public synchronized Object data(String name) {
		Object d = dataCache.get(name);
		if (d == null) {
			try {
				d = JSON.parse(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new ApiException(500, "数据文件读取失败：" + name);
			}
			dataCache.put(name, d);
		}
		return d;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Dates.now());
	}

	static JSONObject pageBlock(int curr, boolean hasPre, boolean hasNext, int total, int size, int count) {
		JSONObject p = new JSONObject(new LinkedHashMap<String, Object>());
		p.put("currPage", curr);
		p.put("hasPre", hasPre);
		p.put("hasNext", hasNext);
		p.put("totalPage", total);
		p.put("pageSize", size);
		p.put("count", count);
		return p;
	}

	private void dispatch(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.server = this;
		r.state = state;
		r.method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath();
		String rawQuery = ex.getRequestURI().getRawQuery();
		r.path = URLDecoder.decode(path, "UTF-8");
		if (rawQuery != null)
			for (String kv : rawQuery.split("&")) {
				int eq = kv.indexOf('=');
				if (kv.length() > 0)
					r.query.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		r.host = ex.getRequestHeaders().getFirst("Host");
		System.out.println(now() + " " + r.method + " " + r.path);
		try {
			if (r.path.startsWith("/img/")) {
				send(ex, 200, "image/png", Images.png(r.path));
				return;
			}
			if (r.path.startsWith("/apk/")) {
				byte[] apk = Apk.zip(this, r.path);
				if (apk == null)
					send(ex, 404, "text/plain", ("no such package: " + r.path).getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "application/vnd.android.package-archive", apk);
				return;
			}
			String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
			if (text.startsWith("{"))
				r.body = JSON.parseObject(text);
		} catch (Exception e) {
			reply(ex, r, 400, "请求格式错误", null);
			return;
		}
		Handler h = routes.get(r.path);
		if (h == null) {
			reply(ex, r, 404, "接口不存在：" + r.path, null);
			return;
		}
		try {
			OrderApi.settle(state);
			Object result = h.handle(r);
			reply(ex, r, 200, "success", result);
		} catch (ApiException e) {
			reply(ex, r, e.code, e.getMessage(), null);
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, r, 500, "服务器内部错误", null);
		}
	}

	private void reply(HttpExchange ex, Request r, int code, String message, Object result) throws IOException {
		JSONObject env = new JSONObject(new LinkedHashMap<String, Object>());
		env.put("code", code);
		env.put("message", message);
		env.put("header", "");
		JSONObject foot = new JSONObject(new LinkedHashMap<String, Object>());
		foot.put("operationTime", now());
		foot.put("hostName", r.host == null ? "127.0.0.1" : r.host);
		foot.put("version", "1.0");
		env.put("foot", foot);
		int n = result instanceof List ? ((List<?>) result).size() : result == null ? 0 : 1;
		env.put("page", r.page != null ? r.page : pageBlock(1, false, false, 1, n, n));
		env.put("result", result);
		byte[] b = JSON.toJSONString(env, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
		send(ex, 200, "application/json;charset=UTF-8", b);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			bo.write(buf, 0, n);
		return bo.toByteArray();
	}
}
