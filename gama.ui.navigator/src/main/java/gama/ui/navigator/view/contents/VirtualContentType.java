/*
 * Kinds of navigator elements: root, top-level category, virtual folder, project.
 */
package gama.ui.navigator.view.contents;

/** The kinds of navigator contents. */
public enum VirtualContentType {
	ROOT, CATEGORY, VIRTUAL_FOLDER, PROJECT
}
