/*
 * Normalises model file URIs so that differently encoded spellings of one file compare equal.
 */
package gaml.compiler.resource;

import org.eclipse.emf.common.util.URI;

/** Services on the URIs of model files. */
public final class GamlResourceServices {

	private GamlResourceServices() {}

	/**
	 * One encoded form for one file: a platform URI is rebuilt from its decoded platform string, a file URI from its
	 * decoded path; any other URI is returned unchanged.
	 */
	public static URI properlyEncodedURI(final URI uri) {
		// Decoding first and encoding again makes a URI written with %20 and one written with a
		// space come out identical.
		if (uri.isPlatformResource()) return URI.createPlatformResourceURI(uri.toPlatformString(true), true);
		if (uri.isFile()) return URI.createFileURI(uri.toFileString());
		return uri;
	}
}
