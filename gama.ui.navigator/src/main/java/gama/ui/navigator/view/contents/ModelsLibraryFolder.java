/*
 * Top-level navigator folder, tinted blue, that lists the workspace projects of the LIBRARY
 * category, with its description as suffix.
 */
package gama.ui.navigator.view.contents;

import gama.workspace.manager.ProjectCategory;

/** The folder holding the library of built-in models. */
public class ModelsLibraryFolder extends TopLevelFolder {

	public ModelsLibraryFolder(final NavigatorRoot root, final String name) {
		super(root, name, "navigator/folder.library", "Library of built-in models", BLUE, ProjectCategory.LIBRARY);
	}

}
