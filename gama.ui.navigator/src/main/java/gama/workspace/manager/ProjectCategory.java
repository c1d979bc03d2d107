/*
 * Maps project locations on disk to a category and a group according to where they lie under the
 * workspace root location. getRoot gives each category its directory. `of` reads the first segment
 * below the workspace to pick a built-in category, or falls back to USER. groupOf strips that
 * category root and the project's own directory, which leaves the group path. isReservedName tells
 * whether a name equals the directory of a built-in category.
 */
package gama.workspace.manager;

import java.util.Locale;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * The categories of projects. User projects and user groups lie under the workspace root location; the projects of
 * a built-in category lie under <code>&lt;workspace&gt;/&lt;category name in lower case&gt;/</code>, whose name is
 * reserved.
 */
public enum ProjectCategory {
	TUTORIALS, RECIPES, DEMOS, LIBRARY, DATA, TESTS, USER;

	private static IPath workspace() {
		return ResourcesPlugin.getWorkspace().getRoot().getLocation();
	}

	private String directoryName() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** The location under which the projects of this category lie. */
	public IPath getRoot() {
		// USER projects sit directly in the workspace root, so DEMOS resolves to workspace/demos
		// but USER resolves to the workspace itself.
		return this == USER ? workspace() : workspace().append(directoryName());
	}

	/** Whether the name is the directory name of a built-in category, case ignored. */
	public static boolean isReservedName(final String name) {
		for (final ProjectCategory category : values()) {
			if (category != USER && category.directoryName().equalsIgnoreCase(name)) return true;
		}
		return false;
	}

	/** The category of a project location: a built-in one when it lies in its directory, USER otherwise. */
	public static ProjectCategory of(final IPath location) {
		final IPath workspace = workspace();
		// The location needs at least two segments below the workspace: a category directory and
		// the project itself. For workspace/demos/P the first segment is demos and the result is
		// DEMOS, while workspace/demos alone stays USER.
		if (location != null && workspace.isPrefixOf(location) && location.segmentCount() > workspace.segmentCount() + 1) {
			final String first = location.segment(workspace.segmentCount());
			for (final ProjectCategory category : values()) {
				// Matching is case-sensitive here, so workspace/Demos/P is USER, although
				// isReservedName returns true for Demos.
				if (category != USER && category.directoryName().equals(first)) return category;
			}
		}
		return USER;
	}

	/**
	 * The group of a project location: the path of its parent directory relative to its category root, empty when it
	 * sits directly in that root or lies outside the workspace.
	 */
	public static IPath groupOf(final IPath location) {
		if (location == null) return Path.EMPTY;
		final IPath root = of(location).getRoot();
		// For workspace/demos/a/b/P the root is workspace/demos, dropping its segments gives a/b/P
		// and dropping the project leaves a/b; for workspace/g/P under USER the group is g. The
		// device is cleared and the path made relative so that only plain segments remain.
		if (!root.isPrefixOf(location) || location.segmentCount() <= root.segmentCount() + 1) return Path.EMPTY;
		return location.removeFirstSegments(root.segmentCount()).removeLastSegments(1).setDevice(null).makeRelative();
	}
}
