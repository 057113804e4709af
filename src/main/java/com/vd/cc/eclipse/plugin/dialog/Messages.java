/*
 * Localized texts of the error dialog; NLS fills the public static fields by name when the class
 * is first used.
 */
package com.vd.cc.eclipse.plugin.dialog;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.vd.cc.eclipse.plugin.dialog.messages"; //$NON-NLS-1$
	/**
	 * The tests expect _0 when there is no error, _1 plus the message for an IOException, _7 only
	 * with an error id, and _9 to _11 as the error, warning and info section titles.
	 */
	public static String CloudConnectorErrorDialog_0;
	public static String CloudConnectorErrorDialog_1;
	public static String CloudConnectorErrorDialog_2;
	public static String CloudConnectorErrorDialog_3;
	public static String CloudConnectorErrorDialog_4;
	public static String CloudConnectorErrorDialog_5;
	public static String CloudConnectorErrorDialog_6;
	public static String CloudConnectorErrorDialog_7;
	public static String CloudConnectorErrorDialog_8;
	public static String CloudConnectorErrorDialog_9;
	public static String CloudConnectorErrorDialog_10;
	public static String CloudConnectorErrorDialog_11;
	public static String CloudConnectorErrorDialog_12;
	public static String CloudConnectorErrorDialog_13;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
