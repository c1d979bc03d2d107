/*
 * Drives the static UserGroups operations against a real workspace: checking group paths and
 * project names, creating groups, moving, copying and importing projects, and deleting or renaming
 * groups. Dialogs opened by these operations are answered by handlers registered in advance with
 * answer, so each answer call has to come before the operation that opens its dialog. Projects are
 * looked up by name alone, because their location depends on the group directory that holds them.
 */
package gama.ui.navigator.view.contents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.ui.navigator.UiSupport;
import gama.ui.shared.utils.WorkbenchHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The public operations on user groups. */
class UserGroupsTest {

	@BeforeEach
	@AfterEach
	void clean() throws Exception {
		UiSupport.clean();
	}

	/**
	 * This returns a handle whether or not the project exists, which lets the tests assert that a
	 * renamed project is gone.
	 */
	private static IProject project(final String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/**
	 * The handler types the value into the dialog's first text field and presses OK. It is
	 * registered before the blocking call, so it runs when a shell with this title opens.
	 */
	private static void answer(final String title, final String value) {
		UiSupport.onShell(title, shell -> {
			UiSupport.find(shell, Text.class).getFirst().setText(value);
			UiSupport.press(shell, "OK");
		});
	}

	@Test
	void validateAnswersEachMessageAndNullForAGoodPath() {
		UiSupport.project("a/P");
		// Each message is tied to one rule: an absolute path, four levels when three is the limit,
		// a segment starting with a dot, a blank segment, a first segment naming a top-level
		// folder, and a prefix "a/P" that is an existing project directory.
		assertEquals("A group must be a relative path", UserGroups.validate("/a"));
		assertEquals("Groups cannot be nested more than 3 levels deep", UserGroups.validate("a/b/c/d"));
		assertEquals("'.hidden' is not a valid group name", UserGroups.validate(".hidden"));
		assertEquals("' ' is not a valid group name", UserGroups.validate("a/ /b"));
		assertEquals("'tutorials' is the name of a top-level folder and cannot be used for a group",
				UserGroups.validate("tutorials/x"));
		assertEquals("'a/P' is a project and cannot be used as a group", UserGroups.validate("a/P/g"));
		assertNull(UserGroups.validate("a/b/c"));
		// The empty path, meaning the workspace top, counts as a valid group.
		assertNull(UserGroups.validate(""));
	}

	@Test
	void createAndNamesOfProjects() throws Exception {
		// Both levels g and h are created on disk by a single call.
		assertTrue(UserGroups.create("g/h"));
		assertTrue(UserGroups.workspaceLocation().append("g/h").toFile().isDirectory());
		final IProject p = UiSupport.project("g/P");
		// In the checks below, the arguments are the name, the group and the project being
		// renamed. A name clashes across the whole workspace, so "P" is refused in h even though P
		// lives in g. Passing p itself excludes it, so keeping one's own name is allowed.
		assertEquals("Enter a name", UserGroups.checkProjectName(" ", "g", null));
		assertEquals("'demos' is the name of a top-level folder", UserGroups.checkProjectName("demos", "", null));
		assertEquals("A project named 'P' already exists", UserGroups.checkProjectName("P", "h", null));
		assertNull(UserGroups.checkProjectName("P", "g", p));
		// A plain directory with the same name in the target group also blocks the name.
		assertEquals("A directory named 'h' already exists in this location", UserGroups.checkProjectName("h", "g", null));
		answer("Project name already used", "Q");
		assertEquals("Q", UserGroups.askNewName("P", "g", null));
		final File directory = UserGroups.workspaceLocation().append("g/P").toFile();
		// The new name is written into the .project XML, with "&" escaped as "&amp;".
		UserGroups.rewriteProjectName(directory, "R&D");
		assertTrue(Files.readString(directory.toPath().resolve(".project")).contains("<name>R&amp;D</name>"));
	}

	@Test
	void moveProjectIntoAGroupAndBackWithANewNameOnAClash() throws Exception {
		UiSupport.project("P");
		// Moving a project into g relocates its directory to workspace/g/P while it keeps its
		// name.
		assertTrue(UserGroups.moveProject(project("P"), "g"));
		assertEquals(UserGroups.workspaceLocation().append("g/P"), project("P").getLocation());
		// The bare directory P at the top makes moving back a clash. The answered dialog gives the
		// name P2, so the project reappears as P2 at the top and P no longer exists.
		UserGroups.workspaceLocation().append("P").toFile().mkdirs();
		answer("Project name already used", "P2");
		assertTrue(UserGroups.moveProject(project("P"), ""));
		assertTrue(project("P2").exists());
		assertEquals(UserGroups.workspaceLocation().append("P2"), project("P2").getLocation());
		assertFalse(project("P").exists());
	}

	@Test
	void copyProjectCopiesInTheSameGroup() throws Exception {
		UiSupport.project("g/P");
		// The copy's name comes from the "Copy project" dialog, and the copy lands in the same
		// group, g.
		answer("Copy project", "Copy");
		UserGroups.copyProject(project("P"), "g", WorkbenchHelper.getShell());
		assertEquals(UserGroups.workspaceLocation().append("g/Copy"), project("Copy").getLocation());
	}

	@Test
	void importDirectoriesRenamesOnAClashAndSkipsOthers() throws Exception {
		// One and Two have a .project file but Plain has none, so only the first two count as
		// projects to import.
		final java.nio.file.Path source = Files.createTempDirectory("import");
		for (final String name : List.of("One", "Two")) {
			Files.createDirectories(source.resolve(name).resolve("models"));
			Files.writeString(source.resolve(name).resolve(".project"), "<projectDescription><name>" + name
					+ "</name></projectDescription>");
		}
		Files.createDirectories(source.resolve("Plain"));
		// The existing project One forces a rename of the imported One, answered with One-2.
		UiSupport.project("One");
		answer("Project name already used", "One-2");
		UserGroups.importDirectories(new String[] { source.resolve("One").toString(), source.resolve("Two").toString(),
				source.resolve("Plain").toString() }, "g");
		// Imports go into group g, the renamed copy's .project carries its new name, and Plain is
		// skipped.
		assertEquals(UserGroups.workspaceLocation().append("g/One-2"), project("One-2").getLocation());
		assertTrue(project("Two").getFolder("models").exists());
		assertFalse(UserGroups.workspaceLocation().append("g/Plain").toFile().exists());
		assertTrue(Files.readString(UserGroups.workspaceLocation().append("g/One-2/.project").toFile().toPath())
				.contains("<name>One-2</name>"));
	}

	@Test
	void deleteGroupRefusesWhatLeavesTheWorkspace() throws Exception {
		// Deletion is refused with IOException for a path that climbs out with "..", for the empty
		// path (the workspace itself) and for a symbolic link to a directory outside. The link's
		// target must still exist afterwards.
		assertThrows(IOException.class, () -> UserGroups.deleteGroup(new Path("../x"), new NullProgressMonitor()));
		assertThrows(IOException.class, () -> UserGroups.deleteGroup(Path.EMPTY, new NullProgressMonitor()));
		final java.nio.file.Path outside = Files.createTempDirectory("outside");
		Files.createSymbolicLink(UserGroups.workspaceLocation().append("link").toFile().toPath(), outside);
		assertThrows(IOException.class, () -> UserGroups.deleteGroup(new Path("link"), new NullProgressMonitor()));
		assertTrue(Files.isDirectory(outside));
		UiSupport.project("g/h/P");
		// Deleting g also removes the project nested two levels down, in g/h, along with the
		// directory.
		UserGroups.deleteGroup(new Path("g"), new NullProgressMonitor());
		assertFalse(project("P").exists());
		assertFalse(UserGroups.workspaceLocation().append("g").toFile().exists());
	}

	@Test
	void renameGroupKeepsSubgroupsAndDeleteIfEmptyKeepsProjects() throws Exception {
		UiSupport.project("g/P");
		UiSupport.project("g/sub/Q");
		// The user folder is found by its contribution id, and initializeChildren is called so
		// that its group children exist before g is looked up.
		final TopLevelFolder user = Arrays.stream(NavigatorRoot.getInstance().getWorkspaceFolders())
				.filter(f -> "user".equals(f.getContributionId())).findFirst().orElseThrow();
		user.initializeChildren();
		final UserGroupFolder g = (UserGroupFolder) Arrays.stream(user.getNavigatorChildren())
				.filter(c -> c instanceof final UserGroupFolder f && "g".equals(f.getName())).findFirst().orElseThrow();
		// Renaming moves every project in the group, including those in subgroups, and removes the
		// old directory.
		UserGroups.renameGroup(g, "k");
		assertEquals(UserGroups.workspaceLocation().append("k/P"), project("P").getLocation());
		assertEquals(UserGroups.workspaceLocation().append("k/sub/Q"), project("Q").getLocation());
		assertFalse(UserGroups.workspaceLocation().append("g").toFile().exists());
		UserGroups.create("e/f");
		// e holds only the empty group f, so it is deleted; k still holds projects, so it is kept.
		assertTrue(UserGroups.deleteIfEmpty(new Path("e")));
		assertFalse(UserGroups.deleteIfEmpty(new Path("k")));
	}
}
