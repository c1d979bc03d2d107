/*
 * Lazily created singleton at the top of the navigator tree. It owns the resource manager that
 * every descendant reaches, and a folder registry built with this root that supplies the top-level
 * folders.
 */
package gama.ui.navigator.view.contents;

import org.eclipse.jface.resource.ImageDescriptor;

/** The root of the navigator tree: its children are the top-level folders. */
public final class NavigatorRoot extends VirtualContent<Object> {

	private static NavigatorRoot instance;

	private final ResourceManager manager = new ResourceManager();
	private final TopLevelFolderRegistry registry;

	private NavigatorRoot() {
		super(null, "Workspace");
		registry = new TopLevelFolderRegistry(this);
	}

	public static synchronized NavigatorRoot getInstance() {
		// Synchronized, so concurrent first calls share one root.
		if (instance == null) { instance = new NavigatorRoot(); }
		return instance;
	}

	@Override
	public ResourceManager getManager() { return manager; }

	public TopLevelFolder[] getWorkspaceFolders() { return registry.getWorkspaceFolders(); }

	@Override
	public boolean hasChildren() {
		// Always true, so the tree shows an expander without building the folders.
		return true;
	}

	@Override
	public Object[] getNavigatorChildren() {
		return registry.getFolders();
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public VirtualContentType getType() {
		return VirtualContentType.ROOT;
	}
}
