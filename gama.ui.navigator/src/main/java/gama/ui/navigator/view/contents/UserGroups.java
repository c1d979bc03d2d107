package gama.ui.navigator.view.contents;

import gama.api.GAMA;
import gama.ui.shared.utils.WorkbenchHelper;
import gama.workspace.manager.ProjectCategory;
import gama.workspace.manager.WorkspaceModelsManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.regex.Matcher;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Operations on the nested directories ("user groups") that may organize the user-defined projects of the
 * workspace.
 *
 * <p>A group path is a {@link IPath relative path} under the workspace root, denoting a directory that holds no direct
 * ".project" but may hold subdirectories that do, as well as nested subgroups.
 */
public final class UserGroups {

	private UserGroups() {}

	/**
	 * The workspace root directory, where group paths are rooted.
	 *
	 * @return the absolute workspace location
	 */
	public static IPath workspaceLocation() { return GAMA.getWorkspaceManager().getRoot().getLocation(); }

	/**
	 * Checks a group path proposed for a new or existing group.
	 *
	 * @param group
	 *            the proposed path, relative to the workspace root
	 * @return an error message, or null if the group is valid (or empty, meaning the topmost level)
	 */
	public static String validate(final String group) {
		// A blank group stands for the topmost level, so it is accepted without any further check.
		if (group == null || group.isBlank()) return null;
		// Trimmed as in create(), so spaces around the path never end up in the first or last
		// segment name.
		final IPath path = new Path(group.trim());
		if (path.isAbsolute() || path.getDevice() != null) return "A group must be a relative path";
		// Counts segments: "a/b/c" is accepted and "a/b/c/d" is refused.
		if (path.segmentCount() > 3) return "Groups cannot be nested more than 3 levels deep";
		IPath accumulated = Path.EMPTY;
		for (final String segment : path.segments()) {
			if (segment.isBlank() || segment.startsWith(".") || ".".equals(segment) || "..".equals(segment))
				return "'" + segment + "' is not a valid group name";
			// Reserved names are only refused as the first segment, where the group would sit
			// beside the top-level folders.
			if (accumulated.isEmpty() && ProjectCategory.isReservedName(segment))
				return "'" + segment + "' is the name of a top-level folder and cannot be used for a group";
			if (!GAMA.getWorkspaceManager().getWorkspace().validateName(segment, IResource.FOLDER).isOK()) return "'"
					+ segment + "' is not a valid folder name";
			accumulated = accumulated.append(segment);
			// Every prefix is checked on disk, so a group never passes through a project
			// directory: for "a/b", both "a" and "a/b" are tested.
			final File file = workspaceLocation().append(accumulated).toFile();
			if (file.isDirectory() && WorkspaceModelsManager.instance.isGamaProject(file))
				return "'" + accumulated + "' is a project and cannot be used as a group";
		}
		return null;
	}

	/**
	 * Creates the directory of a group (and of its parents), if it does not already exist.
	 *
	 * @param group
	 *            the group path, relative to the workspace root
	 * @return true if the group exists once this call returns (either it already did, or it was created)
	 */
	public static boolean create(final String group) {
		if (group == null || group.isBlank()) return true;
		// mkdirs() returns false when the directory already exists, so the second test turns that
		// case into true; a failed creation still yields false.
		return workspaceLocation().append(group.trim()).toFile().mkdirs()
				|| workspaceLocation().append(group.trim()).toFile().isDirectory();
	}

	// --- Renaming of projects / directories ---------------------------------------------------------------------------

	/**
	 * Checks the validity of a project name for a prospective location, as shown by {@link #askNewName}.
	 *
	 * @param name
	 *            the proposed project name
	 * @param group
	 *            the target group, or null for the topmost level
	 * @param current
	 *            the project being renamed, or null
	 * @return an error message, or null when the name is usable at that location
	 */
	public static String checkProjectName(final String name, final String group,
			final IProject current) {
		// A null name counts as empty and is refused.
		final var trimmed = name == null ? "" : name.trim();
		if (trimmed.isEmpty()) return "Enter a name";
		if (ProjectCategory.isReservedName(trimmed))
			return "'" + trimmed + "' is the name of a top-level folder";
		if (!GAMA.getWorkspaceManager().getWorkspace().validateName(trimmed, IResource.PROJECT).isOK())
			return "'" + trimmed + "' is not a valid project name";
		final var existing = GAMA.getWorkspaceManager().getRoot().getProject(trimmed);
		// The project being renamed may keep its own name.
		if (existing.exists() && !existing.equals(current))
			return "A project named '" + trimmed + "' already exists";
		final var path = group == null || group.isBlank()
				? workspaceLocation().append(trimmed) : workspaceLocation().append(group.trim()).append(trimmed);
		// An existing directory is only accepted when it is already the location of the project
		// being renamed.
		if (path.toFile().exists() && (current == null || !path.equals(current.getLocation())))
			return "A directory named '" + trimmed + "' already exists in this location";
		return null;
	}

	/**
	 * Asks for another name while a project name is refused by the target location.
	 *
	 * @param name       the name that was refused
	 * @param group      the target group, or null for the topmost level
	 * @param current    the project being renamed, or null when it does not exist
	 * @return the new name, or null when the user cancelled the dialog
	 */
	public static String askNewName(final String name, final String group, final IProject current) {
		final var error = checkProjectName(name, group, current);
		// The validator runs on every edit, so the dialog accepts only names checkProjectName
		// allows; the proposed default is the refused name followed by "-2".
		final var dialog = new InputDialog(WorkbenchHelper.getShell(), "Project name already used",
				(error == null ? "" : error + ".\n") + "Please choose another name for '" + name + "':",
				name + "-2", candidate -> checkProjectName(candidate, group, current));
		// Trimmed, like the name that checkProjectName accepted.
		return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
	}

	/**
	 * Rewrites the {@code <name>} of the .project of a directory, so that it matches its folder when the project was
	 * renamed on the filesystem.
	 *
	 * @param directory   the directory holding the .project
	 * @param projectName the new project name
	 * @throws IOException if the .project cannot be read or written
	 */
	public static void rewriteProjectName(final File directory, final String projectName) throws IOException {
		final var dotProject = directory.toPath().resolve(".project");
		final var content = Files.readString(dotProject, StandardCharsets.UTF_8);
		// Only the first <name> element is replaced. The new name is XML-escaped, and
		// quoteReplacement keeps "$" and "\" in it from being read as group references.
		Files.writeString(dotProject, content.replaceFirst("<name>[^<]*</name>",
				Matcher.quoteReplacement("<name>"
						+ projectName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</name>")),
				StandardCharsets.UTF_8);
	}

	// --- Moving and copying projects ----------------------------------------------------------------------------------

	/**
	 * Moves a project into a group, asking for a new name if its directory name is already used there.
	 *
	 * @return false if the user cancelled the choice of a new name, true otherwise
	 * @throws CoreException if the move fails
	 */
	public static boolean moveProject(final IProject project, final String targetGroup)
			throws CoreException {
		final var topmost = targetGroup == null || targetGroup.isBlank();
		var name = project.getName();
		var wantedPath = topmost
				? workspaceLocation().append(name) : workspaceLocation().append(targetGroup.trim()).append(name);
		final var currentPath = project.getLocation();
		// Already at the target: nothing is moved and no dialog is shown.
		if (currentPath != null && currentPath.equals(wantedPath)) return true; // already there
		// The project keeps its name unless something already occupies that name in the target
		// group.
		if (wantedPath.toFile().exists()) {
			name = askNewName(name, targetGroup, project);
			if (name == null) return false;
			wantedPath = topmost ? workspaceLocation().append(name)
					: workspaceLocation().append(targetGroup.trim()).append(name);
		}
		// The group directory must exist before the project is moved into it.
		if (!topmost) { create(targetGroup); }
		final var description = project.getDescription();
		description.setName(name);
		// A null location moves an in-workspace project back to the topmost level
		description.setLocation(topmost && name.equals(project.getName()) ? null : wantedPath);
		project.move(description, IResource.FORCE | IResource.SHALLOW, new NullProgressMonitor());
		// Drops the cached entries of the resources of the project
		ResourceManager.cache.asMap().keySet().removeIf(resource -> project.equals(resource.getProject()));
		return true;
	}

	/**
	 * Prompts for a name and creates a copy of a project, in the same group.
	 *
	 * @param project the project to copy
	 * @param group   the group holding the project (and receiving the copy), or an empty string for the topmost level
	 * @param shell   the shell owning the dialog
	 */
	public static void copyProject(final IProject project, final String group, final Shell shell) {
		// The copy stays in the same group; each proposed name is checked against the projects and
		// the directories of that group.
		final var dialog = new InputDialog(shell, "Copy project", "Name of the copy of '" + project.getName() + "':",
				project.getName() + "-copy", candidate -> {
					final var newName = candidate.trim();
					if (newName.isEmpty()) return "Enter a name";
					if (ProjectCategory.isReservedName(newName)) return "'" + newName + "' is a reserved name";
					if (!GAMA.getWorkspaceManager().getWorkspace().validateName(newName, IResource.PROJECT).isOK())
						return "Invalid project name";
					if (GAMA.getWorkspaceManager().getRoot().getProject(newName).exists())
						return "This project already exists";
					if (workspaceLocation().append(group).append(newName).toFile().exists())
						return "This directory already exists";
					return null;
				});
		if (dialog.open() != Window.OK) return;
		final var newName = dialog.getValue().trim();
		try {
			// The group directory must exist before the copy is placed in it.
			create(group);
			final var description = project.getDescription();
			description.setName(newName);
			description.setLocation(workspaceLocation().append(group).append(newName));
			project.copy(description, IResource.FORCE, new NullProgressMonitor());
		} catch (final CoreException e) {
			GAMA.getGui().getDialogFactory().error("The project could not be copied: " + e.getMessage());
		}
	}

	// --- Importing existing directories -------------------------------------------------------------------------------

	/**
	 * Copies the given GAMA project directories into the workspace, under the target group, then registers them as
	 * projects.
	 *
	 * @param sourceDirs    the absolute paths of the directories to import
	 * @param targetGroup   the target group in the workspace ("" for the topmost level)
	 */
	public static void importDirectories(final String[] sourceDirs, final String targetGroup) {
		// The target group is created once, before any directory is imported.
		create(targetGroup);
		for (final var sourceDir : sourceDirs) {
			final var source = new File(sourceDir);
			// Directories that are not GAMA projects are skipped without a message.
			if (!WorkspaceModelsManager.instance.isGamaProject(source)) continue;
			var name = source.getName();
			// A new name is asked only when the original one is refused; cancelling skips this
			// directory only.
			if (checkProjectName(name, targetGroup, null) != null) {
				name = askNewName(name, targetGroup, null);
				if (name == null) continue;
			}
			final var target = workspaceLocation().append(targetGroup).append(name).toFile();
			try (var tree = Files.walk(source.toPath())) {
				// Files.walk yields a directory before its content, so each parent exists before
				// its files are copied.
				for (final var path : (Iterable<java.nio.file.Path>) tree::iterator) {
					final var out = target.toPath().resolve(source.toPath().relativize(path).toString());
					if (Files.isDirectory(path)) {
						Files.createDirectories(out);
					} else {
						// Without options, Files.copy fails on an existing file; the IOException
						// ends this directory, and the next ones are still imported.
						Files.copy(path, out);
					}
				}
				// The copied .project still holds the original name: it is rewritten with the name given by the user
				if (!name.equals(source.getName())) { rewriteProjectName(target, name); }
				// Registered only once every file has been copied.
				WorkspaceModelsManager.instance.createOrUpdateProject(name, target);
			} catch (final IOException e) {
				GAMA.getGui().getDialogFactory().error("Could not copy " + source.getName() + ": " + e.getMessage());
			}
		}
		// Refreshed once, after all imports, including failed ones.
		refreshNavigator();
	}

	/** Refreshes the whole navigator content, in the UI thread, from the top-level folders down to the projects. */
	public static void refreshNavigator() {
		// The top-level folders rebuild their children first, so the viewer refresh shows the new
		// tree.
		WorkbenchHelper.runInUI("Refresh groups", 5, m -> {
			for (final TopLevelFolder folder : NavigatorRoot.getInstance().getWorkspaceFolders()) {
				folder.initializeChildren();
			}
			WorkbenchHelper.refreshNavigator();
		});
	}

	// --- Deleting user groups -----------------------------------------------------------------------------------------

	/**
	 * Deletes a group: the projects it holds are deleted from the workspace, then its directory is removed with all
	 * its remaining content. Only user groups may be deleted: any other path, and notably an absolute one reaching
	 * outside of the workspace, is rejected.
	 *
	 * @param relativePath the path of the group, relative to the workspace root
	 * @param monitor      the progress monitor
	 * @throws CoreException if the projects of the group cannot be deleted
	 * @throws IOException   if the group is rejected or the directory cannot be removed
	 */
	public static void deleteGroup(final IPath relativePath, final IProgressMonitor monitor) throws CoreException, IOException {
		// The checks for new groups also apply here, so absolute paths, "..", paths nested too
		// deep and project directories are refused.
		final var rejection = validate(relativePath.toString());
		// An empty path would denote the workspace root itself.
		if (relativePath.isEmpty() || rejection != null)
			throw new IOException(rejection == null ? "Only user groups can be deleted" : rejection);
		final var location = workspaceLocation().append(relativePath);
		final var path = location.toFile().toPath();
		// toRealPath resolves symbolic links, so both sides are compared in the same form.
		final var workspace = workspaceLocation().toFile().toPath().toRealPath();
		// A group missing on disk may still have projects registered below it, which are deleted
		// by the loop below.
		if (Files.exists(path)) {
			final var realSource = path.toRealPath();
			// Comparing the real paths also rejects a group hiding a symbolic link outside of the workspace
			if (realSource.equals(workspace) || !realSource.startsWith(workspace)) {
				throw new IOException("The group directory must be inside the workspace");
			}
		}
		for (final var project : GAMA.getWorkspaceManager().getRoot().getProjects()) {
			// Every project located inside the group, at any depth.
			if (project.getLocation() != null && location.isPrefixOf(project.getLocation())) {
				// Content is not deleted here: the projects leave the workspace, and their files
				// go with the directory walk below.
				project.delete(false, true, monitor);
			}
		}
		// NOFOLLOW_LINKS makes a dangling link count as existing, so it is still removed.
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
		Files.walkFileTree(path, new SimpleFileVisitor<java.nio.file.Path>() {

			@Override
			public FileVisitResult visitFile(final java.nio.file.Path file, final BasicFileAttributes attrs)
					throws IOException {
				// Only the links themselves are removed, never their target
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(final java.nio.file.Path dir, final IOException exc)
					throws IOException {
				// The directory could not be fully listed: rethrowing stops the walk before it is
				// deleted.
				if (exc != null) throw exc;
				// Runs after the content of the directory has been deleted.
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Moves every project of a group into a new group: each project is moved on its own, through {@link #moveProject},
	 * which means projects whose name is already used in the target group may be given a new name through
	 * {@link #askNewName}. Empty directories left behind are then removed.
	 *
	 * @param group  the folder of the group to move, under the navigator model
	 * @param target the target group, "" for the topmost level
	 * @throws CoreException if a project cannot be moved
	 */
	public static void renameGroup(final UserGroupFolder group, final String target) throws CoreException {
		final var oldPath = group.getRelativePath();
		final var targetPath = new Path(target.trim());
		// Every project below the group, recursively
		final var projects = group.getAllProjects();
		// A blank target creates nothing; the topmost level already exists.
		create(target);
		for (final var project : projects) {
			final var resource = project.getResource();
			// The subgroup holding the project inside the group is kept under the target group
			final var targetGroup = targetPath.append(resource.getLocation()
					.removeFirstSegments(workspaceLocation().segmentCount() + oldPath.segmentCount()).removeLastSegments(1));
			moveProject(resource, targetGroup.toString());
		}
		// Directories still holding files, or a project whose renaming was cancelled, stay in
		// place.
		deleteIfEmpty(oldPath);
	}

	/**
	 * Removes the directory of a group together with its empty subdirectories. GAMA projects and directories that
	 * still hold something stay in place.
	 *
	 * @param relativePath the group path, relative to the workspace root
	 * @return true if the directory of the group was deleted
	 */
	public static boolean deleteIfEmpty(final IPath relativePath) {
		return deleteEmptyTree(workspaceLocation().append(relativePath).toFile());
	}

	/**
	 * Deletes empty directories bottom-up; returns true only if the folder itself was removed.
	 */
	private static boolean deleteEmptyTree(final File folder) {
		// A GAMA project directory is neither entered nor removed.
		if (!folder.isDirectory() || WorkspaceModelsManager.instance.isGamaProject(folder)) return false;
		final var files = folder.listFiles();
		if (files != null) {
			for (final var child : files) {
				// Children go first, so a directory holding only empty subdirectories becomes
				// empty itself.
				if (child.isDirectory()) { deleteEmptyTree(child); }
			}
		}
		// Listed again, after the removal of the empty children.
		final var children = folder.list();
		if (children == null || children.length > 0) return false;
		try {
			Files.delete(folder.toPath());
			return true;
		} catch (final IOException e) {
			// A directory that cannot be deleted is simply reported as kept.
			return false;
		}
	}
}
