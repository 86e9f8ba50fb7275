/*
 * Working replacement for xUtils 3 (org.xutils), written from the app's calls:
 * the url, headers, body fields and connect timeout of one x.http() request. Body fields go out
 * as a form on a POST and in the query string on a GET.
 */
package org.xutils.http;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	private final String uri;
	private final List<String[]> headers = new ArrayList<String[]>();
	private final List<String[]> bodyParams = new ArrayList<String[]>();
	private int connectTimeout = 15 * 1000;

	public RequestParams(String uri) {
		this.uri = uri;
	}

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	/** Connect timeout in ms. */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public String getUri() {
		return uri;
	}

	public List<String[]> getHeaders() {
		return headers;
	}

	public List<String[]> getBodyParams() {
		return bodyParams;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}
}
