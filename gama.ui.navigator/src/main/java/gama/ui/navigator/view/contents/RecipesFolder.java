/*
 * Top-level navigator folder, tinted blue, that lists the workspace projects of the RECIPES
 * category, with its description as suffix.
 */
package gama.ui.navigator.view.contents;

import gama.workspace.manager.ProjectCategory;

/** The folder holding the built-in recipes. */
public class RecipesFolder extends TopLevelFolder {

	public RecipesFolder(final NavigatorRoot root, final String name) {
		super(root, name, "navigator/folder.recipes", "Short models showing one technique each", BLUE, ProjectCategory.RECIPES);
	}

}
