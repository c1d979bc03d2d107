/*
 * Lets a view fill the GamaToolbar2 it is given with its own items.
 */
package gama.ui.shared.views.toolbar;

/** A view that shows a tool bar above its content. */
public interface IToolbarDecoratedView {

	void createToolItems(GamaToolbar2 toolbar);
}
