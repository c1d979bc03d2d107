/*
 * Sets one background colour on several controls at once.
 */
package gama.ui.shared.resources;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

/** Colour helpers. */
public final class GamaColors {

	private GamaColors() {}

	public static void setBackground(final Color color, final Control... controls) {
		for (final Control control : controls) {
			// Null and disposed controls are skipped, so callers can pass controls that may
			// already be gone.
			if (control != null && !control.isDisposed()) { control.setBackground(color); }
		}
	}
}
