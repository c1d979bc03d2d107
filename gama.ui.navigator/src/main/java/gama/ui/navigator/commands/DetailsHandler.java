/*
 * Runs the p2 installation details command, found by its id through WorkbenchHelper, passing on
 * the incoming execution event.
 */
package gama.ui.navigator.commands;

import gama.ui.shared.utils.WorkbenchHelper;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.internal.AbstractEnabledHandler;

/**
 * The Class DetailsHandler.
 */
public class DetailsHandler extends AbstractEnabledHandler {

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		return WorkbenchHelper.runCommand(WorkbenchHelper.getCommand("org.eclipse.equinox.p2.ui.sdk.installationDetails"),
				event);
	}
}
