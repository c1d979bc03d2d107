/*
 * Static helpers over the workbench: finding the window, page and shell with fallbacks, looking up
 * and running commands, scheduling UI jobs and refreshing the navigator view. The page and shell
 * helpers build on getWindow, so they share its fallback order.
 */
package gama.ui.shared.utils;

import gama.ui.navigator.view.NavigatorView;

import java.util.function.Consumer;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.CommandException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.progress.UIJob;

/** Access to the workbench: its window, page and shell, its commands, and jobs run in the UI thread. */
public final class WorkbenchHelper {

	private WorkbenchHelper() {}

	public static Command getCommand(final String id) {
		return PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(id);
	}

	/** Runs the command with the context of the event and returns its result. */
	public static Object runCommand(final Command command, final ExecutionEvent event) throws ExecutionException {
		final IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		try {
			// Running in the event's evaluation context lets the handler see the same selection
			// and variables as the caller. Without such a context, the current workbench state is
			// used.
			return event.getApplicationContext() instanceof final IEvaluationContext context
					? handlers.executeCommandInContext(new ParameterizedCommand(command, null), null, context)
					: handlers.executeCommand(new ParameterizedCommand(command, null), null);
		} catch (final ExecutionException e) {
			throw e;
		} catch (final CommandException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
	}

	public static IWorkbenchWindow getWindow() {
		final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Falls back to the first window when none is active, for example while the workbench has
		// no focus. Returns null when no window exists.
		if (window != null) return window;
		final IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
		return windows.length == 0 ? null : windows[0];
	}

	public static Shell getShell() {
		final IWorkbenchWindow window = getWindow();
		// Without a window, the active shell of the default display is used, and that may be null.
		return window != null ? window.getShell() : Display.getDefault().getActiveShell();
	}

	/** The active page of the workbench. */
	public static IWorkbenchPage getPage() {
		final IWorkbenchWindow window = getWindow();
		return window == null ? null : window.getActivePage();
	}

	/** Schedules, after the given delay in milliseconds, a UI job of that name. */
	public static void runInUI(final String name, final int delay, final Consumer<IProgressMonitor> runner) {
		new UIJob(name) {
			@Override
			public IStatus runInUIThread(final IProgressMonitor monitor) {
				// The job reports OK once the runner returns; the runner has no way to report a
				// status of its own.
				runner.accept(monitor);
				return Status.OK_STATUS;
			}
		}.schedule(delay);
	}

	/** Refreshes the navigator view when it is open. */
	public static void refreshNavigator() {
		final IWorkbenchPage page = getPage();
		// findView gives null when the view is not open in the page, and then nothing happens.
		if (page != null && page.findView(NavigatorView.ID) instanceof final NavigatorView navigator) {
			navigator.refresh();
		}
	}
}
