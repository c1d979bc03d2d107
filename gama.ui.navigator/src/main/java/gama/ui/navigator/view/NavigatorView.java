/*
 * Tree view of the navigator. The content provider walks the virtual contents (root, top-level
 * folders, groups, wrapped projects) through their own children methods, and plain workspace
 * containers below them through members(). The label provider turns each element into text, an
 * overlaid image and a folder colour. The input is the singleton NavigatorRoot, and a workspace
 * listener registered at creation and removed in dispose keeps the tree current.
 */
package gama.ui.navigator.view;

import gama.ui.navigator.view.contents.NavigatorRoot;
import gama.ui.navigator.view.contents.ResourceManager;
import gama.ui.navigator.view.contents.TopLevelFolder;
import gama.ui.navigator.view.contents.UserGroups;
import gama.ui.navigator.view.contents.VirtualContent;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/** The navigator: the top-level folders, their groups and projects, and the members of the projects. */
public class NavigatorView extends ViewPart {

	public static final String ID = "gama.ui.navigator.view.Navigator";

	private TreeViewer viewer;
	/** Projects and files added, moved or removed in the workspace are shown once the change is done. */
	private final IResourceChangeListener listener = event -> UserGroups.refreshNavigator();

	@Override
	public void createPartControl(final Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		// Images and colours created through this manager are freed with the tree, so the label
		// provider never disposes them itself.
		final LocalResourceManager resources = new LocalResourceManager(JFaceResources.getResources(), viewer.getTree());
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(final Object input) {
				// The input is the root, so the top-level elements are the root's children: the
				// top-level folders.
				return getChildren(input);
			}

			@Override
			public Object[] getChildren(final Object element) {
				if (element instanceof final VirtualContent<?> content) return content.getNavigatorChildren();
				try {
					// Closed or missing containers, and members() failures, give no children
					// instead of an error.
					return element instanceof final IContainer container && container.isAccessible()
							? container.members() : new Object[0];
				} catch (final CoreException e) {
					return new Object[0];
				}
			}

			@Override
			public Object getParent(final Object element) {
				if (element instanceof final VirtualContent<?> content) return content.getParent();
				if (element instanceof final IResource resource) {
					final IContainer container = resource.getParent();
					// A resource directly inside a project gets the project's cached wrapper as
					// its parent, not the bare project, so the tree can find its path. The result
					// is null when that project has not been wrapped yet.
					return container instanceof IProject ? ResourceManager.cache.getIfPresent(container) : container;
				}
				return null;
			}

			@Override
			public boolean hasChildren(final Object element) {
				if (element instanceof final VirtualContent<?> content) return content.hasChildren();
				return getChildren(element).length > 0;
			}
		});
		viewer.setLabelProvider(new NavigatorLabels(resources));
		viewer.setInput(NavigatorRoot.getInstance());
		getSite().setSelectionProvider(viewer);
		final MenuManager menu = new MenuManager();
		// The additions marker gives contributed menu items a place. Registering the menu with the
		// site lets extensions add items for the selected elements.
		menu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getTree().setMenu(menu.createContextMenu(viewer.getTree()));
		getSite().registerContextMenu(menu, viewer);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(listener, IResourceChangeEvent.POST_CHANGE);
	}

	@Override
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(listener);
		super.dispose();
	}

	public TreeViewer getViewer() { return viewer; }

	public void refresh() {
		// Guards against calls made before the control exists or after it is disposed.
		if (viewer != null && !viewer.getTree().isDisposed()) { viewer.refresh(); }
	}

	@Override
	public void setFocus() {
		// Assumes createPartControl has already run.
		viewer.getTree().setFocus();
	}

	/** Labels from the name and the suffix, images from the descriptor with the overlay, colours of the folders. */
	private static final class NavigatorLabels extends LabelProvider implements IColorProvider {

		private final LocalResourceManager resources;

		NavigatorLabels(final LocalResourceManager resources) {
			this.resources = resources;
		}

		@Override
		public String getText(final Object element) {
			if (!(element instanceof final VirtualContent<?> content))
				return VirtualContent.DEFAULT_LABEL_PROVIDER.getText(element);
			final StringBuilder suffix = new StringBuilder();
			content.getSuffix(suffix);
			// For example, a folder named Demos with the suffix "Demonstration models" reads
			// "Demos (Demonstration models)". An empty suffix leaves the bare name.
			return suffix.isEmpty() ? content.getName() : content.getName() + " (" + suffix + ")";
		}

		@Override
		public Image getImage(final Object element) {
			if (!(element instanceof final VirtualContent<?> content))
				return VirtualContent.DEFAULT_LABEL_PROVIDER.getImage(element);
			final ImageDescriptor base = content.getImageDescriptor();
			if (base == null) return null;
			final ImageDescriptor overlay = content.getOverlay();
			// Elements with no base descriptor get no image. When there is an overlay, the
			// decoration is drawn at the bottom left of the base.
			return resources.create(overlay == null ? base
					: new DecorationOverlayIcon(base, overlay, IDecoration.BOTTOM_LEFT));
		}

		@Override
		public Color getForeground(final Object element) {
			// Only top-level folders with a colour are tinted; every other element keeps the
			// default foreground.
			return element instanceof final TopLevelFolder folder && folder.getColor() != null
					? resources.create(ColorDescriptor.createFrom(folder.getColor())) : null;
		}

		@Override
		public Color getBackground(final Object element) {
			return null;
		}
	}
}
