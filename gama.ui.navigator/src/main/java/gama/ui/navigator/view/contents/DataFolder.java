/*
 * Top-level navigator folder, tinted blue, that lists the workspace projects of the DATA category,
 * with its description as suffix.
 */
package gama.ui.navigator.view.contents;

import gama.workspace.manager.ProjectCategory;

/** The folder holding the built-in data. */
public class DataFolder extends TopLevelFolder {

	public DataFolder(final NavigatorRoot root, final String name) {
		super(root, name, "navigator/folder.data", "Data and files shared by models", BLUE, ProjectCategory.DATA);
	}

}
