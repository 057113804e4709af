// Stand-in for the maker's utility library (org.jenerateit.util), which can't be had: the few
// text helpers the plug-in calls.
package org.jenerateit.util;

public class StringTools {

	public static final String NEWLINE = System.lineSeparator();

	/**
	 * @return true when the text has a character that is not blank
	 */
	public static boolean isText(String s) {
		return s != null && !s.isBlank();
	}

	/**
	 * @return the lines of the text, or null for null
	 */
	public static String[] getLines(String s) {
		return s == null ? null : s.split("\r\n|\r|\n");
	}
}
