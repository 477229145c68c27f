package com.evvino.auth2.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ServiceException;
import com.evvino.auth2.client.OAuth2ClientConstant.SysParamKey;
import com.evvino.auth2.client.facade.ClientEntry;
import com.evvino.auth2.client.utils.RSCallUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import standin.OAuth2Server;

/**
 * The example: an embedded Jetty plays the framework's host for a small ClientEntry, beside the stand-in
 * authorization and resource server of stubs/. Settings not given with -D point at the two of them.
 */
public class ExampleHost {
	static final String CLIENT_ID = "example-client";
	static final String CLIENT_SECRET = "example-secret";

	/** The library's caller's part: where the user logs in, and what is done with the token. */
	static class Entry extends ClientEntry {
		private final String resourceUrl;

		Entry(String resourceUrl) {
			this.resourceUrl = resourceUrl;
		}

		@Override
		protected String getLoginUrl(AeolusData aeolusData) {
			try {
				// Settings are read on every call, so a System.setProperty change applies without
				// a restart; the query carries client_id, redirect_uri and response_type=code, as
				// the test checks.
				return OAuthClientRequest.authorizationLocation(SystemParamUtils.getProperty(SysParamKey.AS_AUTH_URL_KEY))
						.setClientId(SystemParamUtils.getProperty(SysParamKey.CLIENT_ID_KEY))
						.setRedirectURI(SystemParamUtils.getProperty(SysParamKey.REDIRECT_URI_KEY))
						.setResponseType("code")
						.buildQueryMessage().getLocationUri();
			} catch (OAuthSystemException e) {
				// ServiceException is unchecked, so it passes the empty throws clause that Oltu's
				// checked exception cannot.
				throw new ServiceException("AUTH-URL", e.getMessage(), e);
			}
		}

		@Override
		protected void handleAccessTokenResponse(AeolusData aeolusData, OAuthAccessTokenResponse oAuthAccessTokenResponse)
				throws ServiceException {
			String accessToken = oAuthAccessTokenResponse.getAccessToken();
			// An ordered JSONObject keeps insertion order, so access_token is written before
			// resource.
			JSONObject reply = new JSONObject(true);
			reply.put("access_token", accessToken);
			// The body is parsed back to JSON so it nests as an object, not a quoted string. A
			// refused token is returned, not thrown, so resource would then read
			// {"error":"invalid_token"}; a failed connection throws ServiceException "RSCall-GET".
			reply.put("resource", JSON.parse(RSCallUtils.doGet(resourceUrl, accessToken, null).getBody()));
			HttpServletResponse response = aeolusData.getHttpServletResponse();
			// Must come before getWriter, or the writer does not take the UTF-8 charset.
			response.setContentType("application/json;charset=UTF-8");
			try {
				response.getWriter().write(reply.toJSONString());
			} catch (IOException e) {
				// Not a FacadeException, so FrameworkServlet turns this into a ServletException,
				// not a 400 reply.
				throw new ServiceException("AT-REPLY", e.getMessage(), e);
			}
		}
	}

	/** What the framework does: the entry's method whose @Path is the last path segment, called with the request. */
	static class FrameworkServlet extends HttpServlet {
		/**
		 * One instance serves every request, so it must hold no per-request state.
		 */
		private final ClientEntry entry;

		FrameworkServlet(ClientEntry entry) {
			this.entry = entry;
		}

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			// getPathInfo is null for a bare /oauth2; valueOf turns it into "null", which matches
			// no @Path here and ends in 404.
			String path = String.valueOf(request.getPathInfo());
			// "/gtk" gives "gtk"; with no slash lastIndexOf is -1, so the whole string is kept.
			path = path.substring(path.lastIndexOf('/') + 1);
			// getMethods includes inherited public methods, so @Path methods need not be declared
			// in Entry; its order is unspecified, so a duplicated @Path value has no fixed winner.
			for (Method method : entry.getClass().getMethods()) {
				Path annotation = method.getAnnotation(Path.class);
				if (annotation == null || !annotation.value().equals(path)) {
					continue;
				}
				try {
					// The called method writes the whole reply itself, redirect or body.
					method.invoke(entry, new AeolusData(request, response));
				} catch (InvocationTargetException e) {
					// Reflection wraps whatever the method throws. Any other cause leaves the
					// servlet as an error; a FacadeException gives "code: message", which the
					// tests match with startsWith.
					if (!(e.getCause() instanceof FacadeException)) {
						throw new ServletException(e.getCause());
					}
					FacadeException facadeException = (FacadeException) e.getCause();
					response.setStatus(400);
					response.setContentType("text/plain;charset=UTF-8");
					response.getWriter().write(facadeException.getCode() + ": " + facadeException.getMessage());
				} catch (IllegalAccessException e) {
					throw new ServletException(e);
				}
				// Only the first matching method runs.
				return;
			}
			response.sendError(404);
		}
	}

	/** Starts the stand-in server and the host on 127.0.0.1 at that port (0 for a free one). */
	public static Server start(int port) throws Exception {
		OAuth2Server standIn = new OAuth2Server(0, CLIENT_ID, CLIENT_SECRET, null, null);
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		// With this mapping, getPathInfo is whatever follows /oauth2.
		context.addServlet(new ServletHolder(new FrameworkServlet(new Entry(standIn.getUrl() + "/userinfo"))), "/oauth2/*");
		jetty.setHandler(context);
		jetty.start();
		// With port 0 the real port exists only after start; Server(InetSocketAddress) creates a
		// single connector, hence index 0.
		String host = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
		setDefault(SysParamKey.AS_AUTH_URL_KEY, standIn.getUrl() + "/authorize");
		setDefault(SysParamKey.AS_TOKEN_URL_KEY, standIn.getUrl() + "/token");
		setDefault(SysParamKey.REDIRECT_URI_KEY, host + "/oauth2/gtk");
		setDefault(SysParamKey.CLIENT_ID_KEY, CLIENT_ID);
		setDefault(SysParamKey.CLIENT_SECRET_KEY, CLIENT_SECRET);
		System.out.println("Listening: " + host + "/oauth2/auth");
		return jetty;
	}

	private static void setDefault(String key, String value) {
		// An existing value is written back unchanged, so a -D setting wins.
		System.setProperty(key, System.getProperty(key, value));
	}

	public static void main(String[] args) throws Exception {
		// join blocks until Jetty stops; the port comes from -Dexample.port, 8080 when unset.
		start(Integer.getInteger("example.port", 8080)).join();
	}
}
