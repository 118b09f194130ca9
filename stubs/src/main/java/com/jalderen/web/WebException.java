// Stand-in for the maker's framework (com.jalderen): an action's error, answered with its code.
package com.jalderen.web;

public class WebException extends Exception {
	private final int code;

	public WebException(int code) {
		super("code " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
