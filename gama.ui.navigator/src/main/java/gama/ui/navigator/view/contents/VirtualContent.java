/*
 * Base of every navigator tree element. It holds a parent and a name, and answers the tree's
 * questions about children, image, type, suffix and overlay. Lookups such as the top-level folder
 * and the resource manager climb the parent chain until some element answers.
 */
package gama.ui.navigator.view.contents;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/** An element of the navigator tree, below its parent. */
public abstract class VirtualContent<P> {

	/** The workbench label provider, which gives the images of workspace resources. */
	public static final ILabelProvider DEFAULT_LABEL_PROVIDER = new WorkbenchLabelProvider();

	/**
	 * Not final, because wrapped resources can be moved under another parent.
	 */
	private P parent;
	private final String name;

	public VirtualContent(final P parent, final String name) {
		this.parent = parent;
		this.name = name;
	}

	public P getParent() { return parent; }

	void setParentContent(final P parent) { this.parent = parent; }

	public String getName() { return name; }

	/** The nearest top-level folder up the chain (this one for a top-level folder), or null at the root. */
	public TopLevelFolder getTopLevelFolder() {
		if (this instanceof final TopLevelFolder folder) return folder;
		// Climbs while the parent is a VirtualContent. A chain that ends in null or in a parent of
		// another type gives null.
		return parent instanceof final VirtualContent<?> content ? content.getTopLevelFolder() : null;
	}

	/** The resource manager of the root. */
	public ResourceManager getManager() {
		// Returns null when the chain ends before reaching an element that overrides this method,
		// as the root does.
		return parent instanceof final VirtualContent<?> content ? content.getManager() : null;
	}

	public abstract boolean hasChildren();

	public abstract Object[] getNavigatorChildren();

	public abstract ImageDescriptor getImageDescriptor();

	public abstract VirtualContentType getType();

	/** The highest problem marker severity below this element, -1 when none. */
	public int findMaxProblemSeverity() {
		return -1;
	}

	public String getExplanation() {
		return "";
	}

	/** Appends the text shown after the name. */
	public void getSuffix(final StringBuilder sb) {}

	public ImageDescriptor getOverlay() {
		return null;
	}
}
