/*
 * Builds one top-level navigator folder from an extension declaration: setInitializationData reads
 * the category and name attributes into fields, then createFolder maps that category to its folder
 * class. The initialization call must come first, since switching on a still-null category throws
 * a NullPointerException.
 */
package gama.ui.navigator.view.contents;

import gama.workspace.manager.ProjectCategory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * An {@code ITopLevelFolderProvider} implementation configured from an extension element, whose "category" and
 * "name" attributes choose the top-level folder it creates.
 */
public final class WorkspaceFolderProvider implements ITopLevelFolderProvider, IExecutableExtension {

	private ProjectCategory category;
	private String name;

	@Override
	public void setInitializationData(final IConfigurationElement config, final String propertyName, final Object data) {
		// The attribute must exactly match a constant's name, or valueOf throws
		// IllegalArgumentException.
		category = ProjectCategory.valueOf(config.getAttribute("category"));
		name = config.getAttribute("name");
		if (name == null || name.isBlank()) throw new IllegalArgumentException("Workspace folder name is required");
	}

	@Override
	public TopLevelFolder createFolder(final NavigatorRoot root) {
		// This switch expression has no default, so each added ProjectCategory constant needs its
		// own case here before the code compiles.
		return switch (category) {
			case TUTORIALS -> new TutorialsFolder(root, name);
			case RECIPES -> new RecipesFolder(root, name);
			case DEMOS -> new DemosFolder(root, name);
			case LIBRARY -> new ModelsLibraryFolder(root, name);
			case DATA -> new DataFolder(root, name);
			case TESTS -> new TestModelsFolder(root, name);
			case USER -> new UserProjectsFolder(root, name);
		};
	}
}
