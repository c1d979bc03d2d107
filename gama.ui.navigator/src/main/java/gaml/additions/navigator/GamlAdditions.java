/*
 * Subclass of AbstractGamlAdditions whose initialize override does nothing.
 */
package gaml.additions.navigator;

import gama.api.additions.AbstractGamlAdditions;

/**
 * The Class GamlAdditions.
 */
public class GamlAdditions extends AbstractGamlAdditions {

	/**
	 * The empty body never throws its declared exceptions.
	 */
	@Override
	public void initialize() throws SecurityException, NoSuchMethodException {}

}
