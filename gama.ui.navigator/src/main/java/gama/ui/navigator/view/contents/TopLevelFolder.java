/*
 * Top-level folder of the navigator. A workspace folder (one with a category) lazily picks the
 * workspace projects whose location maps to its category and sorts them. It then hands them to
 * UserGroupFolder.organise, which gives the children and fills the list of projects and the map of
 * groups. children stays null until that first organisation, and dispose resets it so the next
 * access organises again.
 */
package gama.ui.navigator.view.contents;

import gama.api.GAMA;
import gama.ui.shared.resources.GamaIcon;
import gama.workspace.manager.ProjectCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.RGB;

/** A folder at the top of the navigator. A workspace folder shows the projects of its category. */
public class TopLevelFolder extends VirtualContent<NavigatorRoot> {

	protected static final RGB OK = new RGB(46, 139, 87);
	protected static final RGB BLUE = new RGB(49, 126, 193);

	/** The overlays by marker severity. */
	public static final Map<Integer, ImageDescriptor> DESCRIPTORS = new HashMap<>();

	static {
		final ImageDescriptor ok = GamaIcon.named("navigator/overlays/overlay.ok").descriptor();
		// -1 is the severity given when a project has no problem marker or cannot be read, so it
		// shares the OK overlay with info markers.
		DESCRIPTORS.put(-1, ok);
		DESCRIPTORS.put(IMarker.SEVERITY_INFO, ok);
		DESCRIPTORS.put(IMarker.SEVERITY_WARNING, GamaIcon.named("navigator/overlays/overlay.warning").descriptor());
		DESCRIPTORS.put(IMarker.SEVERITY_ERROR, GamaIcon.named("navigator/overlays/overlay.error").descriptor());
	}

	private final String icon;
	private final String description;
	private final RGB color;
	private final ProjectCategory category;
	private String contributionId;
	/**
	 * Null until the projects are organised; getProjects, getNavigatorChildren and hasChildren all
	 * trigger that organisation.
	 */
	private List<Object> children;
	private List<WrappedProject> projects = new ArrayList<>();
	private final Map<IPath, UserGroupFolder> groups = new HashMap<>();

	public TopLevelFolder(final NavigatorRoot root, final String name, final String icon, final String description,
			final RGB color, final ProjectCategory category) {
		super(root, name);
		this.icon = icon;
		this.description = description;
		this.color = color;
		this.category = category;
	}

	public ProjectCategory getCategory() { return category; }

	public boolean isWorkspaceFolder() { return category != null; }

	public void setContributionId(final String id) { contributionId = id; }

	public String getContributionId() { return contributionId; }

	public RGB getColor() { return color; }

	/** Every wrapped project of the category, grouped or not. */
	public WrappedProject[] getProjects() {
		if (children == null) { initializeChildren(); }
		return projects.toArray(WrappedProject[]::new);
	}

	/** Organises the projects of the category into groups: the result becomes the children of this folder. */
	public void initializeChildren() {
		final List<WrappedProject> found = new ArrayList<>();
		if (isWorkspaceFolder()) {
			final List<IProject> mine = Arrays.stream(GAMA.getWorkspaceManager().getRoot().getProjects())
					.filter(p -> p.getLocation() != null && ProjectCategory.of(p.getLocation()) == category)
					.sorted(Comparator.comparing(IProject::getName, String.CASE_INSENSITIVE_ORDER)).toList();
			children = UserGroupFolder.organise(this, mine, category.getRoot(), found, groups);
		} else {
			// A folder without a category has no children and no projects.
			children = new ArrayList<>();
		}
		// projects is replaced, not appended to, so it holds only what this organisation found.
		projects = found;
	}

	@Override
	public boolean hasChildren() {
		return getNavigatorChildren().length > 0;
	}

	@Override
	public Object[] getNavigatorChildren() {
		if (children == null) { initializeChildren(); }
		return children.toArray();
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return GamaIcon.named(icon).descriptor();
	}

	@Override
	public VirtualContentType getType() {
		return VirtualContentType.CATEGORY;
	}

	@Override
	public String getExplanation() {
		return description;
	}

	@Override
	public void getSuffix(final StringBuilder sb) {
		// The description becomes the suffix, so the label reads "name (description)".
		sb.append(description);
	}

	/**
	 * Keeps the name, icon and category; only the organised contents are dropped.
	 */
	public void dispose() {
		children = null;
		projects = new ArrayList<>();
		groups.clear();
	}
}
