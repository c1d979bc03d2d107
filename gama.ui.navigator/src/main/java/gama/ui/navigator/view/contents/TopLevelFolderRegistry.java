/*
 * Reads folder declarations from the extension registry once, in the constructor, validates them
 * and keeps them in a list sorted by order and then id. A contribution with a category is a
 * workspace folder; every other one must name a workspace folder id in its placement anchor, which
 * defaults to "user". Folders are built lazily by instantiate through each declaration's provider
 * class and cached by id. Failed ids are remembered and not retried until disposeContributions
 * clears them. getFolders and getWorkspaceFolders walk the sorted list to produce display order,
 * and replaceWorkspaceFolder swaps a cached workspace folder.
 */
package gama.ui.navigator.view.contents;

import gama.workspace.manager.ProjectCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Loads top-level folder contributions from the extension registry. Workspace categories are reserved for the
 * navigator plugin; other contributions are placed before the workspace folder they name.
 */
final class TopLevelFolderRegistry {
	private static final String EXTENSION_POINT = "gama.ui.navigator.topLevelFolders";
	private static final String PLUGIN_ID = "gama.ui.navigator";

	private record Contribution(String id, String before, int order, ProjectCategory category,
			IConfigurationElement element) {}

	private final NavigatorRoot root;
	private final List<Contribution> contributions = new ArrayList<>();
	private final Map<String, TopLevelFolder> folders = new HashMap<>();
	private final Set<String> loading = new HashSet<>(), failed = new HashSet<>();

	TopLevelFolderRegistry(final NavigatorRoot root) {
		this.root = root;
		final Set<String> ids = new HashSet<>();
		final IConfigurationElement[] declared = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT);
		// The navigator's own declarations sort first, since false orders before true. When two
		// plugins declare the same id, the navigator's copy is kept and the other is rejected as a
		// duplicate.
		Arrays.sort(declared, Comparator
				.comparing((IConfigurationElement e) -> !PLUGIN_ID.equals(e.getContributor().getName()))
				.thenComparing(e -> e.getContributor().getName() + ":" + e.getAttribute("id")));
		for (final IConfigurationElement element : declared) {
			try {
				if (!"folder".equals(element.getName())) throw new IllegalArgumentException("Expected a folder element");
				final String id = element.getAttribute("id");
				if (id == null || id.isBlank() || !ids.add(id))
					throw new IllegalArgumentException("Missing or duplicate folder id: " + id);
				final String categoryName = element.getAttribute("category");
				// An unknown category name, like a non-numeric order below, throws a runtime
				// exception; the catch logs it and skips only this element.
				final ProjectCategory category = categoryName == null ? null : ProjectCategory.valueOf(categoryName);
				// A category is accepted only from the navigator plugin and only when the id is
				// the lower-cased enum name, so TUTORIALS requires the id "tutorials".
				if (category != null && (!PLUGIN_ID.equals(element.getContributor().getName())
						|| !id.equals(category.name().toLowerCase(Locale.ROOT))))
					throw new IllegalArgumentException("Workspace categories are reserved for the navigator");
				final String before = element.getAttribute("before") == null ? "user" : element.getAttribute("before");
				final String order = element.getAttribute("order");
				contributions.add(new Contribution(id, before, order == null ? 0 : Integer.parseInt(order), category, element));
			} catch (final RuntimeException exception) {
				log("Invalid top-level folder declaration from " + element.getContributor().getName(), exception);
			}
		}
		// Lower order comes first and ties fall back to id, so order -1 precedes order 0, and two
		// order-0 entries appear alphabetically.
		contributions.sort(Comparator.comparingInt(Contribution::order).thenComparing(Contribution::id));
		final Set<String> anchors = new HashSet<>();
		for (final Contribution c : contributions) if (c.category() != null) anchors.add(c.id());
		// Workspace contributions are always kept. A placed contribution whose anchor names no
		// declared workspace id is dropped with a log entry.
		contributions.removeIf(c -> {
			if (c.category() != null || anchors.contains(c.before())) return false;
			log("Unknown placement anchor for " + c.id() + ": " + c.before(),
					new IllegalArgumentException("Placement must refer to a declared workspace category"));
			return true;
		});
	}

	/**
	 * Ids are unique after construction, so the loop stops at the first match. A missing id or a
	 * failed instantiation both end in the exception.
	 */
	TopLevelFolder getWorkspaceFolder(final String id) {
		for (final Contribution c : contributions)
			if (c.category() != null && c.id().equals(id)) {
				final TopLevelFolder folder = instantiate(c);
				if (folder != null) return folder;
				break;
			}
		throw new IllegalStateException("Required navigator workspace folder is unavailable: " + id);
	}

	TopLevelFolder[] getWorkspaceFolders() {
		// Each folder is resolved through getWorkspaceFolder, so a failure throws instead of
		// leaving a null entry.
		return contributions.stream().filter(c -> c.category() != null).map(c -> getWorkspaceFolder(c.id()))
				.toArray(TopLevelFolder[]::new);
	}

	/**
	 * Only folders already in the cache are reset; workspace folders not yet instantiated are
	 * untouched.
	 */
	void resetWorkspaceFolders() {
		for (final TopLevelFolder folder : folders.values())
			if (folder.isWorkspaceFolder()) folder.initializeChildren();
	}

	void replaceWorkspaceFolder(final String id, final TopLevelFolder replacement) {
		// Resolving the current folder first makes an unknown id throw before the replacement is
		// checked.
		final TopLevelFolder current = getWorkspaceFolder(id);
		if (replacement == null || replacement.getParent() != root || replacement.getCategory() != current.getCategory())
			throw new IllegalArgumentException("Replacement must retain the workspace folder's root and category");
		replacement.setContributionId(id);
		// Later lookups return the replacement; the previous folder is not disposed here.
		folders.put(id, replacement);
	}

	/** Folders in display order: each workspace folder preceded by the contributions placed before it. */
	TopLevelFolder[] getFolders() {
		final List<TopLevelFolder> result = new ArrayList<>();
		for (final Contribution workspace : contributions) {
			if (workspace.category() == null) continue;
			// Scanning the sorted list keeps prefixes for one anchor in order/id order. A failed
			// prefix is skipped, while a failed workspace folder makes getWorkspaceFolder throw.
			for (final Contribution prior : contributions)
				if (prior.category() == null && prior.before().equals(workspace.id())) {
					final TopLevelFolder prefix = instantiate(prior);
					if (prefix != null) result.add(prefix);
				}
			result.add(getWorkspaceFolder(workspace.id()));
		}
		return result.toArray(TopLevelFolder[]::new);
	}

	private TopLevelFolder instantiate(final Contribution contribution) {
		final String id = contribution.id();
		if (folders.containsKey(id)) return folders.get(id);
		if (failed.contains(id)) return null;
		// Re-entry for the same id, such as a provider asking the registry for its own folder,
		// throws here before the try. The outer call then catches it and marks the id failed.
		if (!loading.add(id)) throw new IllegalStateException("Recursive navigator folder factory: " + id);
		TopLevelFolder folder = null;
		try {
			if (contribution.element().createExecutableExtension("class") instanceof final ITopLevelFolderProvider provider) {
				folder = provider.createFolder(root);
				// The folder is already assigned when this throws, so the catch can dispose it.
				if (folder == null || folder.getParent() != root || folder.getCategory() != contribution.category())
					throw new IllegalArgumentException("Factory must return a folder attached to its root and declared category");
				folder.setContributionId(id);
				folders.put(id, folder);
				return folder;
			}
			throw new IllegalArgumentException("Factory must implement ITopLevelFolderProvider");
		} catch (CoreException | RuntimeException | LinkageError exception) {
			failed.add(id);
			log("Unable to load top-level folder " + id + " from " + contribution.element().getContributor().getName(),
					exception);
			// Workspace folders are never disposed here
			if (folder != null && !folder.isWorkspaceFolder()) dispose(folder);
		} finally {
			// Runs on success too, so the id never stays marked as loading.
			loading.remove(id);
		}
		return null;
	}

	void disposeContributions() {
		// Only contributed folders are disposed and uncached; workspace folders stay cached.
		folders.entrySet().removeIf(entry -> {
			if (entry.getValue().isWorkspaceFolder()) return false;
			dispose(entry.getValue());
			return true;
		});
		// Clearing the failures lets the next instantiate retry those ids.
		failed.clear();
	}

	private static void dispose(final TopLevelFolder folder) {
		// Errors are logged rather than thrown, so one bad folder does not stop removeIf from
		// disposing the rest.
		try {
			folder.dispose();
		} catch (RuntimeException | LinkageError exception) {
			log("Unable to dispose top-level folder " + folder.getName(), exception);
		}
	}

	private static void log(final String message, final Throwable cause) {
		Platform.getLog(TopLevelFolderRegistry.class).log(new Status(IStatus.ERROR, PLUGIN_ID, message, cause));
	}
}
