/*
 * Acts as the client end of the OAuth2 authorization-code flow. A static block installs
 * process-wide hostname and certificate strategies once, when the class loads, so every later
 * HttpsURLConnection uses them. The "auth" path redirects the browser to the URL a subclass builds
 * in getLoginUrl. The authorization server then calls back to "gtk", which reads the code, posts a
 * token request built from system properties, and passes the response to the subclass's
 * handleAccessTokenResponse. Subclasses decide the login URL and what happens with the token.
 */
package com.evvino.auth2.client.facade;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ServiceException;
import com.evvino.auth2.client.OAuth2ClientConstant.SysParamKey;
import com.evvino.auth2.ssl.OAuth2HostnameVerifier;
import com.evvino.auth2.ssl.X509CertificateTrustManager;

import java.io.IOException;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.client.response.OAuthAuthzResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Permission(Level.Guest)
public abstract class ClientEntry {
	private static Logger logger = LoggerFactory.getLogger(ClientEntry.class);
	static{
		//设置Hostname校验策略
		OAuth2HostnameVerifier.setHostNameVerifyStrategy();
		//设置X509证书信任策略
		try {
			// A failure here is only logged, so the class still loads. The hostname verifier set
			// above stays in place, and HTTPS calls keep whatever socket factory was already the
			// default.
			X509CertificateTrustManager.setDefaultTrustStrategy();
		} catch (Exception e) {
			logger.error(LogUtils.format("设置证书信任策略发生异常"), e);			
		}
	}
	/**
	 * Called once per "auth" request; the result goes straight to sendRedirect, so it must be a
	 * URL the container accepts there.
	 */
	protected abstract String getLoginUrl(AeolusData aeolusData);
	
	/**
	 * 跳转到开放式授权服务器端认证授权页面；<br>
	 * 本访问方式使用Web重定向技术，用户可以直接在页面上输入服务器端帐号信息进行登录授权；
	 * @param aeolusData
	 * @throws IOException
	 */
	@Path(value="auth",desc="跳转到开放式授权服务器端认证授权页面")
	@HttpMethod("GET")
	public void redirectToASAuth(AeolusData aeolusData) throws IOException{
		logger.debug(LogUtils.format("跳转到开放式授权服务器端认证授权页面", aeolusData));
		String authUrl = getLoginUrl(aeolusData);
		// sendRedirect commits the response, so nothing may be written to it afterwards.
		aeolusData.getHttpServletResponse().sendRedirect(authUrl);
	}
	
	/**
	 * 构建ClientRequest
	 * @param authCode 授权码
	 * @return ClientRequest
	 * @throws OAuthSystemException
	 */
	protected OAuthClientRequest buildOAuthClientRequest(String authCode) throws OAuthSystemException{
		// The four values are read from system properties on every call, so a changed property
		// takes effect on the next exchange. buildQueryMessage puts grant type, client id, secret,
		// code and redirect URI in the token URL's query string, not in a body.
		return OAuthClientRequest
				.tokenLocation(SystemParamUtils.getProperty(SysParamKey.AS_TOKEN_URL_KEY))
				.setGrantType(GrantType.AUTHORIZATION_CODE)
				.setClientId(SystemParamUtils.getProperty(SysParamKey.CLIENT_ID_KEY))
				.setClientSecret(SystemParamUtils.getProperty(SysParamKey.CLIENT_SECRET_KEY))
				.setCode(authCode)
				.setRedirectURI(SystemParamUtils.getProperty(SysParamKey.REDIRECT_URI_KEY))
				.buildQueryMessage();
	}

	@Path(value="gtk",desc="使用Auth Code交换Access Token")
	@Service
	public void getAccessTokenByAuthCode(AeolusData aeolusData) throws FacadeException{
		logger.debug(LogUtils.format("使用Auth Code交换Access Token", aeolusData));
		//获取请求一个参数值
		OAuthAuthzResponse authzResponse = null;
		OAuthClientRequest accessTokenRequest = null;
		try {
			// If the callback carries an error parameter instead of a code, the library throws
			// OAuthProblemException, which becomes a FacadeException carrying the server's error
			// and description.
			authzResponse = OAuthAuthzResponse.oauthCodeAuthzResponse(aeolusData.getHttpServletRequest());
			String authCode = authzResponse.getCode();
			
			//构建OAuth 请求
			OAuthClient client = new OAuthClient(new URLConnectionClient());
			// The token request must match the redirect URI and client used to obtain the code,
			// which is why both come from the same properties as the login step.
			accessTokenRequest = buildOAuthClientRequest(authCode);
			//获得OAuth Token
			OAuthAccessTokenResponse oAuthAccessTokenResponse = client
					.accessToken(accessTokenRequest, "POST");
			// The subclass receives the parsed response only after a successful exchange; problem
			// and system failures never reach it.
			handleAccessTokenResponse(aeolusData, oAuthAccessTokenResponse);
		} catch (OAuthProblemException e) {
			throw new FacadeException(e.getError(), e.getDescription(), e);
		} catch (OAuthSystemException e) {
			// System failures, such as network errors or a bad token URL, get a fixed code instead
			// of the server's error.
			throw new FacadeException("AC-2-AT","使用Auth Code交换Access Token过程中发生异常!", e);
		}
	}

	protected abstract void handleAccessTokenResponse(AeolusData aeolusData
			, OAuthAccessTokenResponse oAuthAccessTokenResponse) throws ServiceException;

}
