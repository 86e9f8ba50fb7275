/*
 * Working replacement for xUtils 2 (com.lidroid.xutils), written from the app's calls:
 * the error handed to RequestCallBack.onFailure, for a failed connection or a non-2xx answer.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	private int exceptionCode;

	/** A request that did not get an answer (connection refused, timeout, bad url...). */
	public HttpException(Throwable cause) {
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}

	/** An answer with a status outside 2xx. */
	public HttpException(int exceptionCode, String msg) {
		super(msg);
		this.exceptionCode = exceptionCode;
	}

	/** The HTTP status of a non-2xx answer, 0 when there was no answer. */
	public int getExceptionCode() {
		return exceptionCode;
	}
}
