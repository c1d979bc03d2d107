/*
 * Bridges project directories on disk and workspace projects through one shared instance.
 * isGamaProject recognises a project directory by its .project file. createOrUpdateProject
 * registers a directory under a name, pointing the project at it unless it is the default
 * location, then opens and refreshes the project so the workspace sees files already on disk.
 */
package gama.workspace.manager;

import gama.dev.DEBUG;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;

/** The projects of the workspace, as directories on disk and as workspace projects. */
public final class WorkspaceModelsManager {

	public static final WorkspaceModelsManager instance = new WorkspaceModelsManager();

	private WorkspaceModelsManager() {}

	public IWorkspace getWorkspace() { return ResourcesPlugin.getWorkspace(); }

	public IWorkspaceRoot getRoot() { return getWorkspace().getRoot(); }

	/** Whether the directory holds a <code>.project</code>. */
	public boolean isGamaProject(final File directory) {
		return directory.isDirectory() && new File(directory, ".project").isFile();
	}

	/** Creates the workspace project of that name at that location when absent, then opens and refreshes it. */
	public IProject createOrUpdateProject(final String name, final File location) {
		final IProject project = getRoot().getProject(name);
		final NullProgressMonitor monitor = new NullProgressMonitor();
		try {
			// An existing project keeps its description and location, so a second call with the
			// same name only reopens and refreshes it, whatever location is passed.
			if (!project.exists()) {
				final IProjectDescription description = getWorkspace().newProjectDescription(name);
				final IPath path = IPath.fromOSString(location.getAbsolutePath());
				// The default location (directly in the workspace) must be left unset.
				if (!getRoot().getLocation().append(name).equals(path)) { description.setLocation(path); }
				project.create(description, monitor);
			}
			if (!project.isOpen()) { project.open(monitor); }
			// DEPTH_INFINITE makes the workspace pick up every file and folder already on disk
			// below the project.
			project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (final CoreException e) {
			// A failure is only logged and the handle is still returned, so it may not exist or
			// may not be open.
			DEBUG.ERR("Cannot create or update project " + name + ": " + e.getMessage());
		}
		return project;
	}
}
