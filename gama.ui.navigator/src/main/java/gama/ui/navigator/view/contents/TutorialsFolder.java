package gama.ui.navigator.view.contents;

import gama.workspace.manager.ProjectCategory;

/** The folder holding all built-in tutorial models. */
public class TutorialsFolder extends TopLevelFolder {

	/** Constructs the Tutorial section. */
	public TutorialsFolder(final NavigatorRoot root, final String name) {
		// The registry rejects this folder unless its declared category is also TUTORIALS.
		super(root, name, "navigator/folder.tutorial",
				"Step-by-step tutorials shipped with GAMA", BLUE, ProjectCategory.TUTORIALS);
	}

}
