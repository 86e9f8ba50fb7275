/*
 * Stand-in for RongCloud's TextMessage ("RC:TxtMsg"): a text message whose encoded form is
 * {"content":"..."}.
 */
package io.rong.message;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

import io.rong.imlib.model.MessageContent;

public class TextMessage extends MessageContent {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private String content;

	private TextMessage(String content) {
		this.content = content;
	}

	/**
	 * Decodes a message body received from the server. A body that is not JSON is taken as the text
	 * itself.
	 */
	public TextMessage(byte[] data) {
		String text = new String(data, UTF8);
		try {
			content = new JSONObject(text).optString("content");
		} catch (JSONException e) {
			content = text;
		}
	}

	public static TextMessage obtain(String text) {
		return new TextMessage(text);
	}

	public String getContent() {
		return content;
	}

	@Override
	public byte[] encode() {
		JSONObject json = new JSONObject();
		try {
			json.put("content", content);
		} catch (JSONException e) {
			// a String value can always be put
		}
		return json.toString().getBytes(UTF8);
	}
}
