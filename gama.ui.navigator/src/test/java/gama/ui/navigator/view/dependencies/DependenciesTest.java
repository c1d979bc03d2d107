/*
 * Covers the model dependency tooling: the showDependencies command with the canvas of the
 * Dependencies view, GamlImportReader scanning GAML text for imports and file uses, and
 * ModelDependencyService with DependencyGraphLayout. Before each test, project M holds main
 * importing lib/a and b, lib/a importing b, and b importing a file that does not exist. That makes
 * four nodes and four import edges. After each test, editors are closed without saving and the
 * workspace is cleaned.
 */
package gama.ui.navigator.view.dependencies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.ui.navigator.UiSupport;
import gama.ui.navigator.view.dependencies.ModelDependencyGraph.State;
import gama.ui.shared.utils.WorkbenchHelper;
import gaml.compiler.indexer.GamlImportReader;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Dependencies view, the reader of imports and the dependency service. */
class DependenciesTest {

	/**
	 * This field is rebuilt before every test by models.
	 */
	private IProject project;

	@BeforeEach
	void models() throws Exception {
		UiSupport.clean();
		project = UiSupport.project("M");
		project.getFolder("lib").create(true, true, null);
		write("main.gaml", "model main\nimport \"lib/a.gaml\" as A\nimport \"b.gaml\"\n");
		// "../b.gaml" from lib and "b.gaml" from the root both resolve to the same file, so b
		// appears only once as a node.
		write("lib/a.gaml", "model a\nimport \"../b.gaml\"\n");
		write("b.gaml", "model b\nimport \"missing.gaml\"\n");
	}

	@AfterEach
	void clean() throws Exception {
		WorkbenchHelper.getPage().closeAllEditors(false);
		UiSupport.clean();
	}

	/**
	 * Creating or overwriting lets both the fixture and the tests rewrite the same model.
	 */
	private IFile write(final String path, final String text) throws Exception {
		final IFile file = project.getFile(path);
		if (file.exists()) {
			file.setContents(text.getBytes(), true, false, null);
		} else {
			file.create(text.getBytes(), true, false, null);
		}
		return file;
	}

	/**
	 * Encoding the path makes names with spaces, such as "a b.gaml", compare equal to the URIs the
	 * reader produces.
	 */
	private static URI uri(final String path) {
		return URI.createPlatformResourceURI("/M/" + path, true);
	}

	@Test
	void showDependenciesDrawsTheGraphOfTheSelectedModel() throws Exception {
		UiSupport.execute("gama.ui.navigator.commands.showDependencies",
				new StructuredSelection(project.getFile("main.gaml")));
		final DependenciesView view = (DependenciesView) WorkbenchHelper.getPage().findView(DependenciesView.ID);
		final DependencyGraphCanvas canvas = UiSupport.find(WorkbenchHelper.getShell(), DependencyGraphCanvas.class)
				.getFirst();
		// The graph is read and laid out asynchronously, and geometry stays null until that is
		// done.
		UiSupport.waitUntil(() -> canvas.geometry() != null);
		final ModelDependencyGraph graph = canvas.geometry().graph();
		assertEquals(4, graph.nodes().size());
		assertEquals(State.MISSING, graph.nodes().get(uri("missing.gaml")).state());
		// The edge records the importer, the imported model, the alias "A" and the import's line,
		// 2.
		assertTrue(graph.edges().contains(new ModelDependencyGraph.Edge(uri("main.gaml"), uri("lib/a.gaml"), "A", 2)));
		final String status = UiSupport.find(WorkbenchHelper.getShell(), Label.class).stream().map(Label::getText)
				.filter(t -> t.contains("model files")).findFirst().orElseThrow();
		// The status counts four model files and four imports, and one file with problems.
		assertTrue(status.startsWith("main.gaml  |  4 model files, 4 imports"), status);
		assertTrue(status.contains("1 files with problems"), status);
		// Enter opens the focused card in an editor; a missing card warns instead.
		canvas.setFocus();
		// Focus starts on main.gaml, so the first Enter opens it in an editor.
		key(canvas, SWT.CR);
		assertEquals("main.gaml", WorkbenchHelper.getPage().getActiveEditor().getEditorInput().getName());
		final List<String> warnings = new java.util.ArrayList<>();
		// The handler is registered before the key press that opens the warning. It closes the
		// shell after reading its text, so the test does not stay blocked on the dialog.
		UiSupport.onShell("Warning", shell -> {
			warnings.add(UiSupport.text(shell));
			shell.close();
		});
		// Five right-arrow presses move focus from main.gaml to the missing.gaml card.
		for (int i = 0; i < 5; i++) { key(canvas, SWT.ARROW_RIGHT); }
		key(canvas, SWT.CR);
		UiSupport.waitUntil(() -> !warnings.isEmpty());
		assertTrue(warnings.getFirst().contains("missing.gaml"), warnings.getFirst());
		// Saving an imported model refreshes the graph by itself.
		write("b.gaml", "model b\n");
		UiSupport.waitUntil(() -> canvas.geometry().graph().nodes().size() == 3);
		assertTrue(view != null);
	}

	private static void key(final DependencyGraphCanvas canvas, final int code) {
		final Event event = new Event();
		event.keyCode = code;
		// notifyListeners delivers the event directly to the canvas listeners, so the key is
		// handled before this method returns.
		canvas.notifyListeners(SWT.KeyDown, event);
	}

	@Test
	void theReaderSkipsCommentsAndStringsAndReportsSlips() throws Exception {
		final URI model = uri("m.gaml");
		final var result = GamlImportReader.read(model, new StringReader("""
				// import "commented.gaml"
				/* import "block.gaml" */ import "a b.gaml" as X;
				string s <- "import \\"no.gaml\\"";
				import 'x.gaml'
				csv_file f <- csv_file("../includes/data.csv"); image_file i <- file("img.png");
				import ;
				import ""
				"""), true);
		assertEquals(List.of(uri("a b.gaml"), uri("x.gaml")), result.imports().stream().map(i -> i.uri()).toList());
		assertEquals("X", result.imports().get(0).alias());
		assertNull(result.imports().get(1).alias());
		assertEquals(List.of(2, 4), result.imports().stream().map(i -> i.line()).toList());
		assertEquals(List.of("../includes/data.csv", "img.png"), result.uses());
		assertEquals(List.of("Line 6: import without a quoted path", "Line 7: empty import path"), result.diagnostics());
		assertTrue(GamlImportReader.read(model, new StringReader("csv_file(\"d.csv\")"), false).uses().isEmpty());
		// An unterminated string or comment is reported on the line where it starts.
		assertEquals(List.of("Line 2: unterminated string"),
				GamlImportReader.read(model, new StringReader("model m\nimport \"x.gaml"), false).diagnostics());
		assertEquals(List.of("Line 1: unterminated comment"),
				GamlImportReader.read(model, new StringReader("/* model m\n"), false).diagnostics());
	}

	@Test
	void theServiceMarksSlipsMarkersResourcesAndEndsCycles() throws Exception {
		write("b.gaml", "model b\nimport \"main.gaml\"\nimport\n");
		project.getFolder("includes").create(true, true, null);
		write("includes/data.csv", "1,2");
		// a uses data.csv, which exists, and img.png, which does not.
		write("lib/a.gaml", "model a\nimport \"../b.gaml\"\ncsv_file f <- csv_file(\"../includes/data.csv\");\n"
				+ "image_file i <- file(\"img.png\");\n");
		project.getFile("lib/a.gaml").createMarker(IMarker.PROBLEM).setAttributes(
				new String[] { IMarker.SEVERITY, IMarker.MESSAGE, IMarker.LINE_NUMBER },
				new Object[] { IMarker.SEVERITY_ERROR, "Bad", 3 });
		// missing.gaml is no longer imported, so there are three nodes, and the cycle back to main
		// adds none.
		final ModelDependencyGraph graph = ModelDependencyService.read(uri("main.gaml"), true, new NullProgressMonitor());
		assertEquals(3, graph.nodes().size());
		assertEquals(State.ERROR, graph.nodes().get(uri("b.gaml")).state());
		assertEquals(List.of("Line 3: import without a quoted path"), graph.nodes().get(uri("b.gaml")).diagnostics());
		assertEquals(State.ERROR, graph.nodes().get(uri("lib/a.gaml")).state());
		assertEquals(List.of("Line 3: Bad"), graph.nodes().get(uri("lib/a.gaml")).diagnostics());
		// Resources are listed in use order: data.csv available, img.png missing.
		assertEquals(List.of(State.AVAILABLE, State.MISSING),
				graph.resources().stream().map(r -> r.file().state()).toList());

		// Layout needs only a size for each card and each resource, so fixed sizes of 180 by 56
		// and 100 by 26 let it run without a canvas.
		final Map<URI, DependencyGraphLayout.Size> sizes = new HashMap<>();
		graph.nodes().keySet().forEach(u -> sizes.put(u, new DependencyGraphLayout.Size(180, 56)));
		final Map<ModelDependencyGraph.Resource, DependencyGraphLayout.Size> resourceSizes = new HashMap<>();
		graph.resources().forEach(r -> resourceSizes.put(r, new DependencyGraphLayout.Size(100, 26)));
		final var geometry = DependencyGraphLayout.compute(graph,
				new DependencyGraphLayout.Measurements(sizes, resourceSizes), new NullProgressMonitor());
		// Even with the cycle, all three cards get finite coordinates and the total width is
		// positive.
		assertEquals(3, geometry.cards().size());
		geometry.cards().values().forEach(b -> assertTrue(Double.isFinite(b.x()) && Double.isFinite(b.y())));
		assertTrue(Double.isFinite(geometry.width()) && geometry.width() > 0);

		// A monitor that is already cancelled makes both the graph read and the layout throw
		// OperationCanceledException.
		final NullProgressMonitor cancelled = new NullProgressMonitor();
		cancelled.setCanceled(true);
		assertThrows(OperationCanceledException.class, () -> ModelDependencyService.read(uri("main.gaml"), cancelled));
		assertThrows(OperationCanceledException.class, () -> DependencyGraphLayout.compute(graph,
				new DependencyGraphLayout.Measurements(sizes, resourceSizes), cancelled));
		// An import above the projects names no workspace file: a missing model, not a failed read.
		write("main.gaml", "model main\nimport \"../outside.gaml\"\n");
		assertEquals(State.MISSING, ModelDependencyService.read(uri("main.gaml"), new NullProgressMonitor()).nodes()
				.get(URI.createPlatformResourceURI("/outside.gaml", true)).state());
	}
}
