/*
 * Replaces the JVM-wide default hostname check for HttpsURLConnection. When trusted certificate
 * files are configured, it accepts any hostname because X509CertificateTrustManager then matches
 * every server certificate against those files; otherwise it defers to the verifier that was the
 * default before.
 */
package com.evvino.auth2.ssl;

import com.evvino.aeolus.authorize.utlis.SystemParamUtils;

import org.apache.commons.lang.StringUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class OAuth2HostnameVerifier implements HostnameVerifier {
	/**
	 * Captured when the class initializes, before setHostNameVerifyStrategy replaces the default,
	 * so verify delegates to the previous verifier and not to itself.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	public static void setHostNameVerifyStrategy(){
		HttpsURLConnection.setDefaultHostnameVerifier(new OAuth2HostnameVerifier());
	}
	@Override
	public boolean verify(String hostname, SSLSession session) {
		//已配置信任证书文件时，服务器证书已逐一比对，不再校验主机名；否则交由平台默认校验
		if(StringUtils.isNotEmpty(SystemParamUtils.getProperty(X509CertificateTrustManager.TRUST_CER_FILES))){
			return true;
		}
		return PLATFORM_VERIFIER != null && PLATFORM_VERIFIER.verify(hostname, session);
	}

}
