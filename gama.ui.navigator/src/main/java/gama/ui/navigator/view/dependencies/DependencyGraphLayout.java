/*
 * Lays out a model dependency graph for drawing. Each model and its resources become one sized
 * group, and a Sugiyama layered layout places the groups with its axes swapped, so its layers
 * become left-to-right columns. compute builds the groups, lays out a jgrapht pseudograph without
 * self-loops, derives column centres and a vertical scale, places model and resource cards, routes
 * edges as orthogonal polylines through column gaps, then shifts everything to a 36-unit margin.
 * The monitor is polled throughout, including inside layout callbacks, so cancelling throws
 * OperationCanceledException.
 */
package gama.ui.navigator.view.dependencies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.common.util.URI;
import org.jgrapht.graph.DirectedPseudograph;
import org.jungrapht.visualization.layout.algorithms.SugiyamaLayoutAlgorithm;
import org.jungrapht.visualization.layout.model.LayoutModel;
import org.jungrapht.visualization.layout.model.Rectangle;

/**
 * Computes the layout of a dependency graph. The Sugiyama geometry is transposed into columns and the edges are
 * routed as orthogonal polylines between those columns.
 */
public final class DependencyGraphLayout {
	public record Point(double x, double y) {}

	public record Size(double width, double height) {}

	/**
	 * Map.copyOf takes a snapshot and throws NullPointerException on any null key or value.
	 */
	public record Measurements(Map<URI, Size> models, Map<ModelDependencyGraph.Resource, Size> resources) {
		public Measurements {
			models = Map.copyOf(models);
			resources = Map.copyOf(resources);
		}
	}

	/**
	 * Resource bounds here are relative to the group's top-left corner; compute shifts them to
	 * absolute positions.
	 */
	private record Group(Size size, Map<ModelDependencyGraph.Resource, Bounds> resources) {}

	public record Bounds(double x, double y, double width, double height) {
		/**
		 * Inclusive on all four edges, so a point on the border counts as inside.
		 */
		public Point center() { return new Point(x + width / 2, y + height / 2); }

		public boolean contains(final double px, final double py) {
			return px >= x && px <= x + width && py >= y && py <= y + height;
		}
	}

	/**
	 * Horizontal extent covered by the groups that share one drawn column centre.
	 */
	private record Column(double left, double right) {}

	public record Geometry(ModelDependencyGraph graph, Map<URI, Bounds> cards,
			Map<ModelDependencyGraph.Edge, List<Point>> routes,
			Map<ModelDependencyGraph.Resource, Bounds> resourceCards,
			Map<ModelDependencyGraph.Resource, List<Point>> resourceRoutes, double width, double height) {
		/**
		 * LinkedHashMap copies keep insertion order, so iteration follows the order in which
		 * compute filled the maps.
		 */
		public Geometry {
			cards = Collections.unmodifiableMap(new LinkedHashMap<>(cards));
			final var copiedRoutes = new LinkedHashMap<ModelDependencyGraph.Edge, List<Point>>();
			routes.forEach((edge, route) -> copiedRoutes.put(edge, List.copyOf(route)));
			routes = Collections.unmodifiableMap(copiedRoutes);
			resourceCards = Collections.unmodifiableMap(new LinkedHashMap<>(resourceCards));
			final var copiedResourceRoutes =
					new LinkedHashMap<ModelDependencyGraph.Resource, List<Point>>();
			resourceRoutes.forEach((resource, route) -> copiedResourceRoutes.put(resource, List.copyOf(route)));
			resourceRoutes = Collections.unmodifiableMap(copiedResourceRoutes);
		}
	}

	private DependencyGraphLayout() {}

	/**
	 * Supplies no resource sizes, so it suits graphs whose resource list is empty.
	 */
	public static Geometry compute(final ModelDependencyGraph graph,
			final Map<URI, Size> modelSizes, final IProgressMonitor monitor) {
		return compute(graph, new Measurements(modelSizes, Map.of()), monitor);
	}

	public static Geometry compute(final ModelDependencyGraph graph,
			final Measurements measurements, final IProgressMonitor monitor) {
		final var groups = new LinkedHashMap<URI, Group>();
		final var groupedSizes = new LinkedHashMap<URI, Size>();
		final var resources = new LinkedHashMap<URI, List<ModelDependencyGraph.Resource>>();
		// Resources are bucketed by owner in graph order, which later fixes their slot order
		// inside the group.
		for (final var resource : graph.resources()) {
			resources.computeIfAbsent(resource.owner(), ignored -> new ArrayList<>()).add(resource);
		}
		for (final var uri : graph.nodes().keySet()) {
			checkCanceled(monitor);
			// Every node needs an entry in measurements.models(), and each of its resources an
			// entry in measurements.resources().
			final var group = group(measurements.models().get(uri), resources.getOrDefault(uri, List.of()),
					measurements.resources());
			groups.put(uri, group);
			groupedSizes.put(uri, group.size());
		}

		// Vertices are added sorted by URI string so the layout input does not depend on the node
		// map's order.
		final var jgraph = new DirectedPseudograph<URI, ModelDependencyGraph.Edge>(null, null, false);
		graph.nodes().keySet().stream().sorted(Comparator.comparing(URI::toString))
				.forEach(jgraph::addVertex);
		graph.edges().forEach(edge -> jgraph.addEdge(edge.source(), edge.target(), edge));
		// Self-loops are taken out before the layout runs and are drawn afterwards as a fixed hook
		// above the card.
		final var selfLoops = new ArrayList<ModelDependencyGraph.Edge>();
		for (final var edge : graph.edges()) {
			if (edge.source().equals(edge.target())) {
				selfLoops.add(edge);
				jgraph.removeEdge(edge);
			}
		}
		checkCanceled(monitor);
		final var model = LayoutModel.<URI> builder().graph(jgraph).size(1_000, 1_000).build();
		// threaded(false) runs the layout synchronously, so positions are final when visit
		// returns.
		final var layout = SugiyamaLayoutAlgorithm.<URI, ModelDependencyGraph.Edge> edgeAwareBuilder()
				.threaded(false)
				.separateComponents(false)
				.expandLayout(false)
				.maxLevelCross(8)
				.postStraighten(false)
				.vertexBoundsFunction(v -> {
					checkCanceled(monitor);
					if (v == null) return Rectangle.IDENTITY;
					final var size = groupedSizes.get(v);
					// The rectangle is transposed because the layout's y axis becomes the column
					// axis. A 100x40 group gives a box 68 wide and 140 tall, centred on the
					// vertex.
					return Rectangle.of(-(size.height() + 28) / 2, -(size.width() + 40) / 2,
							size.height() + 28, size.width() + 40);
				})
				.edgeComparator((a, b) -> {
					// Ordering edges by source then target string keeps crossing reduction
					// deterministic.
					checkCanceled(monitor);
					final var c = a.source().toString().compareTo(b.source().toString());
					return c == 0 ? a.target().toString().compareTo(b.target().toString()) : c;
				})
				.build();
		// A lone vertex is placed at the origin directly instead of running the Sugiyama layout.
		if (jgraph.vertexSet().size() == 1) {
			model.set(jgraph.vertexSet().iterator().next(), 0, 0);
		} else {
			layout.visit(model);
		}
		checkCanceled(monitor);

		final var articulations = new LinkedHashMap<ModelDependencyGraph.Edge, List<Point>>();
		// Both maps are keyed by the layout's y, which becomes the column; the first holds the
		// widest group per column, the second the vertices in it.
		final var maxWidthsByX = new TreeMap<Double, Double>();
		final var layerVerticesByX = new TreeMap<Double, List<URI>>();
		for (final var uri : jgraph.vertexSet()) {
			final var point = model.get(uri);
			maxWidthsByX.merge(point.y, groupedSizes.get(uri).width(), Math::max);
			layerVerticesByX.computeIfAbsent(point.y, k -> new ArrayList<>()).add(uri);
		}
		for (final var edge : jgraph.edgeSet()) {
			// Articulation points are transposed: the layout's y becomes the column coordinate and its x the
			// position inside the column.
			final var points = layout.getEdgeArticulationFunction().apply(edge).stream()
					.map(point -> new Point(point.y, point.x))
					.toList();
			articulations.put(edge, points);
			// Bends in layers without any vertex still get a column, with width 0, so the edge has
			// a slot to pass through.
			points.forEach(point -> maxWidthsByX.putIfAbsent(point.x(), 0.0));
		}

		final var columnCenters = new LinkedHashMap<Double, Double>();
		double columnX = 0;
		// TreeMap order places columns left to right, each at least 12 wide with a 56 gap. Widths
		// 100, 0 and 80 give centres 50, 162 and 264.
		for (final var entry : maxWidthsByX.entrySet()) {
			final var width = Math.max(12, entry.getValue());
			columnCenters.put(entry.getKey(), columnX + width / 2);
			columnX += width + 56;
		}
		// The scale turns the layout's in-column coordinate into drawing y, taking the smallest
		// factor that keeps neighbours in a column 24 apart. Heights 40 and 60 with a layout gap
		// of 100 give (20+30+24)/100 = 0.74.
		double scale = 0;
		for (final var vertices : layerVerticesByX.values()) {
			vertices.sort(Comparator.comparingDouble(v -> model.get(v).x));
			for (int i = 1; i < vertices.size(); ++i) {
				final var previous = vertices.get(i - 1);
				final var next = vertices.get(i);
				final var delta = model.get(next).x - model.get(previous).x;
				// Vertices at the same layout position are skipped, so nothing is divided by zero.
				if (delta > 0) {
					scale = Math.max(scale,
							(groupedSizes.get(previous).height() / 2 + groupedSizes.get(next).height() / 2 + 24)
									/ delta);
				}
			}
		}
		// With resources, groups are taller, so bends crossing a vertex's column must also clear
		// half its group height plus 12.
		if (!graph.resources().isEmpty()) {
			for (final var route : articulations.values()) {
				for (final var point : route) {
					for (final var vertex : layerVerticesByX.getOrDefault(point.x(), List.of())) {
						final double across = Math.abs(point.y() - model.get(vertex).x);
						if (across > 1.0e-8) {
							scale = Math.max(scale, (groupedSizes.get(vertex).height() / 2 + 12) / across);
						}
					}
				}
			}
		}
		// No constraint applied, as with one vertex per column, so a fixed factor is used.
		if (scale == 0) {
			scale = 0.25;
		}

		final var cards = new LinkedHashMap<URI, Bounds>();
		final var resourceCards =
				new LinkedHashMap<ModelDependencyGraph.Resource, Bounds>();
		final var routes = new LinkedHashMap<ModelDependencyGraph.Edge, List<Point>>();
		var columns = new LinkedHashMap<Double, Column>();
		var minX = Double.POSITIVE_INFINITY;
		var minY = Double.POSITIVE_INFINITY;
		for (final var uri : jgraph.vertexSet()) {
			final var point = model.get(uri);
			final var size = groupedSizes.get(uri);
			// The whole group is centred on its column centre horizontally and on its scaled
			// layout position vertically.
			final var ownerBounds = new Bounds(columnCenters.get(point.y) - size.width() / 2,
					point.x * scale - size.height() / 2, size.width(), size.height());
			final var modelSize = measurements.models().get(uri);
			// The model card is the top band of the group, centred in it; the group is at least as
			// wide as the model, so the card stays inside.
			cards.put(uri,
					new Bounds(ownerBounds.center().x() - modelSize.width() / 2, ownerBounds.y(),
							modelSize.width(), modelSize.height()));
			groups.get(uri)
					.resources()
					.forEach((resource, bounds) -> resourceCards.put(resource, new Bounds(
							ownerBounds.x() + bounds.x(), ownerBounds.y() + bounds.y(), bounds.width(),
							bounds.height())));
			// Groups whose centres share an x merge into one column spanning the widest extent,
			// used later to place vertical edge segments.
			columns.merge(ownerBounds.center().x(),
					new Column(ownerBounds.x(), ownerBounds.x() + ownerBounds.width()),
					(a, b) -> new Column(Math.min(a.left(), b.left()), Math.max(a.right(), b.right())));
			// Smallest coordinates of cards and, below, of route points, used to shift everything
			// to the margin.
			minX = Math.min(minX, ownerBounds.x());
			minY = Math.min(minY, ownerBounds.y());
		}
		for (final var edge : graph.edges()) {
			checkCanceled(monitor);
			final var from = cards.get(edge.source());
			final var to = cards.get(edge.target());
			final var route = new ArrayList<Point>();
			if (selfLoops.contains(edge)) {
				// The loop leaves the card's right side at mid-height, goes 35 right, rises to
				// topY, and comes back down onto the top centre.
				final double topY = from.y() - (graph.resources().isEmpty() ? 25 : 12);
				route.add(new Point(from.x() + from.width(), from.y() + from.height() / 2));
				route.add(new Point(from.x() + from.width() + 35, from.y() + from.height() / 2));
				route.add(new Point(from.x() + from.width() + 35, topY));
				route.add(new Point(from.x() + from.width() / 2, topY));
				route.add(new Point(from.x() + from.width() / 2, from.y()));
			} else {
				for (final var point : articulations.get(edge)) {
					// Column coordinates map to drawn column centres and in-column coordinates are
					// multiplied by the same scale as the cards.
					route.add(new Point(columnCenters.get(point.x()), point.y() * scale));
				}
				// With no usable bends the edge falls back to a straight centre-to-centre line
				// before routing.
				if (route.size() < 2) {
					route.clear();
					route.add(from.center());
					route.add(to.center());
				}
				// Articulation points may run from target to source; the list is reversed when its
				// first point is farther from the source centre than its last.
				if (distance(route.getFirst(), from.center()) > distance(route.getLast(), from.center())) {
					Collections.reverse(route);
				}
				// Endpoints become card centres here; routeThroughColumns then moves them to the
				// facing card sides.
				route.set(0, from.center());
				route.set(route.size() - 1, to.center());
				final var resolved = routeThroughColumns(route, from, to, columns);
				route.clear();
				route.addAll(resolved);
			}
			for (final var point : route) {
				minX = Math.min(minX, point.x());
				minY = Math.min(minY, point.y());
			}
			routes.put(edge, route);
		}
		// Left and top margins are 36; the matching right and bottom margins are added to the
		// returned size.
		final double offsetX = 36 - minX;
		final double offsetY = 36 - minY;
		cards.replaceAll((k, v) -> new Bounds(v.x() + offsetX, v.y() + offsetY, v.width(), v.height()));
		resourceCards.replaceAll(
				(k, v) -> new Bounds(v.x() + offsetX, v.y() + offsetY, v.width(), v.height()));
		routes.replaceAll((k, route) -> route.stream()
				.map(point -> new Point(point.x() + offsetX, point.y() + offsetY))
				.toList());
		final var resourceRoutes =
				new LinkedHashMap<ModelDependencyGraph.Resource, List<Point>>();
		for (final var entry : resourceCards.entrySet()) {
			checkCanceled(monitor);
			final var owner = cards.get(entry.getKey().owner());
			final var card = entry.getValue();
			// Each resource hangs off a connector that drops 8 below the model card, runs to 8
			// left of the resource card, descends to its middle and enters its left edge.
			final double connectorY = owner.y() + owner.height() + 8;
			resourceRoutes.put(entry.getKey(), List.of(
					new Point(owner.center().x(), owner.y() + owner.height()),
					new Point(owner.center().x(), connectorY),
					new Point(card.x() - 8, connectorY),
					new Point(card.x() - 8, card.center().y()),
					new Point(card.x(), card.center().y())));
		}
		// The canvas extent is the furthest right and bottom reached by cards, resource cards and
		// edge routes.
		double width = 0;
		double height = 0;
		for (final var box : cards.values()) {
			width = Math.max(width, box.x() + box.width());
			height = Math.max(height, box.y() + box.height());
		}
		for (final var box : resourceCards.values()) {
			width = Math.max(width, box.x() + box.width());
			height = Math.max(height, box.y() + box.height());
		}
		for (final var route : routes.values()) {
			for (final var point : route) {
				// Any NaN or infinite coordinate aborts the layout rather than producing an
				// unusable drawing.
				if (!Double.isFinite(point.x()) || !Double.isFinite(point.y())) {
					throw new IllegalStateException("Invalid edge layout");
				}
				width = Math.max(width, point.x());
				height = Math.max(height, point.y());
			}
		}
		for (final var box : cards.values()) {
			if (!Double.isFinite(box.x()) || !Double.isFinite(box.y())) {
				throw new IllegalStateException("Invalid node layout");
			}
		}
		return new Geometry(graph, cards, routes, resourceCards, resourceRoutes, width + 36,
				height + 36);
	}

	/**
	 * Resources sit under the model card in one column, or two when there are more than four; all
	 * rows share the tallest height. A 100x40 model with five 60x20 resources gives 164x136.
	 */
	private static Group group(final Size model,
			final List<ModelDependencyGraph.Resource> resources,
			final Map<ModelDependencyGraph.Resource, Size> sizes) {
		if (resources.isEmpty()) return new Group(model, Map.of());
		// More than four resources switch to two columns, filled alternately by index.
		final int columns = resources.size() > 4 ? 2 : 1;
		final double[] columnWidths = new double[columns];
		double rowHeight = 0;
		for (int index = 0; index < resources.size(); ++index) {
			final var size = sizes.get(resources.get(index));
			columnWidths[index % columns] = Math.max(columnWidths[index % columns], size.width());
			rowHeight = Math.max(rowHeight, size.height());
		}
		// 20 separates the model from the first row, rows are 8 apart, and the trailing gap after
		// the last row is subtracted.
		final double height = model.height() + 20
				+ (int) Math.ceil((double) resources.size() / columns) * (rowHeight + 8) - 8;
		final double width = Math.max(model.width(),
				24 + columnWidths[0] + (columns == 2 ? columnWidths[1] + 20 : 0));
		final var boxes = new LinkedHashMap<ModelDependencyGraph.Resource, Bounds>();
		for (int i = 0; i < resources.size(); ++i) {
			final var resource = resources.get(i);
			final var size = sizes.get(resource);
			boxes.put(resource,
					new Bounds(24 + (i % columns == 0 ? 0 : columnWidths[0] + 20),
							model.height() + 20 + (i / columns) * (rowHeight + 8), size.width(),
							rowHeight));
		}
		return new Group(new Size(width, height), boxes);
	}

	private static void checkCanceled(final IProgressMonitor monitor) {
		if (monitor.isCanceled()) throw new OperationCanceledException();
	}

	private static double distance(final Point a, final Point b) {
		return Math.hypot(a.x() - b.x(), a.y() - b.y());
	}

	/**
	 * Each consecutive point pair becomes a horizontal, vertical, horizontal dogleg. The vertical
	 * runs mid-gap between the two columns, or 35 right of the column when both points share it. A
	 * source column spanning 0..100 and a target spanning 156..236 give routeX 128.
	 */
	private static List<Point> routeThroughColumns(final List<Point> points,
			final Bounds source, final Bounds target, final Map<Double, Column> columns) {
		final var route = new ArrayList<Point>();
		for (int i = 1; i < points.size(); ++i) {
			final var from = points.get(i - 1);
			final var to = points.get(i);
			final boolean sameColumn = from.x() == to.x();
			final boolean forward = from.x() <= to.x();
			// Bend-only layers have no Column entry and are treated as zero-width at their own x.
			final var start = columns.getOrDefault(from.x(), new Column(from.x(), from.x()));
			final var end = columns.getOrDefault(to.x(), new Column(to.x(), to.x()));
			final double routeX = sameColumn ? start.right() + 35
					: forward ? (start.right() + end.left()) / 2 : (start.left() + end.right()) / 2;
			// The first segment leaves the source side facing the direction of travel; the last
			// enters the target's left side only for a forward move between columns.
			final var fromPoint = i == 1 ? new Point(forward ? source.x() + source.width() : source.x(), from.y())
					: from;
			final var toPoint = i == points.size() - 1
					? new Point(!sameColumn && forward ? target.x() : target.x() + target.width(), to.y())
					: to;
			addPoint(route, fromPoint);
			addPoint(route, new Point(routeX, from.y()));
			addPoint(route, new Point(routeX, to.y()));
			addPoint(route, toPoint);
		}
		return route;
	}

	private static void addPoint(final List<Point> points, final Point point) {
		// Consecutive equal points are dropped, so segments of zero length are not kept in the
		// route.
		if (points.isEmpty() || !points.getLast().equals(point)) points.add(point);
	}

}
