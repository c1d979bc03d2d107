package gama.ui.navigator.view.contents;

import gama.workspace.manager.ProjectCategory;

/**
 * User-defined models: this folder groups the user's projects in the navigator.
 */
public class UserProjectsFolder extends TopLevelFolder {

	public UserProjectsFolder(final NavigatorRoot root, final String name) {
		// The label is fixed here; only the folder name comes from the caller.
		super(root, name, "navigator/folder.user", "User-defined models", OK, ProjectCategory.USER);
	}

}
