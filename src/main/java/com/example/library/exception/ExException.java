/*
 * Library exception extending Throwable directly, so it is checked, with the usual message and
 * cause constructors.
 */
package com.example.library.exception;

public class ExException extends Throwable {

	private static final long serialVersionUID = 1L;

	public ExException() {
	}

	public ExException(String detailMessage) {
		super(detailMessage);
	}

	public ExException(Throwable throwable) {
		super(throwable);
	}

	public ExException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
