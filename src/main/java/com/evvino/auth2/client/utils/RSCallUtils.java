/*
 * Calls an OAuth2-protected resource server with an access token. Each of the four verbs builds a
 * new OAuthClient over URLConnectionClient and sets Content-Type and a bearer Authorization
 * header. GET and DELETE add query parameters; PUT and POST add a body through buildBodyMessage.
 * All four map the library's two exceptions to ServiceException. No state is kept between calls.
 * HTTPS calls go through HttpsURLConnection, so they use whatever default hostname verifier and
 * socket factory the ssl classes have installed.
 */
package com.evvino.auth2.client.utils;

import com.alibaba.fastjson.JSON;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.ServiceException;
import com.evvino.aeolus.util.CollectionUtils;

import java.util.Map;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.parameters.QueryParameterApplier;
import org.apache.oltu.oauth2.common.utils.OAuthUtils;

public class RSCallUtils {
	/**
	 * 内容类型
	 */
	public static enum ContentType{
		/**
		 * The text is the exact Content-Type header value sent.
		 */
		APPLICATION_JSON("application/json")
		, APPLICATION_FORM_URLENCODED("application/x-www-form-urlencoded");
		private String text;

		private ContentType(String text) {
			this.text = text;
		}

		/**
		 * 获取 text属性值
		 * @return text属性值
		 */
		public String getText() {
			return text;
		}		
	}
	/**
	 * 访问资源服务器的请求对象
	 */
	public static class ResourceServerCallRequest extends OAuthClientRequest{

		/**
		 * Lets a request be created from a bare URL with no OAuth parameters preset; the callers
		 * below add headers, query and body.
		 */
		public ResourceServerCallRequest(String url) {
			super(url);
		}
	}
	
	public static OAuthResourceResponse doGet(String restUrl
			, String accessToken 
			,Record<String, Object> parameters) throws ServiceException{
		OAuthClient client = new OAuthClient(new URLConnectionClient());
		OAuthClientRequest request = new ResourceServerCallRequest(restUrl);
		request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getText());
		// OAUTH_HEADER_NAME is the "Bearer" scheme, giving "Bearer abc123" for token abc123; a
		// null token yields the literal text "null".
		request.setHeader(OAuth.HeaderType.AUTHORIZATION, OAuth.OAUTH_HEADER_NAME + " " + accessToken );
		// Only a non-empty record changes the URL; the applier appends it as a query string, using
		// "&" when the URL already has "?".
		if(!CollectionUtils.isEmpty(parameters)){
			QueryParameterApplier queryParameterApplier = new QueryParameterApplier();
			// The cast is needed because the applier returns the general message type.
			request = (OAuthClientRequest) queryParameterApplier.applyOAuthParameters(request, parameters);
		}
		try {
			return client.resource(request
					, OAuth.HttpMethod.GET, OAuthResourceResponse.class);
		} catch (OAuthSystemException e) {
			// Transport or request-building failures get a fixed code; protocol errors below keep
			// the server's error and description.
			throw new ServiceException("RSCall-GET","发送GET请求调用RS资源发送异常!", e);
		} catch (OAuthProblemException e) {
			throw new ServiceException(e.getError(), e.getDescription(), e);
		}		
	}

	public static OAuthResourceResponse doDelete(String restUrl
			, String accessToken 
			,Record<String, Object> parameters) throws ServiceException{
		OAuthClient client = new OAuthClient(new URLConnectionClient());
		OAuthClientRequest request = new ResourceServerCallRequest(restUrl);
		request.setHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getText());
		request.setHeader(OAuth.HeaderType.AUTHORIZATION, OAuth.OAUTH_HEADER_NAME + " " + accessToken );
		// Same query handling as GET: the record travels in the URL, and no body is sent.
		if(!CollectionUtils.isEmpty(parameters)){
			QueryParameterApplier queryParameterApplier = new QueryParameterApplier();
			request = (OAuthClientRequest) queryParameterApplier.applyOAuthParameters(request, parameters);
		}
		try {
			return client.resource(request
					, OAuth.HttpMethod.DELETE, OAuthResourceResponse.class);
		} catch (OAuthSystemException e) {
			throw new ServiceException("RSCall-DELETE","发送DELETE请求调用RS资源发送异常!", e);
		} catch (OAuthProblemException e) {
			throw new ServiceException(e.getError(), e.getDescription(), e);
		}
	}

	public static OAuthResourceResponse doPut(String restUrl
			, String accessToken 
			,ContentType contentType
			, Object params) throws ServiceException{
		OAuthClient client = new OAuthClient(new URLConnectionClient());
		OAuthClientRequest request = new ResourceServerCallRequest(restUrl);
		request.setHeader("Content-Type", contentType.getText());
		request.setHeader(OAuth.HeaderType.AUTHORIZATION, OAuth.OAUTH_HEADER_NAME + " " + accessToken );
		// A null params sends no body; otherwise the body is serialized to match the declared
		// contentType.
		if(params != null){
			request.setBody(buildBodyMessage(contentType, params));
		}
		try {
			return client.resource(request
					, OAuth.HttpMethod.PUT, OAuthResourceResponse.class);
		} catch (OAuthSystemException e) {
			throw new ServiceException("RSCall-PUT","发送PUT请求调用RS资源发送异常!", e);
		} catch (OAuthProblemException e) {
			throw new ServiceException(e.getError(), e.getDescription(), e);
		}
	}

	public static OAuthResourceResponse doPost(String restUrl
			, String accessToken 
			, ContentType contentType
			, Object params) throws ServiceException{
		OAuthClient client = new OAuthClient(new URLConnectionClient());
		OAuthClientRequest request = new ResourceServerCallRequest(restUrl);
		request.setHeader("Content-Type", contentType.getText());
		request.setHeader(OAuth.HeaderType.AUTHORIZATION, OAuth.OAUTH_HEADER_NAME + " " + accessToken );
		if(params != null){
			// The body format follows contentType, so the header and body always agree.
			request.setBody(buildBodyMessage(contentType, params));
		}
		try {
			return client.resource(request
					, OAuth.HttpMethod.POST, OAuthResourceResponse.class);
		} catch (OAuthSystemException e) {
			throw new ServiceException("RSCall-POST","发送POST请求调用RS资源发送异常!", e);
		} catch (OAuthProblemException e) {
			throw new ServiceException(e.getError(), e.getDescription(), e);
		}
	}
	
	/**
	 * Chooses the serialization by content type. For form encoding, a String is sent unchanged and
	 * a Map is joined by OAuthUtils.format into UTF-8 URL-encoded pairs, so {a=1, b=2} becomes
	 * "a=1&b=2"; any other object uses toString. For JSON, a String is sent unchanged and any
	 * other object is serialized by fastjson, so a Map {a=1} becomes {"a":1}.
	 */
	private static String buildBodyMessage(ContentType contentType, Object params){
		if(ContentType.APPLICATION_FORM_URLENCODED == contentType){
			//转换map成&连接的字符串
			if(params instanceof String){
				return (String)params;
			}else if(params instanceof Map){
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) params;
				return OAuthUtils.format(map.entrySet(), "UTF-8");
			}else{
				return params.toString();
			}	
		}else if(ContentType.APPLICATION_JSON == contentType){
			//转换String 或 Json对象
			if(params instanceof String){
				return (String)params;
			}else{
				return JSON.toJSONString(params);
			}
		}
		return params.toString();
		
	}

}
