/*
 * Working replacement for xUtils 2 (com.lidroid.xutils), written from the app's calls:
 * the headers and body of one request. Body parameters go out as form fields (as a multipart
 * form when a file is added); on a GET they go in the query string.
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	final List<String[]> headers = new ArrayList<String[]>();
	final List<String[]> bodyParams = new ArrayList<String[]>();
	final List<Object[]> fileParams = new ArrayList<Object[]>();

	public RequestParams() {
	}

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	/** Sends the file as a part of a multipart form. */
	public void addBodyParameter(String name, File file) {
		fileParams.add(new Object[] { name, file });
	}
}
