/*
 * Navigator element for a workspace project. Its children are the project's members and its image
 * is the open or closed project icon. Its overlay is the image TopLevelFolder.DESCRIPTORS maps to
 * the highest problem severity found anywhere inside the project.
 */
package gama.ui.navigator.view.contents;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/** A project in the navigator tree: its children are the project's members. */
public class WrappedProject extends WrappedResource<VirtualContent<?>, IProject> {

	public WrappedProject(final VirtualContent<?> parent, final IProject project) {
		super(parent, project);
	}

	@Override
	public boolean hasChildren() {
		return getNavigatorChildren().length > 0;
	}

	@Override
	public Object[] getNavigatorChildren() {
		try {
			// A closed project is not accessible, so it shows no children; a failing members()
			// call also gives none.
			return getResource().isAccessible() ? getResource().members() : new Object[0];
		} catch (final CoreException e) {
			return new Object[0];
		}
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(
				getResource().isOpen() ? IDE.SharedImages.IMG_OBJ_PROJECT : IDE.SharedImages.IMG_OBJ_PROJECT_CLOSED);
	}

	@Override
	public VirtualContentType getType() {
		return VirtualContentType.PROJECT;
	}

	@Override
	public int findMaxProblemSeverity() {
		try {
			return getResource().isAccessible()
					? getResource().findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) : -1;
		} catch (final CoreException e) {
			return -1;
		}
	}

	@Override
	public String getExplanation() {
		return "project";
	}

	@Override
	public ImageDescriptor getOverlay() {
		// For example, a project with a warning and no error gets the warning overlay.
		return TopLevelFolder.DESCRIPTORS.get(findMaxProblemSeverity());
	}
}
