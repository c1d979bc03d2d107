/*
 * Asks whether to import from a ZIP archive or from disk, finds a destination folder from the
 * current navigator selection, and opens the matching import wizard on it. execute asks the
 * question first, then calls destination. It builds a wizard only when the user picked an import
 * source and a destination was found. destination uses the selected folder, or the parent of a
 * selected file, when that folder is accessible. Otherwise it asks the user to pick one accessible
 * project.
 */
package gama.ui.navigator.commands;

import gama.ui.navigator.view.contents.TopLevelFolder;
import gama.ui.navigator.view.contents.UserGroupFolder;
import gama.ui.navigator.view.contents.WrappedResource;
import gama.ui.navigator.wizards.ZipImportWizard;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.wizards.datatransfer.FileSystemImportWizard;

public final class ChooseFileImportHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		// The button indexes are 0 Cancel, 1 Archive and 2 Disk, and Disk is the default button;
		// open returns the index of the pressed button.
		final int selected = new MessageDialog(window.getShell(), "Import Individual File", null,
				"Choose individual files from disk or a ZIP archive", MessageDialog.QUESTION,
				new String[] { "Cancel", "Archive", "Disk" }, 2).open();
		// Both Cancel and closing the dialog without pressing a button end the command before
		// anything else is asked.
		if (selected == 0 || selected == -1)
			return null;
		final ISelection selection = HandlerUtil.getCurrentSelection(event);
		final Object selectedElement = selection instanceof IStructuredSelection structuredSelection
				? structuredSelection.getFirstElement()
				: null;
		final IContainer destination = destination(window.getShell(), selectedElement);
		if (destination == null)
			return null;

		// Only 1 (Archive) or 2 (Disk) can reach this line; the chosen wizard gets the destination
		// as its selection.
		final var wizard = selected == 1 ? new ZipImportWizard() : new FileSystemImportWizard();
		wizard.init(window.getWorkbench(), new StructuredSelection(destination));
		new WizardDialog(window.getShell(), wizard).open();
		return null;
	}

	private static IContainer destination(final Shell shell, final Object selectedElement) {
		final IResource selectedResource = Adapters.adapt(selectedElement, IResource.class);
		// A selected file maps to its parent folder; the workspace root is turned into null, so
		// choosing it leads to the project list below.
		var container = selectedResource instanceof IFile file ? file.getParent()
				: selectedResource instanceof IContainer folder && !(folder instanceof IWorkspaceRoot) ? folder : null;
		// Closed projects and folders that no longer exist fail isAccessible, so the user is asked
		// for a project instead.
		if (container != null && container.isAccessible())
			return container;

		// The candidate projects depend on what was selected: the projects of a TopLevelFolder,
		// all projects of a UserGroupFolder, and every workspace project otherwise.
		final var projects = selectedElement instanceof TopLevelFolder folder
				? Arrays.stream(folder.getProjects()).map(WrappedResource::getResource).toArray(IProject[]::new)
				: selectedElement instanceof UserGroupFolder group
						? group.getAllProjects().stream().map(WrappedResource::getResource).toArray(IProject[]::new)
						: ResourcesPlugin.getWorkspace().getRoot().getProjects();
		// Closed projects are dropped and the rest are sorted ignoring case, so "beta" and "Alpha"
		// are listed as Alpha, beta.
		final var projectChoices = Arrays.stream(projects)
				.filter(IResource::isAccessible)
				.sorted(Comparator.comparing(IResource::getName, String.CASE_INSENSITIVE_ORDER))
				.toArray(IProject[]::new);
		if (projectChoices.length == 0) {
			MessageDialog.openInformation(shell, "Import Individual File",
					"No open projects are available in this destination. Create or open a project before importing files.");
			return null;
		}
		final var dialog = new ElementListSelectionDialog(shell, new LabelProvider() {
			@Override
			public String getText(final Object element) {
				return ((IProject) element).getName();
			}
		});
		dialog.setTitle("Import Destination");
		dialog.setMessage("Choose the project to import files into:");
		dialog.setMultipleSelection(false);
		dialog.setElements(projectChoices);
		// A cancelled dialog returns null, and execute then stops without opening a wizard.
		return dialog.open() == Window.OK ? (IProject) dialog.getFirstResult() : null;
	}
}
