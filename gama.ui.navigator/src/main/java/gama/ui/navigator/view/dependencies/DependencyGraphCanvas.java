/*
 * Draws a laid-out graph of model files and the resource files they use on an SWT canvas, and lets
 * the user pan, zoom, hover, move between cards with the arrow keys and open files. A caller sizes
 * the cards with measure, builds a Geometry from those sizes, then passes it to setGeometry.
 * setGeometry indexes every card under an Item key in the items and nodes maps. Hit testing,
 * tooltips, keyboard navigation and painting all read those maps. Painting maps geometry
 * coordinates to the screen as world times zoom plus pan, and hit and keyDown apply the inverse of
 * that mapping. Colors are rebuilt on each theme change and are disposed with the fonts when the
 * widget is disposed.
 */
package gama.ui.navigator.view.dependencies;

import gama.ui.application.workbench.ThemeHelper;
import gama.ui.navigator.view.contents.VirtualContent;
import gama.ui.navigator.view.dependencies.DependencyGraphLayout.Bounds;
import gama.ui.navigator.view.dependencies.DependencyGraphLayout.Geometry;
import gama.ui.navigator.view.dependencies.DependencyGraphLayout.Measurements;
import gama.ui.navigator.view.dependencies.DependencyGraphLayout.Point;
import gama.ui.navigator.view.dependencies.DependencyGraphLayout.Size;
import gama.ui.navigator.view.dependencies.ModelDependencyGraph.Node;
import gama.ui.shared.resources.GamaColors;
import gama.ui.shared.resources.GamaIcon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;

/** Interactive SWT canvas that renders and operates a {@link DependencyGraphLayout.Geometry}. */
public final class DependencyGraphCanvas extends Canvas {

	/** Stable identity of a graph item. {@code owner == null} denotes a model card. */
	private record Item(URI uri, URI owner) {
		/**
		 * Records compare by value, so two calls with the same URI give equal keys. Routes are
		 * matched to their cards through that equality.
		 */
		static Item model(final URI uri) {
			return new Item(uri, null);
		}

		/**
		 * The key pairs the file URI with its owning model. A file referenced by two models
		 * therefore gives two distinct cards.
		 */
		static Item resource(final ModelDependencyGraph.Resource resource) {
			return new Item(resource.file().uri(), resource.owner());
		}
	}

	private final Consumer<URI> openFile;
	private final Font titleFont;
	private final Font detailFont;
	private final ThemeHelper.IThemeListener themeListener;
	/**
	 * Every Color made through color() is kept here so that a theme change or disposal can release
	 * them all at once.
	 */
	private final ArrayList<Color> colors = new ArrayList<>();
	private Color background;
	private Color cardColor;
	private Color foreground;
	private Color muted;
	private Color border;
	private Color accent;
	private Color highlight;
	private Color shadow;
	private Color resourceLink;
	private Image modelIcon;
	private Image okIcon;
	private Image warningIcon;
	private Image errorIcon;
	/**
	 * Owned by this canvas and disposed with it; it holds the icons created from editor-registry
	 * descriptors.
	 */
	private final LocalResourceManager imageResources;
	/**
	 * One icon per file URI, rebuilt whenever the geometry or the theme changes.
	 */
	private final Map<URI, Image> resourceIcons = new LinkedHashMap<>();
	/**
	 * World-space bounds in insertion order, model cards first. hit returns the first card
	 * containing the point, so a model card wins where cards overlap.
	 */
	private final Map<Item, Bounds> items = new LinkedHashMap<>();
	private final Map<Item, Node> nodes = new LinkedHashMap<>();
	private Geometry geometry;
	private Item hovered;
	private Item focused;
	private Item pressed;
	/**
	 * A geometry point is shown on screen at world * zoom + pan.
	 */
	private double zoom = 1;
	private double panX;
	private double panY;
	/**
	 * The pointer position and pan are saved at the press, so a drag always moves the view by the
	 * offset from the press point rather than by summed small steps.
	 */
	private int downX;
	private int downY;
	private double downPanX;
	private double downPanY;
	private boolean dragging;
	/**
	 * Set once the pointer has travelled more than 5 pixels during a press. It stays set until the
	 * next press, which cancels the click.
	 */
	private boolean moved;
	/**
	 * While true, resizes and new geometries refit the whole layout. Any manual zoom, drag or
	 * auto-pan clears it.
	 */
	private boolean fitToView = true;
	private String message = "Choose a model with Show dependencies or enable Sync with editor.";

	/**
	 * Creates the canvas and registers paint, mouse, keyboard and theme handlers.
	 *
	 * @param parent
	 *            SWT parent composite
	 * @param openFile
	 *            action invoked when a file is clicked or opened with Enter
	 */
	public DependencyGraphCanvas(final Composite parent, final Consumer<URI> openFile) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.openFile = openFile;
		this.imageResources = new LocalResourceManager(JFaceResources.getResources(), this);
		// Fonts derived from the widget font are created here and disposed in the dispose listener
		// below.
		final var titleData = getFont().getFontData();
		for (final var data : titleData) { data.setStyle(SWT.BOLD); }
		titleFont = new Font(getDisplay(), titleData);
		final var detailData = getFont().getFontData();
		// The detail font is one point smaller than the widget font, but never below 8: a 12-point
		// font gives 11, and 8 stays 8.
		for (final var data : detailData) { data.setHeight(Math.max(8, data.getHeight() - 1)); }
		detailFont = new Font(getDisplay(), detailData);
		updateColors();
		final var display = getDisplay();
		// Runs through asyncExec so the redraw happens on the UI thread. The isDisposed check
		// covers a canvas closed before the runnable runs.
		themeListener = dark -> display.asyncExec(() -> {
			if (!isDisposed()) {
				updateColors();
				// Resource icons are looked up again after the colors are rebuilt, so they follow
				// the new theme.
				if (geometry != null) { loadResourceIcons(geometry.graph()); }
				redraw();
			}
		});
		ThemeHelper.addListener(themeListener);
		addPaintListener(event -> paint(event.gc));
		addListener(SWT.Resize, e -> { if (fitToView) { fit(); } });
		addListener(SWT.MouseDown, this::mouseDown);
		addListener(SWT.MouseMove, this::mouseMove);
		addListener(SWT.MouseUp, this::mouseUp);
		addListener(SWT.MouseExit, e -> {
			hovered = null;
			setToolTipText(null);
			redraw();
		});
		addListener(SWT.MouseWheel, e -> {
			// Each wheel notch multiplies the zoom by 1.12, and negative counts zoom out. A count
			// of 3 gives about 1.405. The pivot is the pointer, so the point under the cursor
			// stays put.
			zoomAt(Math.pow(1.12, e.count), e.x, e.y);
			e.doit = false;
		});
		addListener(SWT.KeyDown, this::keyDown);
		addListener(SWT.FocusIn, e -> redraw());
		addListener(SWT.FocusOut, e -> redraw());
		getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(final AccessibleEvent event) {
				// Screen readers hear the placeholder message until a graph exists, and after that
				// the focused card's tooltip plus the keyboard help.
				event.result = geometry == null ? message : "Model dependencies. "
					+ (focused == null ? "" : tooltip(focused)) + ". Arrow keys move between files; Enter opens a file.";
			}
		});
		addDisposeListener(e -> {
			ThemeHelper.removeListener(themeListener);
			titleFont.dispose();
			detailFont.dispose();
			// Icons from imageResources are not disposed here because that manager is tied to this
			// control.
			colors.forEach(Color::dispose);
		});
	}

	/**
	 * Measures model and resource card sizes for layout.
	 *
	 * @param graph
	 *            the graph whose items must be measured
	 * @return the requested item sizes
	 */
	public Measurements measure(final ModelDependencyGraph graph) {
		final var modelSizes = new LinkedHashMap<URI, Size>();
		final var resourceSizes = new LinkedHashMap<ModelDependencyGraph.Resource, Size>();
		// The GC is created on the canvas so text extents match what paint will draw. It is
		// disposed in finally even if measuring fails.
		final var gc = new GC(this);
		try {
			for (final var node : graph.nodes().values()) {
				gc.setFont(titleFont);
				// The title width is the name width plus the icon plus 40 pixels of padding for
				// the margins and the status icon.
				final int titleWidth = gc.textExtent(node.name()).x + modelIcon.getBounds().width + 40;
				final int textHeight = Math.max(gc.textExtent(node.name()).y, modelIcon.getBounds().height);
				gc.setFont(detailFont);
				final int subtitleWidth = Math.min(220, gc.textExtent(subtitle(node.path())).x + 20);
				// Width is clamped to 180..280. For a 150-pixel name with a 16-pixel icon, the
				// title needs 206. A long subtitle is capped at 220, so the card is 220 wide.
				final int width = Math.max(180, Math.min(280, Math.max(titleWidth, subtitleWidth)));
				// Height covers the title row, one detail line (measured with the sample text
				// "Model") and 20 pixels of padding, with a 56-pixel minimum.
				final int height = Math.max(56, textHeight + gc.textExtent("Model").y + 20);
				modelSizes.put(node.uri(), new Size(width, height));
			}
			gc.setFont(detailFont);
			for (final var resource : graph.resources()) {
				final var extent = gc.textExtent(resource.file().name());
				// Resource cards leave 36 pixels for the icon and padding, with width clamped to
				// 100..220 and height at least 26.
				resourceSizes.put(resource, new Size(Math.max(100, Math.min(220, extent.x + 36)),
					Math.max(26, extent.y + 10)));
			}
		} finally {
			gc.dispose();
		}
		return new Measurements(modelSizes, resourceSizes);
	}

	private void loadResourceIcons(final ModelDependencyGraph graph) {
		resourceIcons.clear();
		for (final var resource : graph.resources()) {
			final var file = resource.file();
			// The same file can appear under several owners, but it needs only one icon.
			if (resourceIcons.containsKey(file.uri())) { continue; }
			final var workspaceFile = ModelDependencyService.workspaceFile(file.uri());
			Image image;
			// Files in the workspace use the navigator's own label icon. Other files get the
			// editor registry's icon for their file name, and a generic text icon is used when
			// neither gives an image.
			if (workspaceFile != null && workspaceFile.exists()) {
				image = VirtualContent.DEFAULT_LABEL_PROVIDER.getImage(workspaceFile);
			} else {
				final var descriptor = PlatformUI.getWorkbench().getEditorRegistry()
					.getImageDescriptor(file.name());
				image = imageResources.createImageWithDefault(descriptor);
			}
			resourceIcons.put(file.uri(), image == null ? GamaIcon.named("navigator/files/file.text").image() : image);
		}
	}

	/**
	 * Replaces the rendered geometry. The focused item is kept when it is still present and no fit is
	 * requested; otherwise the focus moves to the graph's focus model.
	 *
	 * @param newGeometry
	 *            layout to render
	 * @param fit
	 *            whether to fit the view and reset the focus
	 */
	public void setGeometry(final Geometry newGeometry, final boolean fit) {
		geometry = newGeometry;
		items.clear();
		nodes.clear();
		// Model cards are inserted before resource cards, which fixes the hit-test priority
		// described on items.
		geometry.cards().forEach((uri, bounds) -> {
			items.put(Item.model(uri), bounds);
			nodes.put(Item.model(uri), geometry.graph().nodes().get(uri));
		});
		geometry.resourceCards().forEach((resource, bounds) -> {
			items.put(Item.resource(resource), bounds);
			nodes.put(Item.resource(resource), resource.file());
		});
		loadResourceIcons(geometry.graph());
		// The focus is kept only when no fit is requested and the item is still in the new layout;
		// otherwise it goes to the graph's focus model. A null focus simply fails the containsKey
		// test.
		focused = !fit && items.containsKey(focused) ? focused : Item.model(geometry.graph().focus());
		hovered = null;
		pressed = null;
		setToolTipText(null);
		// A geometry refresh keeps the user's manual view unless a fit was asked for or the view
		// is still in fit mode.
		if (fit || fitToView) { fit(); }
		redraw();
	}

	/** @param value diagnostic state message displayed when no model is available */
	public void setMessage(final String value) {
		message = value;
		redraw();
	}

	/** @return current geometry ({@code null} when no model is available) */
	public Geometry geometry() { return geometry; }

	/** Fits the full layout into the current client area. */
	public void fit() {
		// The flag is set even when nothing can be fitted yet, so the next resize or geometry
		// triggers the fit.
		fitToView = true;
		if (geometry == null) { return; }
		final var area = getClientArea();
		if (area.width <= 0 || area.height <= 0) { return; }
		// Zoom never exceeds 1, so small graphs are not enlarged, and never drops below 0.08. For
		// an 800x600 view and a 1600x900 layout, zoom is min(0.5, 0.667) = 0.5.
		zoom = Math.max(0.08, Math.min(1, Math.min(area.width / geometry.width(), area.height / geometry.height())));
		// The scaled layout is centred. In that example panX is (800 - 800) / 2 = 0 and panY is
		// (600 - 450) / 2 = 75.
		panX = (area.width - geometry.width() * zoom) / 2;
		panY = (area.height - geometry.height() * zoom) / 2;
		redraw();
	}

	/** Adjusts zoom using the view centre as the stable pivot. */
	public void zoom(final double factor) {
		final var area = getClientArea();
		zoomAt(factor, area.width / 2, area.height / 2);
	}

	/**
	 * Keeps the world point under (x, y) fixed on screen. With zoom 1, panX 0, x 100 and factor 2:
	 * next is 2 and panX becomes 100 - 100 * 2 = -100, so world x 100 still appears at screen x
	 * 100.
	 */
	private void zoomAt(final double factor, final int x, final int y) {
		fitToView = false;
		// Manual zoom may go up to 2.5, which is beyond the cap of 1 that fit uses.
		final double next = Math.max(0.08, Math.min(2.5, zoom * factor));
		panX = x - (x - panX) * next / zoom;
		panY = y - (y - panY) * next / zoom;
		zoom = next;
		redraw();
	}

	private void mouseDown(final Event event) {
		if (event.button != 1) { return; }
		// Taking keyboard focus here makes a clicked canvas respond to arrow keys and Enter right
		// away.
		setFocus();
		downX = event.x;
		downY = event.y;
		downPanX = panX;
		downPanY = panY;
		pressed = hit(event.x, event.y);
		dragging = true;
		moved = false;
		// Capture keeps move and up events coming to this canvas when the pointer leaves it
		// mid-drag.
		setCapture(true);
	}

	private void mouseMove(final Event event) {
		if (dragging) {
			// The threshold is a 5-pixel Euclidean distance from the press, so a slightly shaky
			// click still counts as a click.
			moved |= Math.hypot(event.x - downX, event.y - downY) > 5;
			if (moved) {
				fitToView = false;
				panX = downPanX + event.x - downX;
				panY = downPanY + event.y - downY;
				redraw();
			}
			return;
		}
		// Hover state, tooltip and cursor change only when the card under the pointer changes,
		// which avoids a redraw on every move.
		final var item = hit(event.x, event.y);
		if (!Objects.equals(item, hovered)) {
			hovered = item;
			setToolTipText(item == null ? null : tooltip(item));
			setCursor(getDisplay().getSystemCursor(item == null ? SWT.CURSOR_ARROW : SWT.CURSOR_HAND));
			redraw();
		}
	}

	private void mouseUp(final Event event) {
		if (event.button != 1 || !dragging) { return; }
		dragging = false;
		setCapture(false);
		// A click opens a file only if there was no drag and the release lands on the same card
		// that was pressed. Resource cards open the resource file, model cards open the model.
		if (!moved && pressed != null && pressed.equals(hit(event.x, event.y))) {
			focused = pressed;
			openFile.accept(focused.uri());
		}
		pressed = null;
		redraw();
	}

	private void keyDown(final Event event) {
		// '=' is accepted with '+' so zooming in works without Shift on common layouts.
		if (event.character == '+' || event.character == '=') {
			zoom(1.2);
			return;
		}
		if (event.character == '-') {
			zoom(1 / 1.2);
			return;
		}
		if (event.character == '0' || event.character == 'f') {
			fit();
			return;
		}
		if ((event.keyCode == SWT.CR || event.keyCode == SWT.KEYPAD_CR) && focused != null) {
			openFile.accept(focused.uri());
			return;
		}
		if (geometry == null || event.keyCode != SWT.ARROW_LEFT && event.keyCode != SWT.ARROW_RIGHT
			&& event.keyCode != SWT.ARROW_UP && event.keyCode != SWT.ARROW_DOWN) {
			return;
		}
		// Arrow keys pick the nearest card in the pressed direction. A card counts only when it
		// lies strictly ahead (forward > 0), which also excludes the current card.
		final var current = focused == null ? Item.model(geometry.graph().focus()) : focused;
		final var start = items.get(current).center();
		Item best = null;
		double bestScore = Double.POSITIVE_INFINITY;
		for (final var entry : items.entrySet()) {
			final var end = entry.getValue().center();
			final double dx = end.x() - start.x();
			final double dy = end.y() - start.y();
			final double forward = switch (event.keyCode) {
				case SWT.ARROW_LEFT -> -dx;
				case SWT.ARROW_RIGHT -> dx;
				case SWT.ARROW_UP -> -dy;
				default -> dy;
			};
			final double cross = event.keyCode == SWT.ARROW_LEFT || event.keyCode == SWT.ARROW_RIGHT ? dy : dx;
			// Sideways offset costs double. Pressing Right from (0,0): a card at (100,0) scores
			// 100, while one at (60,50) scores about 78 + 100 = 178, so the straight-ahead card
			// wins.
			final double score = Math.hypot(dx, dy) + 2 * Math.abs(cross);
			if (forward > 0 && score < bestScore) {
				bestScore = score;
				best = entry.getKey();
			}
		}
		if (best != null) {
			focused = best;
			hovered = null;
			final var point = items.get(best).center();
			final var area = getClientArea();
			final double screenX = point.x() * zoom + panX;
			final double screenY = point.y() * zoom + panY;
			// If the new focus lands within 20 pixels of the edge or off screen, the view is
			// re-centred on it without changing the zoom.
			if (screenX < 20 || screenX > area.width - 20 || screenY < 20 || screenY > area.height - 20) {
				fitToView = false;
				panX = area.width / 2.0 - point.x() * zoom;
				panY = area.height / 2.0 - point.y() * zoom;
			}
			setToolTipText(tooltip(best));
			redraw();
		}
		// Arrow keys are consumed even when nothing lies in that direction.
		event.doit = false;
	}

	private Item hit(final int screenX, final int screenY) {
		if (geometry == null) { return null; }
		// Inverts the paint transform to turn screen coordinates into layout coordinates.
		final double worldX = (screenX - panX) / zoom;
		final double worldY = (screenY - panY) / zoom;
		for (final var item : items.entrySet()) {
			if (item.getValue().contains(worldX, worldY)) { return item.getKey(); }
		}
		return null;
	}

	private String tooltip(final Item item) {
		final var node = nodes.get(item);
		final var builder = new StringBuilder(node.name()).append('\n').append(node.path()).append('\n');
		builder.append(switch (node.state()) {
			// For an available file, the state line depends on the card type: model cards report
			// no problems, and resource cards are labelled as references.
			case AVAILABLE -> item.owner() == null ? "No known problems" : "Resource reference";
			case WARNING -> "Warning";
			case ERROR -> "Error";
			case MISSING -> "Missing or inaccessible file";
		});
		for (final var diagnostic : node.diagnostics()) { builder.append('\n').append(diagnostic); }
		// Resource cards name their owning model and stop there. Model cards go on to list each
		// outgoing import with its alias and source line.
		if (item.owner() != null) {
			builder.append("\nUsed by ").append(geometry.graph().nodes().get(item.owner()).name());
			return builder.toString();
		}
		geometry.graph().edges().forEach(edge -> {
			if (edge.source().equals(item.uri())) {
				builder.append("\nImports ").append(geometry.graph().nodes().get(edge.target()).name());
				if (edge.alias() != null) { builder.append(" as ").append(edge.alias()); }
				builder.append(" (line ").append(edge.line()).append(')');
			}
		});
		return builder.toString();
	}

	private void paint(final GC gc) {
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		// With no graph, only the message is drawn, in screen coordinates.
		if (geometry == null) {
			gc.setForeground(muted);
			gc.drawText(message, 24, 30, true);
			return;
		}
		final var transform = new Transform(getDisplay());
		try {
			// Translating then scaling gives screen = world * zoom + pan, the mapping that hit and
			// keyDown invert.
			transform.translate((float) panX, (float) panY);
			transform.scale((float) zoom, (float) zoom);
			gc.setTransform(transform);
			// Hover takes priority. The keyboard focus is shown only while the canvas itself has
			// focus.
			final var interacted = hovered != null ? hovered : isFocusControl() ? focused : null;
			final var highlightedItems = new LinkedHashSet<Item>();
			if (interacted != null) { highlightedItems.add(interacted); }
			gc.setLineJoin(SWT.JOIN_ROUND);
			// Edges are drawn before cards for two reasons: cards cover the line ends, and the
			// loops first collect the neighbours of the interacted card that the card drawing dims
			// or keeps bright.
			for (final var route : geometry.routes().entrySet()) {
				final var edge = route.getKey();
				final boolean highlighted = Item.model(edge.source()).equals(interacted)
					|| Item.model(edge.target()).equals(interacted);
				if (highlighted) {
					highlightedItems.add(Item.model(edge.source()));
					highlightedItems.add(Item.model(edge.target()));
				}
				gc.setAlpha(interacted == null || highlighted ? 255 : 90);
				gc.setForeground(highlighted ? accent : border);
				gc.setLineWidth(highlighted ? 2 : 1);
				final var points = route.getValue();
				drawRoute(gc, points);
				final var last = points.get(points.size() - 1);
				final var previous = points.get(points.size() - 2);
				// The arrowhead follows the direction of the last segment. It is a triangle 10
				// units deep whose sides sit 0.45 radians either side of the reversed direction,
				// so a route needs at least two points.
				final double angle = Math.atan2(last.y() - previous.y(), last.x() - previous.x());
				gc.setBackground(highlighted ? accent : border);
				gc.fillPolygon(new int[] { (int) last.x(), (int) last.y(),
					(int) (last.x() - 10 * Math.cos(angle - 0.45)), (int) (last.y() - 10 * Math.sin(angle - 0.45)),
					(int) (last.x() - 10 * Math.cos(angle + 0.45)), (int) (last.y() - 10 * Math.sin(angle + 0.45)) });
			}
			for (final var link : geometry.resourceRoutes().entrySet()) {
				final var resourceItem = Item.resource(link.getKey());
				final var modelItem = Item.model(link.getKey().owner());
				final boolean highlighted = resourceItem.equals(interacted) || modelItem.equals(interacted);
				if (highlighted) {
					highlightedItems.add(resourceItem);
					highlightedItems.add(modelItem);
				}
				// Resource links stay slightly transparent even when highlighted (210), and fade
				// to 70 when another card is the focus of attention.
				gc.setAlpha(interacted == null || highlighted ? 210 : 70);
				gc.setForeground(resourceLink);
				gc.setLineWidth(highlighted ? 2 : 1);
				drawRoute(gc, link.getValue());
			}
			gc.setAlpha(255);
			geometry.cards().forEach((uri, bounds) -> drawCard(gc, uri, bounds, interacted, highlightedItems));
			geometry.resourceCards()
				.forEach((resource, bounds) -> drawResource(gc, resource, bounds, interacted, highlightedItems));
			// The transform is cleared before disposal so the GC does not keep a disposed
			// transform.
			gc.setTransform(null);
		} finally {
			transform.dispose();
		}
	}

	private void drawCard(final GC gc, final URI uri, final Bounds bounds, final Item interacted,
		final Set<Item> relatedItems) {
		final var node = geometry.graph().nodes().get(uri);
		final var item = Item.model(uri);
		final int x = (int) bounds.x();
		final int y = (int) bounds.y();
		final int width = (int) bounds.width();
		final int height = (int) bounds.height();
		final boolean focus = uri.equals(geometry.graph().focus());
		final boolean missing = node.state() == ModelDependencyGraph.State.MISSING;
		// Cards unrelated to the current hover or focus are dimmed to 165. Missing files are drawn
		// at two thirds of that alpha, so 255 becomes 170 and 165 becomes 110.
		final int alpha = interacted == null || relatedItems.contains(item) ? 255 : 165;
		gc.setAlpha(missing ? alpha * 2 / 3 : alpha);
		if (!missing) {
			// The drop shadow is offset by (1, 3) and is omitted for missing files, which also get
			// a plain background and a dashed border.
			gc.setBackground(shadow);
			gc.fillRoundRectangle(x + 1, y + 3, width, height, 14, 14);
		}
		gc.setBackground(missing ? background : item.equals(interacted) ? highlight : cardColor);
		gc.fillRoundRectangle(x, y, width, height, 14, 14);
		// An accent border marks both the graph's focus model and the interacted card.
		gc.setForeground(focus || item.equals(interacted) ? accent : border);
		gc.setLineWidth(focus || item.equals(interacted) ? 2 : 1);
		gc.setLineStyle(missing ? SWT.LINE_DASH : SWT.LINE_SOLID);
		gc.drawRoundRectangle(x, y, width, height, 14, 14);
		gc.setLineStyle(SWT.LINE_SOLID);
		gc.drawImage(modelIcon, x + 10, y + 7);
		gc.setFont(titleFont);
		final int headerHeight = Math.max(gc.textExtent(node.name()).y, modelIcon.getBounds().height);
		gc.setForeground(missing ? muted : foreground);
		gc.drawText(ellipsize(gc, node.name(), width - modelIcon.getBounds().width - 40),
			x + modelIcon.getBounds().width + 16, y + 7, true);
		gc.setFont(detailFont);
		gc.setForeground(muted);
		gc.drawText(ellipsize(gc, subtitle(node.path()), width - 20), x + 10, y + headerHeight + 11, true);
		final Image status = switch (node.state()) {
			case AVAILABLE -> okIcon;
			case WARNING -> warningIcon;
			case ERROR, MISSING -> errorIcon;
		};
		// The status icon uses the undimmed-for-missing alpha so the error badge of a missing file
		// stays readable.
		gc.setAlpha(alpha);
		gc.drawImage(status, x + width - 18, y + 7 + (headerHeight - status.getBounds().height) / 2);
		if (isFocusControl() && item.equals(focused)) { gc.drawFocus(x + 5, y + 5, width - 10, height - 10); }
		gc.setAlpha(255);
	}

	private void drawResource(final GC gc, final ModelDependencyGraph.Resource resource, final Bounds bounds,
		final Item interacted, final Set<Item> relatedItems) {
		final var item = Item.resource(resource);
		final var node = resource.file();
		final int x = (int) bounds.x();
		final int y = (int) bounds.y();
		final int width = (int) bounds.width();
		final int height = (int) bounds.height();
		final boolean missing = node.state() == ModelDependencyGraph.State.MISSING;
		// Unrelated resource cards dim further (150) than model cards.
		final int alpha = interacted == null || relatedItems.contains(item) ? 255 : 150;
		gc.setAlpha(missing ? alpha * 2 / 3 : alpha);
		gc.setBackground(missing ? background : item.equals(interacted) ? highlight : cardColor);
		gc.fillRoundRectangle(x, y, width, height, 8, 8);
		gc.setForeground(resourceLink);
		gc.setLineWidth(item.equals(interacted) ? 2 : 1);
		gc.setLineStyle(missing ? SWT.LINE_DASH : SWT.LINE_SOLID);
		gc.drawRoundRectangle(x, y, width, height, 8, 8);
		gc.setLineStyle(SWT.LINE_SOLID);
		final var icon = resourceIcons.get(node.uri());
		final var iconBounds = icon.getBounds();
		// Icons are shrunk to at most 16x16 but never enlarged, so the text always starts 28
		// pixels in.
		final int iconWidth = Math.min(16, iconBounds.width);
		final int iconHeight = Math.min(16, iconBounds.height);
		gc.drawImage(icon, 0, 0, iconBounds.width, iconBounds.height, x + 6, y + (height - iconHeight) / 2, iconWidth,
			iconHeight);
		gc.setFont(detailFont);
		gc.setForeground(missing ? muted : foreground);
		final int textHeight = gc.textExtent(node.name()).y;
		gc.drawText(ellipsize(gc, node.name(), width - 34), x + 28, y + (height - textHeight) / 2, true);
		if (isFocusControl() && item.equals(focused)) { gc.drawFocus(x + 3, y + 3, width - 6, height - 6); }
		gc.setAlpha(255);
	}

	/**
	 * Rounds each interior corner. The path runs straight to a point blend units before the
	 * corner, then a quadratic curve through the corner to a point blend units after it.
	 */
	private void drawRoute(final GC gc, final List<Point> points) {
		final var path = new Path(getDisplay());
		try {
			path.moveTo((float) points.getFirst().x(), (float) points.getFirst().y());
			for (int index = 1; index < points.size() - 1; index++) {
				final var before = points.get(index - 1);
				final var turn = points.get(index);
				final var after = points.get(index + 1);
				double inLength = Math.hypot(turn.x() - before.x(), turn.y() - before.y());
				double outLength = Math.hypot(after.x() - turn.x(), after.y() - turn.y());
				// A zero-length segment has no direction, so the corner is drawn sharp to avoid
				// dividing by zero.
				if (inLength == 0 || outLength == 0) {
					path.lineTo((float) turn.x(), (float) turn.y());
					continue;
				}
				// Blend is at most 10 and at most half the shorter segment, so neighbouring curves
				// never overlap. Segments of 30 and 8 give a blend of 4.
				final double blend = Math.min(10, Math.min(inLength, outLength) / 2);
				path.lineTo((float) (turn.x() + (before.x() - turn.x()) * blend / inLength),
					(float) (turn.y() + (before.y() - turn.y()) * blend / inLength));
				path.quadTo((float) turn.x(), (float) turn.y(),
					(float) (turn.x() + (after.x() - turn.x()) * blend / outLength),
					(float) (turn.y() + (after.y() - turn.y()) * blend / outLength));
			}
			path.lineTo((float) points.getLast().x(), (float) points.getLast().y());
			gc.drawPath(path);
		} finally {
			path.dispose();
		}
	}

	private static String subtitle(final String path) {
		// Returns the parent folder of the path and accepts either separator: "models/a/b.gaml"
		// gives "models/a". A path with no separator is returned unchanged.
		final int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return slash < 0 ? path : path.substring(0, slash);
	}

	private static String ellipsize(final GC gc, final String text, final int width) {
		if (gc.textExtent(text).x <= width) { return text; }
		int length = text.length();
		// Characters are dropped from the end one by one until the text plus "..." fits. If
		// nothing fits, the result is just "...".
		while (length > 0 && gc.textExtent(text.substring(0, length) + "...").x > width) { length--; }
		return text.substring(0, length) + "...";
	}

	private Color color(final int red, final int green, final int blue) {
		final var result = new Color(getDisplay(), red, green, blue);
		colors.add(result);
		return result;
	}

	@SuppressWarnings ("restriction")
	private void updateColors() {
		// Earlier colors are released before new ones are made. Every field is then reassigned
		// below, so none keeps a disposed color.
		colors.forEach(Color::dispose);
		colors.clear();
		final boolean dark = ThemeHelper.isDark();
		background = dark ? color(30, 33, 39) : color(245, 247, 250);
		cardColor = dark ? color(43, 48, 57) : color(255, 255, 255);
		foreground = dark ? color(232, 237, 244) : color(37, 48, 64);
		muted = dark ? color(165, 177, 193) : color(102, 117, 136);
		border = dark ? color(99, 113, 133) : color(167, 181, 198);
		accent = dark ? color(105, 179, 247) : color(49, 126, 193);
		highlight = dark ? color(48, 65, 83) : color(234, 245, 255);
		shadow = dark ? color(23, 26, 31) : color(225, 230, 238);
		resourceLink = dark ? color(93, 196, 177) : color(33, 143, 125);
		modelIcon = GamaIcon.named("navigator/files/file.model").image();
		okIcon = GamaIcon.named("navigator/overlays/overlay.ok").image();
		warningIcon = GamaIcon.named("navigator/overlays/overlay.warning").image();
		errorIcon = GamaIcon.named("navigator/overlays/overlay.error").image();
		GamaColors.setBackground(background, this);
		setForeground(foreground);
	}
}
