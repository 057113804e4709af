/*
 * Keeps the running plug-in instance in a static field for getDefault, from start until stop.
 */
package com.vd.cc.eclipse.plugin;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	private static Activator plugin = null;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		// the workbench saves dialog settings when it shuts down; without one they are saved here
		PlatformUI.getDialogSettingsProvider(getBundle()).saveDialogSettings();
		super.stop(context);
	}

	/**
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// Null before start and after stop; GeneratorNode's marker logging needs the plug-in
		// started.
		return plugin;
	}
}
