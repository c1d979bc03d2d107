/*
 * Base for additions that an initialize call registers; subclasses may throw reflection
 * exceptions.
 */
package gama.api.additions;

/** The additions that a plug-in registers when it is initialized. */
public abstract class AbstractGamlAdditions {

	public abstract void initialize() throws SecurityException, NoSuchMethodException;
}
