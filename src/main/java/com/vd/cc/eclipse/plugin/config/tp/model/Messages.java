/*
 * Localized texts of the model nodes; NLS fills each public static field from the bundle entry of
 * the same name when the class is loaded.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.vd.cc.eclipse.plugin.config.tp.model.messages"; //$NON-NLS-1$
	public static String GeneratorNode_0;
	public static String GeneratorNode_1;
	public static String JenerateITServerJob_0;
	public static String ProjectNode_0;
	public static String ProjectNode_1;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
