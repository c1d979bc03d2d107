package gama.ui.navigator.commands;

import gaml.compiler.transition.GamlFileProcessor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IResource;

/**
 * Efficiently tests whether a GAMA files needs migration.
 */
public class NeedsConversionTester extends PropertyTester {

	// Keeps only the latest result for each file, invalidated when the file is modified.
	/**
	 * The Entry record.
	 *
	 * @param lastModified
	 *            the last modified
	 * @param result
	 *            the result
	 */
	private record Entry(long lastModified, boolean result) {}

	/**
	 * Static, so the cache is shared by every tester instance. It is keyed by absolute path and
	 * entries are never removed. The concurrent map allows tests to run at the same time.
	 */
	private static final Map<Path, Entry> CACHE = new ConcurrentHashMap<>();

	private static final GamlFileProcessor PROCESSOR = new GamlFileProcessor();

	/**
	 * Performs the test operation.
	 *
	 * @param receiver
	 *            the receiver
	 * @param property
	 *            the property
	 * @param args
	 *            the args
	 * @param expectedValue
	 *            the expected value
	 * @return true, if successful
	 */
	@Override
	public boolean test(final Object receiver, final String property, final Object[] args, final Object expectedValue) {
		// A resource with no local file-system location never needs conversion.
		if (!(receiver instanceof IResource resource) || resource.getLocation() == null) return false;
		final Path location = resource.getLocation().toFile().toPath();
		// Containers delegate to the processor with check as a callback, so each file inside is
		// cached on its own.
		if (resource.getType() == IResource.FILE)
			return check(location);
		try {
			return PROCESSOR.hasFilesToConvert(location, NeedsConversionTester::check);
		} catch (final IOException exception) {
			// An I/O failure while scanning a container reads as nothing to convert.
			return false;
		}
	}

	private static boolean check(final Path location) {
		// The entry is reused only when the timestamp is exactly equal, so any change, including
		// going back to an older time, forces a new check.
		final long lastModified = location.toFile().lastModified();
		final Entry previous = CACHE.get(location);
		if (previous != null && previous.lastModified() == lastModified) return previous.result();
		final boolean result = PROCESSOR.needsConversion(location);
		// Not atomic with the get above, so two callers may both compute. The last write wins,
		// which only costs a repeated check.
		CACHE.put(location, new Entry(lastModified, result));
		return result;
	}
}
