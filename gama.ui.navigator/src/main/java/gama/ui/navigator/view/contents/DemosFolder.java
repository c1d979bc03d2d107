/*
 * Top-level navigator folder, tinted blue, that lists the workspace projects of the DEMOS
 * category, with its description as suffix.
 */
package gama.ui.navigator.view.contents;

import gama.workspace.manager.ProjectCategory;

/** The folder holding the built-in demonstration models. */
public class DemosFolder extends TopLevelFolder {

	public DemosFolder(final NavigatorRoot root, final String name) {
		super(root, name, "navigator/folder.demos", "Demonstration models", BLUE, ProjectCategory.DEMOS);
	}

}
