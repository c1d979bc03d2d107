/*
 * Opens a URI in an editor of the active page, treating it either as a workspace file or as a file
 * of the local file system.
 */
package gama.ui.shared.utils;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.statushandlers.StatusManager;

/** Opens files in the editor that the workbench associates with them. */
public final class FileOpener {

	private FileOpener() {}

	/** Opens a <code>platform:/resource</code> or <code>file:</code> URI; returns the editor, or null. */
	public static IEditorPart openFile(final URI uri) {
		try {
			// For platform:/resource/p/m.gaml, the decoded path /p/m.gaml names a workspace file.
			// Every other URI is read as a local file path.
			if (uri.isPlatformResource()) return IDE.openEditor(WorkbenchHelper.getPage(),
					ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true))));
			return IDE.openEditorOnFileStore(WorkbenchHelper.getPage(),
					EFS.getLocalFileSystem().getStore(new Path(uri.toFileString())));
		} catch (final PartInitException e) {
			// A failure to open is logged and shown to the user; other exceptions propagate.
			StatusManager.getManager().handle(new Status(IStatus.ERROR, "gama.ui.navigator", "Cannot open " + uri, e),
					StatusManager.LOG | StatusManager.SHOW);
			return null;
		}
	}
}
