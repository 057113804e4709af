// Stand-in for the maker's Eclipse core library (com.gs.vd.eclipse.core), which can't be had:
// only the saving and loading of a dialog's bounds in its dialog settings.
package com.gs.vd.eclipse.core.dialog;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.graphics.Rectangle;

public class ResizableDialog {

	/**
	 * @return the bounds saved in the settings, or null when none are
	 */
	public static Rectangle loadBounds(IDialogSettings settings) {
		if (settings.get("width") == null) return null;
		return new Rectangle(settings.getInt("x"), settings.getInt("y"), settings.getInt("width"), settings.getInt("height"));
	}

	public static void saveBounds(IDialogSettings settings, Rectangle bounds) {
		settings.put("x", bounds.x);
		settings.put("y", bounds.y);
		settings.put("width", bounds.width);
		settings.put("height", bounds.height);
	}
}
