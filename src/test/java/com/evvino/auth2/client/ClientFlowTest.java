package com.evvino.auth2.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.ServiceException;
import com.evvino.auth2.client.OAuth2ClientConstant.SysParamKey;
import com.evvino.auth2.client.utils.RSCallUtils;
import com.evvino.auth2.client.utils.RSCallUtils.ContentType;
import com.evvino.auth2.example.ExampleHost;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 3 through the example host and the stand-in server, over HTTP. */
class ClientFlowTest {
	/**
	 * Ends in "/oauth2/", so tests append just the path segment.
	 */
	static String entry;
	static String resource;
	static String token;

	@BeforeAll
	static void start() throws Exception {
		entry = "http://127.0.0.1:" + ((ServerConnector) ExampleHost.start(0).getConnectors()[0]).getLocalPort() + "/oauth2/";
		resource = System.getProperty(SysParamKey.AS_TOKEN_URL_KEY).replace("/token", "/things");
		// Following redirects runs the whole flow: auth, 302 to /authorize, 302 back to gtk with a
		// code, then the Entry's JSON reply.
		token = JSON.parseObject(body(get(entry + "auth", true))).getString("access_token");
	}

	static HttpURLConnection get(String url, boolean follow) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(follow);
		// Sends the request now; with follow false the 302 itself is kept, so its Location can be
		// read.
		connection.getResponseCode();
		return connection;
	}

	static String body(HttpURLConnection connection) throws Exception {
		// For 400 and above getInputStream throws, so the reply body is read from the error
		// stream.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return IOUtils.toString(in, "UTF-8");
	}

	@Test
	void authRedirectsToTheAuthorizationServer() throws Exception {
		HttpURLConnection auth = get(entry + "auth", false);
		assertEquals(302, auth.getResponseCode());
		String location = auth.getHeaderField("Location");
		assertTrue(location.startsWith(System.getProperty(SysParamKey.AS_AUTH_URL_KEY) + "?"), location);
		assertTrue(location.contains("client_id=example-client"), location);
		// entry + "gtk" equals the default redirect URI, as both are built from the host's real
		// port.
		assertTrue(location.contains("redirect_uri=" + URLEncoder.encode(entry + "gtk", "UTF-8")), location);
		assertTrue(location.contains("response_type=code"), location);
	}

	@Test
	void codeIsTradedForATokenThatTheResourceServerTakes() throws Exception {
		HttpURLConnection flow = get(entry + "auth", true);
		assertEquals(200, flow.getResponseCode());
		JSONObject reply = JSON.parseObject(body(flow));
		assertTrue(reply.getString("access_token").length() > 0);
		assertEquals("/userinfo", reply.getJSONObject("resource").getString("path"));
	}

	@Test
	void tokenErrorsAreAnsweredAsFacadeExceptions() throws Exception {
		String[][] cases = {{"gtk?error=access_denied", "access_denied"}, {"gtk", "invalid_request"}, {"gtk?code=never-issued", "invalid_grant"}};
		for (String[] gtkCase : cases) {
			HttpURLConnection gtk = get(entry + gtkCase[0], false);
			assertEquals(400, gtk.getResponseCode());
			assertTrue(body(gtk).startsWith(gtkCase[1] + ":"), gtkCase[0]);
		}
		String gtkWithCode = get(get(entry + "auth", false).getHeaderField("Location"), false).getHeaderField("Location");
		System.setProperty(SysParamKey.CLIENT_SECRET_KEY, "wrong-secret");
		try {
			HttpURLConnection gtk = get(gtkWithCode, false);
			assertEquals(400, gtk.getResponseCode());
			assertTrue(body(gtk).startsWith("invalid_client:"));
		} finally {
			// Restored even on failure, since later tests share the JVM's properties.
			System.setProperty(SysParamKey.CLIENT_SECRET_KEY, "example-secret");
		}
	}

	@Test
	void getAndDeleteSendQueryParametersAndTheToken() throws Exception {
		Record<String, Object> params = new Record<String, Object>();
		params.put("a", 1);
		params.put("b", "x y");
		OAuthResourceResponse get = RSCallUtils.doGet(resource, token, params);
		assertEquals(200, get.getResponseCode());
		JSONObject seen = JSON.parseObject(get.getBody());
		assertEquals("GET", seen.getString("method"));
		assertEquals("{\"a\":\"1\",\"b\":\"x y\"}", seen.getJSONObject("query").toJSONString());
		seen = JSON.parseObject(RSCallUtils.doDelete(resource, token, null).getBody());
		assertEquals("DELETE", seen.getString("method"));
		assertTrue(seen.getJSONObject("query").isEmpty());
	}

	@Test
	void postAndPutSendTheBodyInItsContentType() throws Exception {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("a", 1);
		map.put("b", "x y");
		JSONObject seen = JSON.parseObject(RSCallUtils.doPost(resource, token, ContentType.APPLICATION_JSON, map).getBody());
		assertEquals("POST", seen.getString("method"));
		assertEquals("application/json", seen.getString("contentType"));
		// The JSON body round-trips to an equal map: 1 parses back as the Integer 1.
		assertEquals(map, JSON.parseObject(seen.getString("body")));
		seen = JSON.parseObject(RSCallUtils.doPut(resource, token, ContentType.APPLICATION_FORM_URLENCODED, map).getBody());
		assertEquals("PUT", seen.getString("method"));
		assertEquals("a=1&b=x+y", seen.getString("body"));
		// A String body is sent as given, not encoded again.
		seen = JSON.parseObject(RSCallUtils.doPut(resource, token, ContentType.APPLICATION_FORM_URLENCODED, "raw=x+y").getBody());
		assertEquals("raw=x+y", seen.getString("body"));
	}

	@Test
	void resourceCallErrors() throws Exception {
		// A refused token comes back as a 401 response, not an exception.
		OAuthResourceResponse refused = RSCallUtils.doGet(resource, "never-issued", null);
		assertEquals(401, refused.getResponseCode());
		assertEquals("invalid_token", JSON.parseObject(refused.getBody()).getString("error"));
		int closedPort;
		// Binding port 0 then closing leaves a port that very likely refuses connections, so the
		// call fails with "RSCall-GET".
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		ServiceException e = assertThrows(ServiceException.class,
				() -> RSCallUtils.doGet("http://127.0.0.1:" + closedPort + "/things", "never-issued", null));
		assertEquals("RSCall-GET", e.getCode());
	}
}
