/*
 * Keeps one wrapper per workspace project in a static cache shared by every manager, so the tree
 * reuses the same object for a project.
 */
package gama.ui.navigator.view.contents;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/** Wraps workspace resources, so that one object stands for a resource across reorganisations. */
public class ResourceManager {

	public static final Cache<IResource, WrappedResource<?, ?>> cache = CacheBuilder.newBuilder().build();

	/** The cached wrapper of the project, created below the parent when absent. */
	public WrappedResource<?, ?> wrap(final VirtualContent<?> parent, final IResource resource) {
		// The resource must be a project. The parent matters only on creation, so later calls with
		// another parent return the existing wrapper unchanged.
		return cache.asMap().computeIfAbsent(resource, r -> new WrappedProject(parent, (IProject) r));
	}
}
