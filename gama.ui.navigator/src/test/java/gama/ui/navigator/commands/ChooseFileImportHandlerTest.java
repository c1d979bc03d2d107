/*
 * Plug-in tests of the import-file command. They check which wizard it opens for each answer,
 * which destination it fills in, which projects it offers for a group, and what it says when no
 * project is open. Each test registers shell handlers first, then executes the command through
 * UiSupport.execute with a chosen selection. The handlers answer the question, record what the
 * following dialog shows and close it.
 */
package gama.ui.navigator.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.ui.navigator.UiSupport;
import gama.ui.navigator.view.contents.NavigatorRoot;
import gama.ui.navigator.view.contents.ResourceManager;
import gama.ui.navigator.view.contents.TopLevelFolder;
import gama.ui.navigator.wizards.ZipImportWizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.wizards.datatransfer.FileSystemImportWizard;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The "Import Individual File..." command and the destination it chooses. */
class ChooseFileImportHandlerTest {

	private static final String COMMAND = "gama.ui.navigator.commands.importFile";

	@BeforeEach
	@AfterEach
	void clean() throws Exception {
		UiSupport.clean();
	}

	/** Runs the command, answers its first question, and returns the wizard and destination shown. */
	private static List<Object> run(final ISelection selection, final String answer) throws Exception {
		final List<Object> seen = new ArrayList<>();
		// Both handlers are registered before the command runs: the first answers the question
		// dialog and the second catches the wizard dialog.
		UiSupport.onShell("Import Individual File", shell -> UiSupport.press(shell, answer));
		UiSupport.onShell("Import", shell -> {
			seen.add(((WizardDialog) shell.getData()).getCurrentPage().getWizard());
			// Combo texts, then Text texts, are joined with | and closed with |, so the checks
			// below match a whole field value rather than part of a longer one.
			seen.add(String.join("|", UiSupport.find(shell, Combo.class).stream().map(Combo::getText).toList()) + "|"
					+ String.join("|", UiSupport.find(shell, Text.class).stream().map(Text::getText).toList()) + "|");
			shell.close();
		});
		UiSupport.execute(COMMAND, selection);
		// The list stays empty when the wizard never opened, so the get calls on it then fail the
		// test.
		return seen;
	}

	@Test
	void diskAndArchiveOpenTheirWizardOnTheDestination() throws Exception {
		final IProject project = UiSupport.project("P");
		project.getFolder("includes").create(true, true, null);
		final IFile file = project.getFile("includes/data.csv");
		file.create(new byte[0], true, false, null);
		// A selected file gives its parent folder as the destination: data.csv in P/includes
		// yields P/includes.
		final List<Object> disk = run(new StructuredSelection(file), "Disk");
		assertInstanceOf(FileSystemImportWizard.class, disk.get(0));
		assertTrue(((String) disk.get(1)).contains("|P/includes|"), (String) disk.get(1));
		// A selected folder is itself the destination, and Archive opens the zip wizard instead of
		// the file-system one.
		final List<Object> archive = run(new StructuredSelection(project.getFolder("includes")), "Archive");
		assertInstanceOf(ZipImportWizard.class, archive.get(0));
		assertTrue(((String) archive.get(1)).contains("|P/includes|"), (String) archive.get(1));
	}

	@Test
	void aFolderOrGroupListsOnlyItsOpenProjects() throws Exception {
		UiSupport.project("g/P1");
		// P2 is closed, so the group holds one open and one closed project, and Other lies outside
		// the group.
		UiSupport.project("g/P2").close(null);
		UiSupport.project("Other");
		final TopLevelFolder user = Arrays.stream(NavigatorRoot.getInstance().getWorkspaceFolders())
				.filter(f -> "user".equals(f.getContributionId())).findFirst().orElseThrow();
		// The children are built explicitly, and the group g is taken to be the first child of the
		// user folder.
		user.initializeChildren();
		final Object group = user.getNavigatorChildren()[0];
		final List<Integer> listed = new ArrayList<>();
		UiSupport.onShell("Import Individual File", shell -> UiSupport.press(shell, "Disk"));
		UiSupport.onShell("Import Destination", shell -> {
			// The dialog's list fills its table asynchronously.
			final Table table = UiSupport.find(shell, Table.class).getFirst();
			UiSupport.waitUntil(() -> table.getItemCount() > 0);
			// The extra 200 ms lets the asynchronous fill finish, so the count is final rather
			// than a first batch.
			UiSupport.spin(200);
			listed.add(table.getItemCount());
			shell.close();
		});
		UiSupport.execute(COMMAND, new StructuredSelection(group));
		// Only P1 is listed: the closed P2 and Other, which is outside the group, are left out.
		assertEquals(List.of(1), listed);
		// A wrapped project adapts to its project, which is the destination.
		final Object wrapped = ResourceManager.cache.getIfPresent(UiSupport.project("Other"));
		assertTrue(((String) run(new StructuredSelection(wrapped), "Disk").get(1)).contains("|Other|"));
	}

	@Test
	void withoutOpenProjectsTheMessageSaysSo() throws Exception {
		final List<String> messages = new ArrayList<>();
		UiSupport.onShell("Import Individual File", shell -> {
			UiSupport.press(shell, "Disk");
			// Registered only after the answer, this handler catches the second shell with the
			// same title, the information message.
			UiSupport.onShell("Import Individual File", info -> {
				messages.add(UiSupport.text(info));
				info.close();
			});
		});
		// An empty selection in a workspace that clean has emptied leaves no destination at all.
		UiSupport.execute(COMMAND, StructuredSelection.EMPTY);
		assertTrue(messages.getFirst().contains("No open projects are available"), messages.toString());
	}
}
