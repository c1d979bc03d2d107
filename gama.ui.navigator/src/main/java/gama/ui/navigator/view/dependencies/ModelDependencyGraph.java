package gama.ui.navigator.view.dependencies;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;

/** Immutable import graph around a focus model. */
public record ModelDependencyGraph(
	URI focus,
	Map<URI, ModelDependencyGraph.Node> nodes,
	List<ModelDependencyGraph.Edge> edges,
	List<ModelDependencyGraph.Resource> resources) {

	public enum State { AVAILABLE, WARNING, ERROR, MISSING }

	/** A resource file attached to its owner model. */
	public record Resource(URI owner, Node file) {}

	/**
	 * List.copyOf snapshots the diagnostics and throws on null entries.
	 */
	public record Node(URI uri, String name, String path, State state, List<String> diagnostics) {
		public Node {
			diagnostics = List.copyOf(diagnostics);
		}
	}

	public record Edge(URI source, URI target, String alias, int line) {}

	/** Creates a graph without resources. */
	public ModelDependencyGraph(final URI focus, final Map<URI, Node> nodes, final List<Edge> edges) {
		this(focus, nodes, edges, List.of());
	}

	/**
	 * Nodes keep insertion order, which fixes the order used by the layout. Edges and resources
	 * are copied with List.copyOf, which throws on null entries.
	 */
	public ModelDependencyGraph {
		nodes = Collections.unmodifiableMap(new LinkedHashMap<>(nodes));
		edges = List.copyOf(edges);
		resources = List.copyOf(resources);
	}

	/** True when any node is not in the AVAILABLE state. */
	public boolean incomplete() { return nodes.values().stream().anyMatch(n -> n.state() != State.AVAILABLE); }
}
