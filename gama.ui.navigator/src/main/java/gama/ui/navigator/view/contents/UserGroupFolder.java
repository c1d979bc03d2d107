package gama.ui.navigator.view.contents;

import gama.ui.shared.resources.GamaIcon;
import gama.workspace.manager.ProjectCategory;
import gama.workspace.manager.WorkspaceModelsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A virtual folder for groups of projects. Groups can be nested; a project lies in the group named by the segments
 * returned by {@link ProjectCategory#groupOf(IPath)} for its location.
 */
public class UserGroupFolder extends VirtualContent<VirtualContent<?>> {

	private final IPath relativePath;
	private final boolean editable;
	private final List<Object> children = new ArrayList<>();
	private final ImageDescriptor icon;

	public UserGroupFolder(final VirtualContent<?> parent, final IPath relativePath) {
		super(parent, relativePath.lastSegment());
		this.relativePath = relativePath;
		final TopLevelFolder root = parent.getTopLevelFolder();
		// A group without a top-level folder is never editable.
		editable = root != null && root.getCategory() == ProjectCategory.USER;
		icon = GamaIcon.named("navigator/folder.group").descriptor();
	}

	/**
	 * Returns whether this group belongs to the user folder.
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Organises the given projects into the returned forest of group and project objects. In the user folder, empty
	 * group directories found below <code>location</code> are shown as well.
	 *
	 * @param workspaceProjects
	 *            filled in with every wrapped project, grouped or not.
	 * @param workingGroups
	 *            the group folders of the previous organisation, reused where possible and replaced by the ones used
	 *            in the returned forest.
	 */
	static List<Object> organise(final VirtualContent<?> parent, final List<IProject> projects, final IPath location,
			final List<WrappedProject> workspaceProjects, final Map<IPath, UserGroupFolder> workingGroups) {
		final List<Object> roots = new ArrayList<>();
		// Reused groups are emptied so their children are rebuilt rather than appended to.
		workingGroups.values().forEach(g -> g.children.clear());
		// Insertion order keeps groups in the order their first project was met.
		final Map<IPath, UserGroupFolder> groups = new LinkedHashMap<>();
		final List<WrappedProject> directProjects = new ArrayList<>();
		for (final IProject project : projects) {
			final IPath group = ProjectCategory.groupOf(project.getLocation());
			if (group.isEmpty()) {
				// Projects outside any group are listed after the groups
				final WrappedProject wrapped = attach(parent.getManager().wrap(parent, project), parent);
				workspaceProjects.add(wrapped);
				directProjects.add(wrapped);
				continue;
			}
			UserGroupFolder current = null;
			// Walks every prefix, e.g. group a/b/c visits a, a/b and a/b/c, linking each one to
			// its parent the first time it is seen.
			for (int i = 1; i <= group.segmentCount(); i++) {
				final IPath path = group.uptoSegment(i);
				final UserGroupFolder parentGroup = current;
				current = groups.get(path);
				if (current == null) {
					// Reusing the previous folder keeps one object per path across
					// reorganisations.
					current = workingGroups.get(path);
					if (current == null) { current = new UserGroupFolder(parentGroup == null ? parent : parentGroup, path); }
					groups.put(path, current);
					if (parentGroup == null) {
						roots.add(current);
					} else {
						parentGroup.children.add(current);
					}
				}
			}
			// Here current is the deepest group of the path.
			final WrappedProject wrapped = attach(parent.getManager().wrap(current, project), current);
			workspaceProjects.add(wrapped);
			current.children.add(wrapped);
		}
		// Only the user folder shows empty groups found on disk
		if (parent.getTopLevelFolder().getCategory() == ProjectCategory.USER) {
			addEmptyGroups(parent, roots, groups, workingGroups, new File(location.toOSString()), Path.EMPTY);
		}
		// Groups absent from this pass are dropped from the working set.
		workingGroups.clear();
		workingGroups.putAll(groups);
		roots.addAll(directProjects);
		return roots;
	}

	/**
	 * Makes the given content the parent of the wrapped project if it is not already.
	 */
	private static WrappedProject attach(final WrappedResource<?, ?> resource, final VirtualContent<?> parent) {
		// Assumes wrapping a project always yields a WrappedProject.
		final WrappedProject project = (WrappedProject) resource;
		if (project.getParent() != parent) { project.setParent(parent); }
		return project;
	}

	/**
	 * Adds to the forest the group directories found below <code>location</code> that are not yet known as groups.
	 */
	private static void addEmptyGroups(final VirtualContent<?> parent, final List<Object> roots,
			final Map<IPath, UserGroupFolder> groups, final Map<IPath, UserGroupFolder> workingGroups, final File location,
			final IPath relative) {
		// Groups are nested at most three levels deep
		if (relative.segmentCount() >= 3) return;
		final File[] children = location.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
		// listFiles returns null when the location cannot be listed.
		if (children == null) return;
		// Sorting makes the order of groups found on disk independent of the order returned by
		// listFiles.
		Arrays.sort(children);
		for (final File child : children) {
			final IPath path = relative.append(child.getName());
			// Projects, and reserved category names at the first level, are not groups
			if ((!relative.isEmpty() || !ProjectCategory.isReservedName(child.getName()))
					&& !WorkspaceModelsManager.instance.isGamaProject(child)) {
				// Groups already known from projects are not recreated, but their subdirectories
				// are still scanned.
				if (groups.get(path) == null) {
					final UserGroupFolder parentGroup = groups.get(relative);
					UserGroupFolder g = workingGroups.get(path);
					if (g == null) { g = new UserGroupFolder(parentGroup == null ? parent : parentGroup, path); }
					groups.put(path, g);
					if (parentGroup != null) {
						parentGroup.children.add(g);
					} else {
						// This also skips the recursive scan below.
						if (!relative.isEmpty()) { continue; }
						roots.add(g);
					}
				}
				addEmptyGroups(parent, roots, groups, workingGroups, child, path);
			}
		}
	}

	/** The path of this group below its category folder (for instance <code>foo/bar</code>). */
	public IPath getRelativePath() {
		return relativePath;
	}

	public IPath getLocation() {
		if (editable) return UserGroups.workspaceLocation().append(relativePath);
		// getFirst throws on a group without projects; such groups are only added under the user
		// folder, where editable is true.
		final IPath category = getAllProjects().getFirst().getResource().getLocation();
		// For example, project /w/models/a/b/P has group a/b: removing 3 segments gives /w/models,
		// then the relative path is appended.
		return category.removeLastSegments(ProjectCategory.groupOf(category).segmentCount() + 1)
				.append(relativePath);
	}

	/** Returns all the projects lying in this group or in one of its subgroups. */
	public List<WrappedProject> getAllProjects() {
		final List<WrappedProject> result = new ArrayList<>();
		for (final Object child : children) {
			if (child instanceof final WrappedProject p) {
				result.add(p);
			} else if (child instanceof final UserGroupFolder g) {
				result.addAll(g.getAllProjects());
			}
		}
		return result;
	}

	@Override
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	@Override
	public Object[] getNavigatorChildren() {
		return children.toArray();
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return icon;
	}

	@Override
	public VirtualContentType getType() {
		return VirtualContentType.VIRTUAL_FOLDER;
	}

	@Override
	public int findMaxProblemSeverity() {
		// A group without projects, or with no problems, reports -1.
		int max = -1;
		for (final WrappedProject p : getAllProjects()) {
			max = Math.max(max, p.findMaxProblemSeverity());
			// Error is the highest marker severity, so no later project can raise it.
			if (max == IMarker.SEVERITY_ERROR) { break; }
		}
		return max;
	}

	@Override
	public String getExplanation() {
		return "group";
	}

	@Override
	public void getSuffix(final StringBuilder sb) {
		final int size = getAllProjects().size();
		// Gives "1 project", "2 projects" and also "0 project".
		sb.append(size).append(" project");
		if (size > 1) { sb.append("s"); }
	}

	@Override
	public ImageDescriptor getOverlay() {
		return TopLevelFolder.DESCRIPTORS.get(findMaxProblemSeverity());
	}

}
