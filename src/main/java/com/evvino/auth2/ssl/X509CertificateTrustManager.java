/*
 * Checks server certificates process-wide. setDefaultTrustStrategy sets https.protocols, builds a
 * TLS context around one instance of this class and makes its socket factory the
 * HttpsURLConnection default. On each handshake, checkServerTrusted rereads the configuration.
 * With no certificate files, it uses the platform trust store if the flag is true (the default)
 * and rejects otherwise. With files, every certificate in the chain must match one file byte for
 * byte.
 */
package com.evvino.auth2.ssl;

import com.evvino.aeolus.authorize.utlis.SystemParamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 按配置的证书文件校验服务器端证书的信任管理器
 */
public class X509CertificateTrustManager implements X509TrustManager {
	/**
	 * Certificate file paths separated by "|".
	 */
	public static final String TRUST_CER_FILES = "aeolus.https.trust.cers";
	/**
	 * Boolean text; an absent value counts as "true".
	 */
	public static final String TRUST_ALL_CER = "aeolus.https.trust.all.cers";

	/**
	 * 设置默认信任策略<br>
	 * 动态加载证书，信任指定路径的证书
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public static void setDefaultTrustStrategy() throws NoSuchAlgorithmException, KeyManagementException{
		//jvm命令: -Dhttps.protocols=TLSv1.2,TLSv1.1,TLSv1
		System.setProperty("https.protocols", "TLSv1.2,TLSv1.1,TLSv1");		
		SSLContext sc = SSLContext.getInstance("TLS");  
		// With null key managers no client certificate is offered; only server checking is
		// customized.
		sc.init(null, new TrustManager[] { new X509CertificateTrustManager() },new java.security.SecureRandom());
		// Affects only HttpsURLConnection instances created after this call.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		String paths = SystemParamUtils.getProperty(TRUST_CER_FILES);
		// Boolean.valueOf ignores case, so "TRUE" is true while any other text, such as "yes", is
		// false.
		String trustFlag = SystemParamUtils.getString(TRUST_ALL_CER, "true");
		boolean trustAll = Boolean.valueOf(trustFlag);
		if(StringUtils.isEmpty(paths)){
			if(trustAll){
				//未配置证书文件时，按平台默认信任库校验服务器端证书
				getDefaultTrustManager().checkServerTrusted(chain, authType);
				return;
			}else{
				throw new CertificateException("服务器端HTTPS协议中使用的证书不被信任!");
			}
		}
		// split drops empty tokens, so "a.cer||b.cer" yields two paths.
		String[] files = StringUtils.split(paths, '|');
		// Every certificate in the chain must be listed, not only the leaf; a
		// leaf-plus-intermediate chain needs both files configured.
		for(X509Certificate cer : chain){
			if(!this.equalsAny(cer, files)){
				throw new CertificateException("服务器端HTTPS协议中使用的证书不被信任!");
			}
		}
	}
	
	/**
	 * Builds a fresh factory on each call; init with a null KeyStore makes it use the JVM's
	 * default trust store.
	 */
	private static X509TrustManager getDefaultTrustManager() throws CertificateException{
		try{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for(TrustManager tm : tmf.getTrustManagers()){
				if(tm instanceof X509TrustManager){
					return (X509TrustManager) tm;
				}
			}
		} catch(GeneralSecurityException e){
			throw new CertificateException(e);
		}
		// Reached only if the factory offers no X509TrustManager.
		throw new CertificateException("服务器端HTTPS协议中使用的证书不被信任!");
	}

	/**
	 * Compares the Base64 of each DER encoding. Missing paths and directories are skipped
	 * silently, but a file that fails to parse throws and ends the whole check.
	 */
	private boolean equalsAny(X509Certificate cer, String[] files) throws CertificateException{
		String b64 = Base64.encodeBase64String(cer.getEncoded());
		File cerFile = null;
		X509Certificate trustCer = null;
		String trustB64 = null;
		for(String file : files){
			cerFile = new File(file);
			if(!cerFile.exists() || !cerFile.isFile()){
				continue;
			}
			// Each file is reloaded on every handshake, so replacing a file changes trust without
			// a restart.
			trustCer = getX509Certificate(cerFile);
			trustB64 = Base64.encodeBase64String(trustCer.getEncoded());
			if(StringUtils.equals(b64, trustB64)){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 加载证书文件
	 * @param path 证书文件
	 * @return X509Certificate
	 * @throws CertificateException 
	 */
	private static X509Certificate getX509Certificate(File path) throws CertificateException{
		// CertificateException from parsing propagates unchanged; only I/O errors are wrapped.
		// closeQuietly in finally also closes the stream when parsing fails.
		X509Certificate cer = null;
		FileInputStream input = null;
		try{
			input = new FileInputStream(path); 
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			cer = (X509Certificate)factory.generateCertificate(input);
			input.close();
		} catch(IOException e){
			throw new CertificateException(e);
		}finally{
			IOUtils.closeQuietly(input);
		}
		return cer;
	}

	public X509Certificate[] getAcceptedIssuers() {return null;} 

}
