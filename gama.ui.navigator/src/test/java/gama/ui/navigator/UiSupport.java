/*
 * Helpers shared by the plug-in tests; they rely on Display.getCurrent and so run on the UI
 * thread. clean empties the workspace between tests, and project creates project directories at
 * any depth. waitUntil, spin and onShell keep the event loop running so that asynchronous jobs and
 * modal dialogs make progress. onShell must be registered before the call that opens its dialog,
 * since that call blocks in the dialog's own loop. find, text and press inspect and operate a
 * shell's widgets, and execute runs a workbench command on a chosen selection.
 */
package gama.ui.navigator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.workspace.manager.WorkspaceModelsManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/** Helpers of the plug-in tests: the workspace, events, dialogs and commands. */
public final class UiSupport {

	private UiSupport() {}

	public static IPath workspace() {
		return ResourcesPlugin.getWorkspace().getRoot().getLocation();
	}

	/** Deletes every project and every directory of the workspace but its metadata. */
	public static void clean() throws CoreException, IOException {
		for (final IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			try {
				project.delete(true, true, null);
			} catch (final CoreException e) {
				// If deleting with contents fails, the project is at least removed from the
				// workspace with its files left on disk, for the directory sweep below to delete.
				project.delete(IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE, null);
			}
		}
		try (Stream<Path> children = Files.list(workspace().toFile().toPath())) {
			// Entries whose names start with a dot, such as the workspace metadata, are kept.
			for (final Path child : children.filter(p -> !p.getFileName().toString().startsWith(".")).toList()) {
				try (Stream<Path> tree = Files.walk(child)) {
					// Reverse order visits children before their parents, so each directory is
					// empty when its turn comes; failures of File.delete are ignored.
					tree.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
		}
	}

	/** Creates and opens a project at that path of the workspace (for instance <code>a/b/P1</code>). */
	public static IProject project(final String relativePath) {
		final File location = workspace().append(relativePath).toFile();
		location.mkdirs();
		// For a/b/P1 the project is named P1 and lives at workspace/a/b/P1, a non-default
		// location; calling this again with the same path returns the existing project.
		return WorkspaceModelsManager.instance.createOrUpdateProject(location.getName(), location);
	}

	public static void waitUntil(final BooleanSupplier condition) {
		final Display display = Display.getCurrent();
		// Fails with a Timed out assertion after 30 seconds.
		final long end = System.currentTimeMillis() + 30_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "Timed out");
			// When no event was waiting, a 20 ms no-op timer is set before sleeping, so the loop
			// wakes up and checks the condition again even if no other event arrives.
			if (!display.readAndDispatch()) { display.timerExec(20, () -> {}); display.sleep(); }
		}
	}

	public static void spin(final long millis) {
		final long end = System.currentTimeMillis() + millis;
		waitUntil(() -> System.currentTimeMillis() >= end);
	}

	/** Runs the action on the first shell whose title is the given one, once it opens. */
	public static void onShell(final String title, final Consumer<Shell> action) {
		final Display display = Display.getCurrent();
		final Runnable[] poll = new Runnable[1];
		// The poll reschedules itself every 50 ms until a visible shell has the title, then runs
		// the action once and stops. Timers fire from whatever event loop is running, including
		// the nested loop of a modal dialog.
		poll[0] = () -> {
			for (final Shell shell : display.getShells()) {
				if (shell.isVisible() && title.equals(shell.getText())) {
					action.accept(shell);
					return;
				}
			}
			display.timerExec(50, poll[0]);
		};
		display.timerExec(50, poll[0]);
	}

	/**
	 * Searches depth-first and lists a matching composite before its matching descendants; the
	 * parent itself is never included.
	 */
	public static <T extends Control> List<T> find(final Composite parent, final Class<T> type) {
		final List<T> result = new ArrayList<>();
		for (final Control child : parent.getChildren()) {
			if (type.isInstance(child)) { result.add(type.cast(child)); }
			if (child instanceof final Composite composite) { result.addAll(find(composite, type)); }
		}
		return result;
	}

	/** The texts of the labels of a shell, joined. */
	public static String text(final Shell shell) {
		return String.join("\n", find(shell, Label.class).stream().map(Label::getText).toList());
	}

	public static void press(final Shell shell, final String button) {
		// Throws NoSuchElementException when no button has exactly that text, mnemonic ampersands
		// included, as in &Next >.
		final Button found = find(shell, Button.class).stream().filter(b -> button.equals(b.getText())).findFirst()
				.orElseThrow();
		// Sending the selection event runs the button's listeners without needing the mouse or the
		// focus.
		found.notifyListeners(SWT.Selection, null);
	}

	/** Executes a command of the workbench with that selection. */
	public static Object execute(final String command, final ISelection selection) throws Exception {
		final IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		// The selection is set as both the current and the menu selection so that handlers reading
		// either one see it; the command runs with no parameters and no trigger event.
		final IEvaluationContext context = handlers.createContextSnapshot(true);
		context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
		context.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, selection);
		return handlers.executeCommandInContext(new ParameterizedCommand(
				PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(command), null), null, context);
	}
}
