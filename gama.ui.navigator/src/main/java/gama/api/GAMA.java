/*
 * Gives static access to the workspace manager and to a single Gui object, whose DialogFactory
 * shows error and warning boxes. The Gui and its factory are created once with the class and
 * shared by every caller. Their constructors are private, so no other instance can exist.
 */
package gama.api;

import gama.ui.shared.utils.WorkbenchHelper;
import gama.workspace.manager.WorkspaceModelsManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Entry point to the platform services used by the navigator: the workspace manager and the user interface.
 */
public final class GAMA {

	private static final Gui GUI = new Gui();

	private GAMA() {}

	/** The workspace manager, which answers the workspace and its root. */
	public static WorkspaceModelsManager getWorkspaceManager() { return WorkspaceModelsManager.instance; }

	public static Gui getGui() { return GUI; }

	/** The user interface services. */
	public static final class Gui {

		private final DialogFactory dialogs = new DialogFactory();

		private Gui() {}

		public DialogFactory getDialogFactory() { return dialogs; }
	}

	/** Message boxes shown on the active workbench shell, in the UI thread whatever thread calls. */
	public static final class DialogFactory {

		private DialogFactory() {}

		public void error(final String message) {
			open(MessageDialog.ERROR, "Error", message);
		}

		public void warning(final String message) {
			open(MessageDialog.WARNING, "Warning", message);
		}

		/**
		 * On the UI thread the dialog opens at once and blocks until the user closes it. From any
		 * other thread it is queued with asyncExec, so the call returns before the box is seen.
		 */
		private static void open(final int kind, final String title, final String message) {
			final Display display = PlatformUI.getWorkbench().getDisplay();
			final Runnable dialog = () -> MessageDialog.open(kind, WorkbenchHelper.getShell(), title, message, SWT.NONE);
			if (Display.getCurrent() == display) {
				dialog.run();
			} else {
				display.asyncExec(dialog);
			}
		}
	}
}
