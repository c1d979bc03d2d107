/*
 * Factory that builds one top-level folder attached to the given navigator root.
 */
package gama.ui.navigator.view.contents;

/** Creates a top-level folder of the navigator, declared in the extension point of top-level folders. */
public interface ITopLevelFolderProvider {

	TopLevelFolder createFolder(NavigatorRoot root);
}
