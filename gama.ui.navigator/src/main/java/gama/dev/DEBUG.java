/*
 * Prints debugging messages as lines on the standard error stream.
 */
package gama.dev;

/** Debugging output. */
public final class DEBUG {

	private DEBUG() {}

	/** Writes the line on the standard error. */
	public static void ERR(final String message) {
		System.err.println(message);
	}
}
