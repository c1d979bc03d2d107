/*
 * Plug-in tests of the extensions menu and install wizard, fed by the update sites named in the
 * test runtime's repositories property, one of which cannot be read. Each test waits for the
 * shared catalogue to finish loading. It then builds the menu and walks its items, opens the
 * wizard on one extension and operates its buttons, or injects entries into the private catalogue
 * map to check how the versions and categories of a feature from two sites combine.
 */
package gama.ui.navigator.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gama.ui.navigator.UiSupport;
import gama.ui.navigator.commands.InstallExtension.Extension;
import gama.ui.shared.utils.WorkbenchHelper;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The extensions menu and wizard, on the stand-in update site and a site that does not exist (the test runtime
 * points the repositories property at both).
 */
class InstallExtensionsTest {

	@BeforeEach
	void load() {
		// The first wait lets any load already running end before refresh starts a new one, and
		// the second waits for that reload, so every test sees a complete catalogue.
		UiSupport.waitUntil(() -> !InstallExtensionsContribution.isLoading());
		InstallExtensionsContribution.refresh(Display.getCurrent());
		UiSupport.waitUntil(() -> !InstallExtensionsContribution.isLoading());
	}

	private static Extension find(final String id) {
		return InstallExtensionsContribution.availableExtensions().stream().filter(e -> e.featureId().equals(id))
				.findFirst().orElseThrow();
	}

	@Test
	void theMenuListsTheStandInFeaturesByCategoryAndReportsTheMissingSite() {
		// One configured site does not exist, so the load reports a failure while still listing
		// what the other site offers.
		assertTrue(InstallExtensionsContribution.hasFailed());
		// The contribution's first item is the extensions submenu; hosting it in a context menu of
		// the shell makes SWT widgets exist for it.
		final MenuManager menu = (MenuManager) new InstallExtensionsContribution().getContributionItems()[0];
		final MenuManager bar = new MenuManager();
		bar.add(menu);
		final Menu parent = bar.createContextMenu(WorkbenchHelper.getShell());
		bar.update(true);
		// A Show event on the submenu makes its menu manager fill it, as opening it would.
		parent.getItem(0).getMenu().notifyListeners(SWT.Show, null);
		final List<String> labels = Arrays.stream(menu.getItems()).map(InstallExtensionsTest::label).toList();
		assertEquals("Choose plugins to install...", labels.get(0));
		// Index 1 is skipped; the categories, at indexes 2 to 4, come in alphabetical order.
		assertEquals(List.of("Data", "Uncategorized", "Visualisation"), labels.subList(2, 5));
		assertTrue(labels.contains("Some update sites could not be read; refresh to retry."), labels.toString());
		assertTrue(labels.contains("Refresh extension list"));
		final MenuManager visualisation = (MenuManager) menu.getItems()[4];
		assertEquals(List.of("Install Charts extension...", "Install Maps extension..."),
				Arrays.stream(visualisation.getItems()).map(InstallExtensionsTest::label).toList());
		// The charts feature appears under both Data and Visualisation, so a feature with several
		// categories is listed in each of them.
		assertEquals(List.of("Install Charts extension..."),
				Arrays.stream(((MenuManager) menu.getItems()[2]).getItems()).map(InstallExtensionsTest::label).toList());
	}

	private static String label(final IContributionItem item) {
		if (item instanceof final MenuManager manager) return manager.getMenuText();
		if (item instanceof final org.eclipse.jface.action.ActionContributionItem action)
			return action.getAction().getText();
		// Items that are neither submenus nor actions, such as separators, give an empty label.
		return "";
	}

	@Test
	void theWizardChecksTheChosenExtensionAndSelectsAllOrNone() {
		final WizardDialog dialog = new WizardDialog(WorkbenchHelper.getShell(), new InstallExtensionsWizard(find("extension.maps.feature.group")));
		// A non-blocking open returns at once, so the test can operate the dialog and must close
		// it in finally.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			final Tree tree = UiSupport.find(dialog.getShell(), Tree.class).getFirst();
			// Only the extension the wizard was opened with starts checked.
			assertEquals(List.of("extension.maps.feature.group"), checked(tree));
			UiSupport.press(dialog.getShell(), "Select all");
			// Select all checks three distinct features, even though a feature listed in several
			// categories has several rows.
			assertEquals(3, checked(tree).size());
			UiSupport.press(dialog.getShell(), "Deselect all");
			assertTrue(checked(tree).isEmpty());
			UiSupport.press(dialog.getShell(), "Select all");
			// The test runtime is not provisioned: resolving is refused with its message.
			UiSupport.press(dialog.getShell(), "&Next >");
			// The wizard stays on its plugins page and reports the refusal as the page's error
			// message.
			assertEquals("plugins", dialog.getCurrentPage().getName());
			assertTrue(String.valueOf(((org.eclipse.jface.wizard.WizardPage) dialog.getCurrentPage()).getErrorMessage())
					.contains("installation"), ((org.eclipse.jface.wizard.WizardPage) dialog.getCurrentPage()).getErrorMessage());
		} finally {
			dialog.close();
		}
	}

	private static List<String> checked(final Tree tree) {
		// Rows are category items with feature items below them; only the second level is read,
		// and duplicates from several categories are collapsed before sorting.
		return Arrays.stream(tree.getItems()).flatMap(c -> Arrays.stream(c.getItems())).filter(TreeItem::getChecked)
				.map(i -> featureId(i.getData())).distinct().sorted().toList();
	}

	/** The feature id of a row of the wizard's tree, through the row's private accessor. */
	private static String featureId(final Object row) {
		try {
			// The row's class is not visible here, so its record accessor extension is called
			// through reflection.
			final var accessor = row.getClass().getDeclaredMethod("extension");
			accessor.setAccessible(true);
			return ((Extension) accessor.invoke(row)).featureId();
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	@SuppressWarnings ("unchecked")
	void newerVersionsWinAndCategoriesMerge() throws Exception {
		final Field field = InstallExtensionsContribution.class.getDeclaredField("catalogue");
		field.setAccessible(true);
		// The private static catalogue maps each site to its features, and entries put here are
		// what availableExtensions combines.
		final Map<URI, List<Extension>> catalogue = (Map<URI, List<Extension>>) field.get(null);
		final URI one = URI.create("file:/one/"), two = URI.create("file:/two/");
		try {
			catalogue.put(one, List.of(new Extension(one, "x", "X", Version.create("1.0.0"), List.of("A")),
					new Extension(one, "y", "Y", Version.create("1.0.0"), List.of("Uncategorized"))));
			catalogue.put(two, List.of(new Extension(two, "x", "X2", Version.create("2.0.0"), List.of("B")),
					new Extension(two, "y", "Y", Version.create("1.0.0"), List.of("C"))));
			final Extension x = find("x");
			// x is 1.0.0 with category A on site one and 2.0.0 with B on site two; the newer one
			// wins entirely, repository and categories, and A is not kept.
			assertEquals(List.of("B"), x.categories());
			assertEquals(two, x.repository());
			// y has the same version on both sites, so their categories combine, and Uncategorized
			// drops out once C is known, which leaves only C.
			assertEquals(List.of("C"), find("y").categories());
			assertFalse(InstallExtensionsContribution.availableExtensions().isEmpty());
		} finally {
			// Removing the injected sites restores the catalogue for the other tests even when an
			// assertion fails.
			catalogue.remove(one);
			catalogue.remove(two);
		}
	}
}
