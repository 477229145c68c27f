package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the outside authorization and resource server (a sign-in service, not rebuilt here).
 * It knows one client: GET /authorize answers 302 to redirect_uri with a fresh code, no login page;
 * POST /token trades a code it issued, once, for a fresh bearer token; every other path is a resource
 * that shows a holder of an issued token what it received.
 */
public class OAuth2Server {
	private final Set<String> codes = ConcurrentHashMap.newKeySet();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final String clientId;
	private final String clientSecret;
	private final HttpServer server;

	/** Starts on 127.0.0.1 at that port (0 for a free one): HTTPS with that PKCS12 key store, plain HTTP when it is null. */
	public OAuth2Server(int port, String clientId, String clientSecret, File keyStore, String password) throws Exception {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (keyStore == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStore)) {
				store.load(in, password.toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		JSONObject reply = new JSONObject(true);
		// Unlike an OAuth 2.0 authorization server, which authenticates the user first, this stub
		// redirects at once with a new code and checks neither client_id nor redirect_uri.
		if ("/authorize".equals(path)) {
			String redirect = query.get("redirect_uri");
			String state = query.get("state");
			exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + issue(codes)
					+ (state == null ? "" : "&state=" + URLEncoder.encode(state, "UTF-8")));
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
			return;
		}
		int status = 200;
		if ("/token".equals(path)) {
			query.putAll(parse(body));
			if (!clientId.equals(query.get("client_id")) || !clientSecret.equals(query.get("client_secret"))) {
				status = 400;
				reply.put("error", "invalid_client");
				reply.put("error_description", "unknown client or wrong secret");
			} else if (!"authorization_code".equals(query.get("grant_type")) || !codes.remove(String.valueOf(query.get("code")))) {
				status = 400;
				reply.put("error", "invalid_grant");
				reply.put("error_description", "the code was not issued here or was used already");
			} else {
				reply.put("access_token", issue(tokens));
				reply.put("token_type", "Bearer");
				reply.put("expires_in", 3600);
			}
		} else {
			String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7))) {
				status = 401;
				reply.put("error", "invalid_token");
			} else {
				reply.put("method", exchange.getRequestMethod());
				reply.put("path", path);
				reply.put("query", query);
				reply.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
				reply.put("body", body);
			}
		}
		byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String issue(Set<String> issued) {
		String value = UUID.randomUUID().toString();
		issued.add(value);
		return value;
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
		}
		return params;
	}
}
