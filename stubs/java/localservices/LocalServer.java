// Stand-in for the servers the code calls by name (OBB host, support page, social networks, Google REST, MRGS and ads):
// one HTTP (port 80) and HTTPS (port 443) server on 127.0.0.1 that answers from in-memory stores and records each request.
package localservices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServer {
	public interface Handler {
		Response serve(Request request) throws Exception;
	}

	public static final class Request {
		public final String method, host, path, query;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public final byte[] body;
		private final Map<String, String> params = new LinkedHashMap<String, String>();

		Request(String method, String host, String path, String query, byte[] body, String contentType) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.query = query;
			this.body = body;
			parseForm(query);
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
				parseForm(bodyText());
		}

		private void parseForm(String form) {
			if (form == null || form.isEmpty())
				return;
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}

		/** A query or form parameter, null when absent. */
		public String param(String name) {
			return params.get(name);
		}

		public Map<String, String> params() {
			return Collections.unmodifiableMap(params);
		}

		public String header(String name) {
			for (Map.Entry<String, String> e : headers.entrySet())
				if (e.getKey().equalsIgnoreCase(name))
					return e.getValue();
			return null;
		}

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	public static final class Response {
		public final int status;
		public final String contentType;
		public final byte[] body;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		/** Sent in chunks, without a Content-Length. */
		public boolean chunked;

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Response text(int status, String contentType, String text) {
			return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
		}

		public static Response json(Object json) {
			return text(200, "application/json; charset=utf-8", String.valueOf(json));
		}

		public static Response status(int status) {
			return new Response(status, "text/plain", new byte[0]);
		}
	}

	private static LocalServer instance;

	/** Files served as they are, keyed by host and path ("some-host/some-path/file"). */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** Every request received, in order. */
	public final List<Request> received = new CopyOnWriteArrayList<Request>();
	private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

	private LocalServer() {
	}

	/** Starts the server once (later calls hand back the running one) with every service's handlers. */
	public static synchronized LocalServer start() throws Exception {
		if (instance == null) {
			LocalServer server = new LocalServer();
			server.listen();
			instance = server;
		}
		return instance;
	}

	/** Handles the requests to host whose path starts with pathPrefix; the longest prefix wins. */
	public void handle(String host, String pathPrefix, Handler handler) {
		handlers.put(host + pathPrefix, handler);
	}

	/** The requests received by host whose path starts with pathPrefix. */
	public List<Request> received(String host, String pathPrefix) {
		List<Request> result = new ArrayList<Request>();
		for (Request r : received)
			if (r.host.equals(host) && r.path.startsWith(pathPrefix))
				result.add(r);
		return result;
	}

	private void listen() throws Exception {
		// The hosts file (jdk.net.hosts.file) maps localhost and every served name to this machine.
		InetAddress loopback = InetAddress.getByName("localhost");
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		KeyStore keys = KeyStore.getInstance("JKS");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::exchange);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "LocalServer");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
		AdServer.install(this);
		MrgsServer.install(this);
		SocialServer.install(this);
		OkServer.install(this);
		TwitterServer.install(this);
		MailRuServer.install(this);
		GoogleServer.install(this);
	}

	private void exchange(HttpExchange exchange) {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			Request request = new Request(exchange.getRequestMethod(), host, exchange.getRequestURI().getPath(),
					exchange.getRequestURI().getRawQuery(), body.toByteArray(),
					exchange.getRequestHeaders().getFirst("Content-Type"));
			for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet())
				request.headers.put(h.getKey(), h.getValue().get(0));
			received.add(request);
			Response response = dispatch(request);
			exchange.getResponseHeaders().set("Content-Type", response.contentType);
			for (Map.Entry<String, String> h : response.headers.entrySet())
				exchange.getResponseHeaders().set(h.getKey(), h.getValue());
			boolean empty = response.body.length == 0 || request.method.equals("HEAD");
			exchange.sendResponseHeaders(response.status, empty ? -1 : response.chunked ? 0 : response.body.length);
			if (!empty)
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(response.body);
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private Response dispatch(Request request) throws Exception {
		String key = request.host + request.path;
		byte[] file = files.get(key);
		if (file != null)
			return new Response(200, "application/octet-stream", file);
		Handler best = null;
		int bestLength = -1;
		for (Map.Entry<String, Handler> h : handlers.entrySet())
			if (key.startsWith(h.getKey()) && h.getKey().length() > bestLength) {
				best = h.getValue();
				bestLength = h.getKey().length();
			}
		return best == null ? Response.status(404) : best.serve(request);
	}
}
