/*
 * Command handler that opens the Dependencies view for the first selected element when that
 * element adapts to a file ModelDependencyService accepts as a model.
 */
package gama.ui.navigator.commands;

import gama.ui.navigator.view.dependencies.DependenciesView;
import gama.ui.navigator.view.dependencies.ModelDependencyService;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/** Shows the Dependencies view on the selected model file. */
public final class ShowDependenciesHandler extends AbstractHandler {

	@Override
	public Object execute(final ExecutionEvent event) {
		if (HandlerUtil.getCurrentSelection(event) instanceof final IStructuredSelection selection) {
			// Only the first element counts. Adapters.adapt gives null when it cannot adapt, and
			// that null is what isModel then receives.
			final IFile file = Adapters.adapt(selection.getFirstElement(), IFile.class);
			if (ModelDependencyService.isModel(file)) { DependenciesView.show(file); }
		}
		// Handlers return null when they have no result.
		return null;
	}
}
