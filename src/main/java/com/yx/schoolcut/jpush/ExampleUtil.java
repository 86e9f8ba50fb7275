/*
 * Blank-string test; trim() strips all chars up to U+0020, including tabs and newlines.
 */
package com.yx.schoolcut.jpush;

public class ExampleUtil {

	/**
	 * null, "" or only blanks count as empty.
	 */
	public static boolean isEmpty(String s) {
		if (s == null)
			return true;
		if (s.trim().length() == 0)
			return true;
		return false;
	}
}
