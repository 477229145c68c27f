package com.evvino.aeolus.exception;

/** Stand-in for the aeolus framework (the maker's own, served by no registry): only what this library calls. */
public class FacadeException extends Exception {
	private final String code;

	public FacadeException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
