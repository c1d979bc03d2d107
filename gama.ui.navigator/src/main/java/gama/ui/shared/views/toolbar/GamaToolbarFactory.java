/*
 * Lays out a view as a tool bar above a content area, asks the view to fill the tool bar, and
 * hands back the content area for the view's own widgets.
 */
package gama.ui.shared.views.toolbar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/** Builds the tool bar of a view. */
public final class GamaToolbarFactory {

	private GamaToolbarFactory() {}

	/** Builds a tool bar above a content composite, lets the view fill it, and returns the content composite. */
	public static Composite createToolbars(final IToolbarDecoratedView view, final Composite parent) {
		final GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = layout.marginHeight = layout.verticalSpacing = 0;
		// Replaces the parent's layout with one column and no margins or spacing.
		parent.setLayout(layout);
		final GamaToolbar2 toolbar = new GamaToolbar2(parent);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		final Composite content = new Composite(parent, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Called after the content composite exists. The whole tree is then laid out again so the
		// new items get their sizes.
		view.createToolItems(toolbar);
		parent.layout(true, true);
		return content;
	}
}
