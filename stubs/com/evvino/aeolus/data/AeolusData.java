package com.evvino.aeolus.data;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Stand-in for the aeolus framework (the maker's own, served by no registry): only what this library calls. */
public class AeolusData {
	private final HttpServletRequest request;
	private final HttpServletResponse response;

	public AeolusData(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	public HttpServletResponse getHttpServletResponse() {
		return response;
	}
}
