/*
 * Exercises the navigator tree in a running workbench. It checks the fixed order of the top-level
 * folders and how project directories nested in the workspace become group folders under User or
 * Tutorials. It also checks that an error marker on a project raises the error overlay on its
 * enclosing group, and that folders contributed through the topLevelFolders extension point are
 * placed or rejected. The last test checks ProjectCategory's rules from path to group directly,
 * without the view.
 */
package gama.ui.navigator.view.contents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.ui.navigator.UiSupport;
import gama.ui.navigator.view.NavigatorView;
import gama.ui.shared.utils.WorkbenchHelper;
import gama.workspace.manager.ProjectCategory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;

/** The navigator's contents: top-level folders, groups and projects. */
@SuppressWarnings ("restriction")
class NavigatorTest {

	/** A folder contributed from outside the navigator's declarations. */
	public static final class ExtraFolderProvider implements ITopLevelFolderProvider {
		@Override
		public TopLevelFolder createFolder(final NavigatorRoot root) {
			// The contribution test declares three folders with this class, and only the accepted
			// one shows, under the name "Extra".
			return new TopLevelFolder(root, "Extra", "navigator/folder.user", "Contributed", TopLevelFolder.OK, null);
		}
	}

	@BeforeEach
	@AfterEach
	void clean() throws Exception {
		UiSupport.clean();
	}

	// Labels are collected in tree order, so the equality assertions below also check the
	// ordering.
	private static List<String> texts(final TreeItem[] items) {
		return Arrays.stream(items).map(TreeItem::getText).toList();
	}

	// Matching on a prefix is needed because group labels carry a count suffix such as " (1
	// project)". The method throws NoSuchElementException when no label matches.
	private static TreeItem item(final TreeItem[] items, final String text) {
		return Arrays.stream(items).filter(i -> i.getText().startsWith(text)).findFirst().orElseThrow();
	}

	@Test
	void theNavigatorShowsFoldersGroupsAndProjects() throws Exception {
		// The layout puts P1 two group levels deep under a/b, P2 at the workspace top, an empty
		// directory c with no project, and T1 in group x under the tutorials folder.
		final IProject p1 = UiSupport.project("a/b/P1");
		UiSupport.project("P2");
		UiSupport.workspace().append("c").toFile().mkdirs();
		UiSupport.project("tutorials/x/T1");
		final NavigatorView view = (NavigatorView) WorkbenchHelper.getPage().showView(NavigatorView.ID);
		// Waiting until no job named "Refresh groups" remains lets the tree reflect the group
		// layout before it is expanded and read.
		UserGroups.refreshNavigator();
		UiSupport.waitUntil(() -> Arrays.stream(Job.getJobManager().find(null))
				.noneMatch(job -> "Refresh groups".equals(job.getName())));
		// Expanding everything makes the viewer create the child TreeItems that the assertions
		// walk.
		view.getViewer().expandAll();
		final TreeItem[] top = view.getViewer().getTree().getItems();
		assertEquals(List.of("Library (Library of built-in models)", "Tutorials (Step-by-step tutorials shipped with GAMA)",
				"Recipes (Short models showing one technique each)", "Demos (Demonstration models)",
				"Tests (Models testing the platform)", "Data (Data and files shared by models)",
				"User (User-defined models)"), texts(top));
		final TreeItem user = item(top, "User");
		// The empty directory c still shows as a group, with "0 project", and the groups a and c
		// are expected ahead of the project P2.
		assertEquals(List.of("a (1 project)", "c (0 project)", "P2"), texts(user.getItems()));
		assertEquals(List.of("b (1 project)"), texts(item(user.getItems(), "a").getItems()));
		assertEquals(List.of("P1"), texts(item(item(user.getItems(), "a").getItems(), "b").getItems()));
		final TreeItem tutorials = item(top, "Tutorials");
		// A group under tutorials appears inside Tutorials and not under User.
		assertEquals(List.of("x (1 project)"), texts(tutorials.getItems()));
		assertEquals(List.of("T1"), texts(item(tutorials.getItems(), "x").getItems()));
		assertTrue(top[0].getImage() != null && user.getForeground() != null);
		// The project icon is an SVG image: it renders only when SWT finds its rasterizer.
		assertTrue(item(user.getItems(), "P2").getImage() != null);

		// The overlay of group a is read right after the marker is created on P1, two levels
		// below, with no wait. This shows that the error severity reaches the outer group and that
		// getOverlay reflects the marker as soon as it is called.
		final UserGroupFolder a = (UserGroupFolder) item(user.getItems(), "a").getData();
		assertNotSame(TopLevelFolder.DESCRIPTORS.get(IMarker.SEVERITY_ERROR), a.getOverlay());
		p1.createMarker(IMarker.PROBLEM).setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		assertSame(TopLevelFolder.DESCRIPTORS.get(IMarker.SEVERITY_ERROR), a.getOverlay());
		// A project created while the view is open shows up by itself.
		UiSupport.project("P3");
		// Polling is needed because the view picks up the new project asynchronously.
		UiSupport.waitUntil(() -> texts(item(view.getViewer().getTree().getItems(), "User").getItems()).contains("P3"));
	}

	@Test
	void aContributedFolderStandsBeforeItsAnchorAndAnInvalidOneIsLogged() throws Exception {
		// The registry's temporary user token lets the test add an extension at runtime and remove
		// it afterwards. This is internal API, hence the class-level "restriction" suppression.
		final ExtensionRegistry registry = (ExtensionRegistry) Platform.getExtensionRegistry();
		final Object token = registry.getTemporaryUserToken();
		// Using this bundle's id as the contributor lets the registry load ExtraFolderProvider
		// from the test bundle.
		final long bundle = FrameworkUtil.getBundle(getClass()).getBundleId();
		final String provider = ExtraFolderProvider.class.getName();
		// "extra" is anchored before tutorials. The "broken" declaration, which uses an order
		// attribute, and the "tests" declaration, which reuses a built-in id, are both expected to
		// be rejected with an error log, which gives the count of 2 below.
		final String xml = "<plugin><extension id=\"extra\" point=\"gama.ui.navigator.topLevelFolders\">"
				+ "<folder id=\"extra\" before=\"tutorials\" class=\"" + provider + "\"/>"
				+ "<folder id=\"broken\" order=\"first\" class=\"" + provider + "\"/>"
				+ "<folder id=\"tests\" category=\"TESTS\" class=\"" + provider + "\"/>"
				+ "</extension></plugin>";
		final List<String> logged = new ArrayList<>();
		// Only ERROR statuses are recorded, so other log traffic cannot change the count.
		final ILogListener listener = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR) { logged.add(status.getMessage()); }
		};
		Platform.addLogListener(listener);
		try {
			registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
					new RegistryContributor(String.valueOf(bundle), "other.contributor", null, null), false, null,
					null, token);
			// A fresh registry is built after the contribution has been added, so it reads the new
			// extension.
			final List<String> names = Arrays.stream(new TopLevelFolderRegistry(NavigatorRoot.getInstance()).getFolders())
					.map(TopLevelFolder::getName).toList();
			assertEquals(List.of("Library", "Extra", "Tutorials", "Recipes", "Demos", "Tests", "Data", "User"), names);
			assertEquals(2, logged.stream().filter(m -> m.startsWith("Invalid top-level folder declaration")).count());
		} finally {
			Platform.removeLogListener(listener);
			// The extension's unique id combines the contributor name "other.contributor" with the
			// id "extra". Removing it in finally keeps the default folder list for the other
			// tests, even when an assertion fails.
			registry.removeExtension(registry.getExtension("other.contributor.extra"), token);
		}
	}

	@Test
	void projectCategoriesAndGroupsFollowTheLayout() {
		final var ws = UiSupport.workspace();
		// groupOf returns the directories between the workspace and the project: "a/b" for a/b/P
		// and nothing for a project at the top. Under tutorials, the top-level folder is dropped,
		// giving "x". A path outside the workspace gives an empty group.
		assertEquals("a/b", ProjectCategory.groupOf(ws.append("a/b/P")).toString());
		assertTrue(ProjectCategory.groupOf(ws.append("P")).isEmpty());
		assertEquals("x", ProjectCategory.groupOf(ws.append("tutorials/x/T")).toString());
		assertTrue(ProjectCategory.groupOf(new Path("/elsewhere/g/P")).isEmpty());
		// "Tutorials" counts as reserved but "user" does not.
		assertTrue(ProjectCategory.isReservedName("Tutorials"));
		assertFalse(ProjectCategory.isReservedName("user"));
	}
}
