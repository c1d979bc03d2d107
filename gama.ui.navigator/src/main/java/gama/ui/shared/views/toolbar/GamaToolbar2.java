/*
 * Composite with two flat tool bars side by side in a two-column grid: the left one takes the
 * spare width and the right one sits against the right edge. Every factory method picks a bar from
 * its side argument, and only SWT.RIGHT selects the right bar.
 */
package gama.ui.shared.views.toolbar;

import gama.ui.shared.resources.GamaIcon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/** A tool bar in two parts: items given {@link SWT#RIGHT} stand at the right, the others at the left. */
public class GamaToolbar2 extends Composite {

	private final ToolBar left;
	private final ToolBar right;

	public GamaToolbar2(final Composite parent) {
		super(parent, SWT.NONE);
		final GridLayout layout = new GridLayout(2, false);
		// Zero margins, so the bar sits flush with the view.
		layout.marginWidth = layout.marginHeight = 0;
		setLayout(layout);
		left = new ToolBar(this, SWT.FLAT | SWT.HORIZONTAL);
		left.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		right = new ToolBar(this, SWT.FLAT | SWT.HORIZONTAL | SWT.RIGHT);
		right.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
	}

	public ToolItem check(final String icon, final String text, final String tooltip, final Listener listener,
			final int side) {
		return item(SWT.CHECK, icon, text, tooltip, listener, side);
	}

	public ToolItem button(final String icon, final String text, final String tooltip, final Listener listener,
			final int side) {
		return item(SWT.PUSH, icon, text, tooltip, listener, side);
	}

	public ToolItem sep(final int side) {
		// Any side other than SWT.RIGHT, for example SWT.LEFT or 0, goes to the left bar.
		return new ToolItem(side == SWT.RIGHT ? right : left, SWT.SEPARATOR);
	}

	public void setSelection(final ToolItem item, final boolean selected) {
		item.setSelection(selected);
	}

	private ToolItem item(final int style, final String icon, final String text, final String tooltip,
			final Listener listener, final int side) {
		final ToolItem item = new ToolItem(side == SWT.RIGHT ? right : left, style);
		// Images come from the shared registry through GamaIcon, so they are not disposed here.
		if (icon != null) { item.setImage(GamaIcon.named(icon).image()); }
		// Null or empty text leaves an icon-only item. The tooltip is set even when it is null.
		if (text != null && !text.isEmpty()) { item.setText(text); }
		item.setToolTipText(tooltip);
		if (listener != null) { item.addListener(SWT.Selection, listener); }
		return item;
	}
}
