/*
 * Navigator element that stands for one workspace resource; it is named after the resource and
 * adapts to it, so workbench actions on the tree reach that resource.
 */
package gama.ui.navigator.view.contents;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;

/** A workspace resource in the navigator tree; it adapts to its resource. */
public abstract class WrappedResource<P, R extends IResource> extends VirtualContent<P> implements IAdaptable {

	private final R resource;

	public WrappedResource(final P parent, final R resource) {
		super(parent, resource.getName());
		this.resource = resource;
	}

	public R getResource() { return resource; }

	public void setParent(final P parent) { setParentContent(parent); }

	@Override
	public <T> T getAdapter(final Class<T> adapter) {
		// The resource itself answers when it is an instance of the requested type, as for
		// IResource. Otherwise the resource's own adapters are asked.
		return adapter.isInstance(resource) ? adapter.cast(resource) : resource.getAdapter(adapter);
	}
}
