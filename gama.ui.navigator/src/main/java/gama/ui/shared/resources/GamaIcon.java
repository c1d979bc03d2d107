/*
 * Turns a bundle icon name into a descriptor and, on demand, into an image held in the JFace image
 * registry.
 */
package gama.ui.shared.resources;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.graphics.Image;

/**
 * An icon of the bundle, read from <code>icons/&lt;name&gt;.png</code>. Its image is shared and cached: callers never
 * dispose it.
 */
public final class GamaIcon {

	private static final String PLUGIN = "gama.ui.navigator";

	private final String key;
	private final ImageDescriptor descriptor;

	private GamaIcon(final String name) {
		key = PLUGIN + "/" + name;
		// A missing file gives the missing-image descriptor instead of a failure.
		descriptor = ResourceLocator.imageDescriptorFromBundle(PLUGIN, "icons/" + name + ".png")
				.orElse(ImageDescriptor.getMissingImageDescriptor());
	}

	public static GamaIcon named(final String name) {
		// Each call builds a new object. Sharing comes from the registry key, so equal names give
		// the same image.
		return new GamaIcon(name);
	}

	public ImageDescriptor descriptor() {
		return descriptor;
	}

	public Image image() {
		final ImageRegistry registry = JFaceResources.getImageRegistry();
		// Registers the descriptor under the key on first use; the registry then creates the image
		// once and owns it.
		if (registry.getDescriptor(key) == null) { registry.put(key, descriptor); }
		return registry.get(key);
	}
}
