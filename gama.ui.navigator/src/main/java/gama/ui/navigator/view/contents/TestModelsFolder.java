/*
 * Top-level navigator folder, tinted blue, that lists the workspace projects of the TESTS
 * category, with its description as suffix.
 */
package gama.ui.navigator.view.contents;

import gama.workspace.manager.ProjectCategory;

/** The folder holding the built-in test models. */
public class TestModelsFolder extends TopLevelFolder {

	public TestModelsFolder(final NavigatorRoot root, final String name) {
		super(root, name, "navigator/folder.tests", "Models testing the platform", BLUE, ProjectCategory.TESTS);
	}

}
