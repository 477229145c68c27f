/*
 * Holds the system-property keys from which the OAuth2 client reads its authorization and token
 * URLs, redirect URI, client id and secret.
 */
package com.evvino.auth2.client;

public interface OAuth2ClientConstant {
	public interface SysParamKey{
		String AS_AUTH_URL_KEY = "aeolus.oauth2.as.auth.url";
		String AS_TOKEN_URL_KEY = "aeolus.oauth2.as.token.url";
		String REDIRECT_URI_KEY = "aeolus.oauth2.client.redirect.uri";
		String CLIENT_ID_KEY = "aeolus.oauth2.client.id";
		String CLIENT_SECRET_KEY = "aeolus.oauth2.client.secret";
	}
}
