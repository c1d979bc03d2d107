/*
 * Checks the "needsConversion" property tester in two ways: through the Eclipse expression
 * framework on workspace files, folders and projects, and directly on GamlFileProcessor, which
 * scans files on disk. Legacy text is a model whose experiment carries a "type: gui" facet, and
 * the current form is the same model without it.
 */
package gama.ui.navigator.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.ui.navigator.UiSupport;
import gaml.compiler.transition.GamlFileProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.TestExpression;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The conversion tester, through the expression framework, and the rules of the processor. */
class NeedsConversionTesterTest {

	/**
	 * The smallest model the tests expect to need conversion. The same bytes in notes.txt must
	 * answer false, so the tester goes by file extension as well as content.
	 */
	private static final String LEGACY = "model m\nexperiment e type: gui {}\n";

	/**
	 * Cleaning both before and after each test means every test starts from an empty workspace and
	 * leaves nothing behind for the next one.
	 */
	@BeforeEach
	@AfterEach
	void clean() throws Exception {
		UiSupport.clean();
	}

	/**
	 * The resource is the default variable of the evaluation context, and the expression has no
	 * arguments and no expected value. Only EvaluationResult.TRUE counts as true, so both FALSE
	 * and NOT_LOADED read as false.
	 */
	private static boolean needsConversion(final Object resource) throws CoreException {
		return new TestExpression("gama.ui.navigator", "needsConversion", null, null)
				.evaluate(new EvaluationContext(null, resource)) == EvaluationResult.TRUE;
	}

	@Test
	void theTesterAnswersForFilesFoldersAndProjects() throws Exception {
		final IProject project = UiSupport.project("P");
		final IFile legacy = project.getFile("legacy.gaml");
		legacy.create(LEGACY.getBytes(), true, false, null);
		final IFile current = project.getFile("current.gaml");
		current.create("model m\nexperiment e {}\n".getBytes(), true, false, null);
		final IFile text = project.getFile("notes.txt");
		text.create(LEGACY.getBytes(), true, false, null);
		assertTrue(needsConversion(legacy));
		assertFalse(needsConversion(current));
		assertFalse(needsConversion(text));
		// The project answers true because it contains legacy.gaml, even though it also holds a
		// current model.
		assertTrue(needsConversion(project));
		// The pause and the modification time pushed 5000 ms ahead make the rewritten file clearly
		// newer than the one seen by the first evaluation, and the project must then answer false.
		Thread.sleep(20);
		legacy.setContents("model m\nexperiment e {}\n".getBytes(), IResource.FORCE, null);
		legacy.getLocation().toFile().setLastModified(System.currentTimeMillis() + 5000);
		assertFalse(needsConversion(project));
		// The parent folder "absent" was never created, so a folder that does not exist must
		// answer false.
		assertFalse(needsConversion(project.getFile("absent/none.gaml").getParent()));
		final var virtual = project.getFolder("virtual");
		// A virtual folder has no location on disk, and it must answer false.
		virtual.create(IResource.VIRTUAL, true, null);
		assertFalse(needsConversion(virtual));
	}

	@Test
	void theProcessorSkipsCommentsStringsAndHiddenDirectoriesAndStopsAtTheFirstMatch() throws Exception {
		final GamlFileProcessor processor = new GamlFileProcessor();
		final Path dir = Files.createTempDirectory("conversion");
		// "type: gui" appears only inside line and block comments here, and in the next file only
		// inside a string literal, so neither counts. The .experiment extension is scanned like
		// .gaml.
		final Path comment = Files.writeString(dir.resolve("comment.gaml"), "// type: gui\n/* type: gui */ model m");
		final Path string = Files.writeString(dir.resolve("string.experiment"), "string s <- \"type: gui\";");
		assertFalse(processor.needsConversion(comment));
		assertFalse(processor.needsConversion(string));
		Files.createDirectories(dir.resolve(".hidden"));
		Files.writeString(dir.resolve(".hidden/h.gaml"), LEGACY);
		final List<Path> visited = new ArrayList<>();
		// The predicate records every path before testing it, and ArrayList.add returns true, so
		// its result is exactly needsConversion. Only the two top-level files are visited: the
		// legacy file under .hidden is never reached.
		assertFalse(processor.hasFilesToConvert(dir, p -> visited.add(p) && processor.needsConversion(p)));
		assertEquals(2, visited.size());
		Files.writeString(dir.resolve("a.gaml"), LEGACY);
		Files.writeString(dir.resolve("b.gaml"), LEGACY);
		visited.clear();
		assertTrue(processor.hasFilesToConvert(dir, p -> visited.add(p) && processor.needsConversion(p)));
		// Two legacy files exist, but only one of the visited paths needs conversion, which proves
		// the scan stops at the first match.
		assertEquals(1, visited.stream().filter(processor::needsConversion).count());
	}
}
