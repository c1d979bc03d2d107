/*
 * Plug-in tests that drive the workbench through real jobs: copying a project into a group, the
 * dependencies view's tool bar and graph canvas, and opening a model file. Dialogs are answered by
 * handlers registered with UiSupport.onShell before the action that opens them. Every test starts
 * and ends with no open editor and an empty workspace.
 */
package gama.ui.navigator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.ui.application.workbench.ThemeHelper;
import gama.ui.navigator.view.contents.UserGroups;
import gama.ui.navigator.view.dependencies.DependenciesView;
import gama.ui.navigator.view.dependencies.DependencyGraphCanvas;
import gama.ui.shared.utils.FileOpener;
import gama.ui.shared.utils.WorkbenchHelper;
import gama.ui.shared.views.toolbar.GamaToolbar2;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.TextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The platform services, through the jobs that use them. */
class ServicesTest {

	/**
	 * Running before and after every test leaves no editor or project behind, whichever test
	 * fails.
	 */
	@BeforeEach
	@AfterEach
	void clean() throws Exception {
		WorkbenchHelper.getPage().closeAllEditors(false);
		UiSupport.clean();
	}

	@Test
	void anErrorOfCopyProjectShowsInAMessageBox() throws Exception {
		final IProject project = UiSupport.project("Source");
		// A file where the group directory should be makes the copy fail.
		Files.writeString(UiSupport.workspace().append("g").toFile().toPath(), "not a directory");
		final List<String> errors = new ArrayList<>();
		// Both handlers poll for their shells while copyProject runs: one answers the copy
		// question with OK, the other records the error dialog's text before closing it.
		UiSupport.onShell("Copy project", shell -> UiSupport.press(shell, "OK"));
		UiSupport.onShell("Error", shell -> {
			errors.add(UiSupport.text(shell));
			shell.close();
		});
		UserGroups.copyProject(project, "g", WorkbenchHelper.getShell());
		assertEquals(1, errors.size());
		assertTrue(errors.getFirst().contains("The project could not be copied"), errors.getFirst());
	}

	@Test
	void theDependenciesToolBarShowsItsButtonsAtTheRightWithIcons() throws Exception {
		WorkbenchHelper.getPage().showView(DependenciesView.ID);
		final GamaToolbar2 toolbar = UiSupport.find(WorkbenchHelper.getShell(), GamaToolbar2.class).getFirst();
		final ToolBar[] sides = UiSupport.find(toolbar, ToolBar.class).toArray(ToolBar[]::new);
		// The toolbar holds two tool bars, and the first must stay empty because every button
		// belongs to the second one, on the right.
		assertEquals(0, sides[0].getItemCount());
		final List<String> tips = Arrays.stream(sides[1].getItems()).map(ToolItem::getToolTipText).toList();
		assertTrue(tips.containsAll(List.of("Refresh", "Zoom in (+)", "Fit graph (F)", "Zoom out (-)", "Back", "Forward")),
				tips.toString());
		for (final ToolItem item : sides[1].getItems()) {
			// Separators carry no image, so only the other items are checked.
			if ((item.getStyle() & org.eclipse.swt.SWT.SEPARATOR) == 0) { assertTrue(item.getImage() != null); }
		}
	}

	@Test
	void aModelFileOpensInTheTextEditor() throws Exception {
		final IProject project = UiSupport.project("Models");
		final IFile file = project.getFile("model.gaml");
		file.create("model m".getBytes(), true, false, null);
		final IEditorPart editor = FileOpener.openFile(URI.createPlatformResourceURI("/Models/model.gaml", true));
		assertInstanceOf(TextEditor.class, editor);
		// The site id shows which editor the platform chose for a .gaml file.
		assertEquals("gama.ui.navigator.editor.text", editor.getSite().getId());
	}

	@Test
	void theGraphCanvasFollowsTheWorkbenchTheme() throws Exception {
		WorkbenchHelper.getPage().showView(DependenciesView.ID);
		final DependencyGraphCanvas canvas = UiSupport.find(WorkbenchHelper.getShell(), DependencyGraphCanvas.class)
				.getFirst();
		final Display display = Display.getCurrent();
		final IThemeEngine engine = (IThemeEngine) display.getData("org.eclipse.e4.ui.css.swt.theme");
		final List<Boolean> flags = new ArrayList<>();
		// The listener records the dark flag passed on each theme change.
		final ThemeHelper.IThemeListener listener = flags::add;
		ThemeHelper.addListener(listener);
		try {
			assertFalse(ThemeHelper.isDark());
			// The false argument switches the CSS theme without persisting it, which still
			// triggers the change that the helper listens to.
			engine.setTheme("org.eclipse.e4.ui.css.theme.e4_dark", false);
			UiSupport.waitUntil(() -> !flags.isEmpty());
			assertTrue(flags.getLast());
			assertTrue(ThemeHelper.isDark());
			// The canvas takes its new background asynchronously, so the test waits for the
			// expected colour rather than checking once.
			UiSupport.waitUntil(() -> canvas.getBackground().getRGB().equals(new RGB(30, 33, 39)));
		} finally {
			// Restoring the default theme in finally keeps a failure from leaving later tests in
			// the dark theme.
			engine.setTheme("org.eclipse.e4.ui.css.theme.e4_default", false);
			ThemeHelper.removeListener(listener);
		}
		// After the restore the canvas must return to its default-theme background.
		UiSupport.waitUntil(() -> canvas.getBackground().getRGB().equals(new RGB(245, 247, 250)));
	}
}
