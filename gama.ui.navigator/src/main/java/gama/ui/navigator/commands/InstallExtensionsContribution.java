package gama.ui.navigator.commands;

import gama.ui.navigator.commands.InstallExtension.Extension;
import gama.ui.shared.resources.GamaIcon;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.ICompositeRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Contributes the "Install GAMA extensions..." menu, which lists the features published on the GAMA update sites,
 * grouped by category, and lets the user install or update them. The catalogue is discovered by background jobs and
 * cached; opening the menu refreshes it when it is older than {@link #REFRESH_INTERVAL}.
 *
 * <p>
 * As an {@link IStartup}, the contribution also primes the catalogue once the workbench has started, except in
 * exported runners.
 */
public class InstallExtensionsContribution extends CompoundContributionItem implements IStartup {

	/** Official release update site. */
	private static final URI GAMA_REPOSITORY = URI.create("https://updates.gama-platform.org/2026-06/");

	/** Plugin update site. */
	private static final URI PLUGINS_REPOSITORY = URI.create("https://updates.gama-platform.org/plugin/2026-06/");

	/** System property whose comma-separated URIs replace the update sites below. */
	static final String REPOSITORIES_PROPERTY = "gama.ui.navigator.repositories";

	/** Update sites scanned for extensions. */
	private static final List<URI> REPOSITORIES = System.getProperty(REPOSITORIES_PROPERTY) == null
			? List.of(GAMA_REPOSITORY, PLUGINS_REPOSITORY, InstallExtension.COPILOT_REPOSITORY)
			: Arrays.stream(System.getProperty(REPOSITORIES_PROPERTY).split(",")).map(String::trim)
					.filter(site -> !site.isEmpty()).map(URI::create).toList();

	/** Maximum age before menu opening starts a background discovery. */
	private static final long REFRESH_INTERVAL = TimeUnit.HOURS.toNanos(1);

	/** Update-site extensions keyed by source, preserved after refresh failures. */
	private static final Map<URI, List<Extension>> catalogue = new LinkedHashMap<>();

	/** Nanotime of the last completed discovery. */
	private static long lastRefresh;

	/** Number of repositories still being discovered. */
	private static int pending;

	/** Whether the current or last completed discovery encountered an error. */
	private static boolean failed;

	/** Last menu opened, if any. */
	private static MenuManager activeMenu;

	/** Discovery jobs of the current refresh, kept so that they can be cancelled. */
	private static final List<Job> jobs = new ArrayList<>();

	/** Observers notified when the catalogue state changes. */
	private static final List<Runnable> listeners = new ArrayList<>();

	@Override
	public void earlyStartup() {
		// Exported runners do not prime the catalogue.
		if (Boolean.getBoolean("exported_runner")) return;
		final Display display = PlatformUI.getWorkbench().getDisplay();
		if (display.isDisposed()) return;
		// Prime the catalogue on the next UI turn so that the first menu opening already has data.
		display.asyncExec(() -> {
			// If a menu opening has already started a refresh, this step is skipped.
			if (lastRefresh == 0) refresh(display);
		});
	}

	@Override
	protected IContributionItem[] getContributionItems() {
		final MenuManager menu = new MenuManager("Install GAMA extensions...", "gama.ui.install.extensions");
		menu.setImageDescriptor(GamaIcon.named("generic/menu.install.gama").descriptor());
		// The menu is rebuilt by the listener on every opening.
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(event -> {
			activeMenu = menu;
			// Example: a refresh stamped 90 minutes ago is older than one hour and is repeated.
			// Subtracting nanoTime values stays correct even if the counter wraps.
			if (pending == 0 && (lastRefresh == 0 || System.nanoTime() - lastRefresh >= REFRESH_INTERVAL)) {
				refresh(menu.getMenu().getDisplay());
			}
			populate(menu);
		});
		return new IContributionItem[] { menu };
	}

	/**
	 * Rebuilds the menu from the cached catalogue and the current discovery state.
	 *
	 * @param menu
	 *            The manager generated for the opened menu.
	 */
	private static void populate(final MenuManager menu) {
		menu.removeAll();
		menu.add(new Action("Choose plugins to install...") {
			@Override
			public void run() {
				InstallExtension.install(menu.getMenu().getShell(), null);
			}
		});
		menu.add(new Separator());
		final Map<String, Version> versions = installedVersions();
		final List<Extension> available = availableExtensions();
		// Category names differing only in case share one submenu, titled with the first spelling
		// seen.
		final Map<String, List<Extension>> categories = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// A feature in several categories appears in each of their submenus.
		available.forEach(extension -> extension.categories().forEach(
				category -> categories.computeIfAbsent(category, key -> new ArrayList<>()).add(extension)));
		categories.forEach((category, extensions) -> {
			final MenuManager categoryMenu = new MenuManager(category);
			menu.add(categoryMenu);
			extensions.stream().sorted(Comparator.comparing(Extension::label, String.CASE_INSENSITIVE_ORDER))
					.forEach(extension -> {
						final Version installed = versions.get(extension.featureId());
						// An equal or newer installed version gives a disabled "(Installed)" item.
						// An older one offers "Update".
						final boolean installedOrNewer =
								installed != null && installed.compareTo(extension.version()) >= 0;
						final String action = installed == null ? "Install " : installedOrNewer ? "(Installed) " : "Update ";
						final Action item = new Action(action + extension.label() + " extension...") {
							@Override
							public void run() {
								InstallExtension.install(menu.getMenu().getShell(), extension);
							}
						};
						item.setEnabled(!installedOrNewer);
						categoryMenu.add(item);
					});
		});
		if (pending > 0) addMessage(menu, "Loading extensions (" + pending + " update site(s) remaining)...");
		if (failed) {
			addMessage(menu, "Some update sites could not be read; refresh to retry.");
		} else if (pending == 0 && available.isEmpty()) {
			addMessage(menu, "No extensions published.");
		}
		menu.add(new Separator());
		if (pending > 0) {
			menu.add(new Action("Cancel refresh") {
				@Override
				public void run() {
					jobs.forEach(Job::cancel);
				}
			});
		}
		final Action refresh = new Action("Refresh extension list") {
			@Override
			public void run() {
				refresh(menu.getMenu().getDisplay());
				// Repopulating right away shows the loading message and disables this item.
				populate(menu);
				menu.update(true);
			}
		};
		refresh.setEnabled(pending == 0);
		menu.add(refresh);
	}

	/** Returns the maximum installed version for each feature in the active installation. */
	static Map<String, Version> installedVersions() {
		final Map<String, Version> versions = new LinkedHashMap<>();
		final IProfile profile = InstallExtension.installationProfile(ProvisioningUI.getDefaultUI());
		// Without a profile, every extension is offered as "Install".
		if (profile == null) return versions;
		for (final IInstallableUnit unit : profile.query(QueryUtil.createIUGroupQuery(), null)) {
			// When several units share an id, the highest version is kept.
			versions.merge(unit.getId(), unit.getVersion(),
					(first, second) -> first.compareTo(second) >= 0 ? first : second);
		}
		return versions;
	}

	static List<Extension> availableExtensions() {
		final LinkedHashMap<String, Extension> extensions = new LinkedHashMap<>();
		catalogue.values().forEach(
				entries -> entries.forEach(extension -> extensions.merge(extension.featureId(), extension, InstallExtensionsContribution::mergeExtensions)));
		return List.copyOf(extensions.values());
	}

	static boolean isLoading() {
		return pending > 0;
	}

	static boolean hasFailed() {
		return failed;
	}

	static void addListener(final Runnable listener) {
		listeners.add(listener);
	}

	static void removeListener(final Runnable listener) {
		listeners.remove(listener);
	}

	/** Refreshes the catalogue if it has never been loaded or is stale. */
	static void ensureLoaded(final Display display) {
		// There is no pending check here because refresh ignores calls while sites are pending.
		if (lastRefresh == 0 || System.nanoTime() - lastRefresh >= REFRESH_INTERVAL) refresh(display);
	}

	private static void addMessage(final IMenuManager menu, final String label) {
		final Action action = new Action(label) {};
		action.setEnabled(false);
		menu.add(new ActionContributionItem(action));
	}

	/** Selects the newer version and reports every category that exposes the feature. */
	private static Extension mergeExtensions(final Extension old, final Extension current) {
		final int comparison = old.version().compareTo(current.version());
		// When versions differ, the newer entry wins whole and the older one's categories are
		// dropped.
		if (comparison != 0) return comparison > 0 ? old : current;
		final List<String> merged = new ArrayList<>(old.categories());
		current.categories().forEach(category -> {
			if (!merged.contains(category)) merged.add(category);
		});
		// A feature listed in an actual category is no longer uncategorized.
		if (merged.size() > 1) merged.remove("Uncategorized");
		// With equal versions, the first entry's repository and label are kept.
		return new Extension(old.repository(), old.featureId(), old.label(), old.version(), List.copyOf(merged));
	}

	/** Starts one background job for each configured source. */
	static void refresh(final Display display) {
		// While any site is still pending, this is a no-op. That keeps overlapping refreshes from
		// resetting the counter or dropping jobs still running.
		if (pending > 0) return;
		pending = REPOSITORIES.size();
		failed = false;
		jobs.clear();
		for (final URI repository : REPOSITORIES) {
			refreshSite(repository, display);
		}
		// Listeners are told at once so they can show the loading state. Iterating over a copy
		// lets a listener remove itself while it is being notified.
		List.copyOf(listeners).forEach(Runnable::run);
	}

	private static void refreshSite(final URI site, final Display display) {
		// Each job fills its own list on the job thread. It is copied into the catalogue only
		// after the job is done.
		final List<Extension> extensions = new ArrayList<>();
		final Job job = Job.create("Discovering GAMA extensions: " + site.getHost() + site.getPath(), monitor -> {
			final ProvisioningUI ui = ProvisioningUI.getDefaultUI();
			final IMetadataRepositoryManager manager = ui == null ? null
					: ui.getSession().getProvisioningAgent().getService(IMetadataRepositoryManager.class);
			if (manager == null)
				return new Status(IStatus.ERROR, InstallExtension.PLUGIN_ID, "The p2 metadata repository service is unavailable.");
			final SubMonitor sub = SubMonitor.convert(monitor, "Reading " + site, 100);
			try {
				discover(manager, site, site, extensions, new HashSet<>(), sub, true);
				return Status.OK_STATUS;
			} catch (final OperationCanceledException e) {
				return Status.CANCEL_STATUS;
			} catch (final ProvisionException e) {
				return new Status(IStatus.ERROR, InstallExtension.PLUGIN_ID,
						"Unable to read extensions from " + site + ". Check the connection and refresh to retry.", e);
			}
		});
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(final IJobChangeEvent event) {
				final IStatus status = event.getResult();
				// Cancellations are neither logged nor shown.
				if (!status.isOK() && !status.matches(IStatus.CANCEL)) {
					StatusManager.getManager().handle(status, StatusManager.LOG | StatusManager.SHOW);
				}
				if (display.isDisposed()) return;
				display.asyncExec(() -> {
					// All catalogue state is changed only here and in other UI-thread code, so the
					// counters and lists need no locking. Once the last site reports, the refresh
					// is stamped and the job list emptied.
					pending--;
					if (pending == 0) {
						lastRefresh = System.nanoTime();
						// Jobs are kept until the last one finishes so that "Cancel refresh"
						// reaches those still running.
						jobs.clear();
					}
					// This accumulates across the sites of one refresh and is reset only when a
					// new refresh starts. A cancellation also counts, because CANCEL is not OK.
					failed |= !status.isOK();
					// A cancellation or error of one source must not discard state retained
					// for the others or from prior successful refreshes.
					if (status.isOK()) catalogue.put(site, List.copyOf(extensions));
					List.copyOf(listeners).forEach(Runnable::run);
					// The last opened menu may already be disposed, so only a live one is
					// repopulated.
					if (activeMenu != null && activeMenu.getMenu() != null && !activeMenu.getMenu().isDisposed()) {
						populate(activeMenu);
						activeMenu.update(true);
					}
				});
			}
		});
		jobs.add(job);
		job.schedule();
	}

	/**
	 * Flattens an update repository while following p2 child repositories exactly once, and collects the latest
	 * feature groups of every leaf repository with the labels of the categories that include them.
	 *
	 * @param monitor
	 *            Monitor to which the repository loads report progress.
	 */
	private static void discover(final IMetadataRepositoryManager manager, final URI repository, final URI source,
			final List<Extension> extensions, final Set<URI> visited, final SubMonitor monitor,
			final boolean forceRefresh) throws ProvisionException {
		// Guards against cycles and against children shared by several composites. The set is per
		// site, so the same child under two sites is read twice.
		if (!visited.add(repository)) return;
		monitor.setWorkRemaining(100);
		monitor.subTask("Reading " + repository);
		// A repository the manager does not know yet cannot be refreshed, so it is loaded instead.
		final IMetadataRepository loaded = forceRefresh && manager.contains(repository)
				? manager.refreshRepository(repository, monitor.split(50))
				: manager.loadRepository(repository, monitor.split(50));
		if (loaded instanceof final ICompositeRepository composite) {
			final List<URI> children = composite.getChildren();
			// Once the 50 units for loading are spent, the remainder is shared equally among the
			// children.
			monitor.setWorkRemaining(children.size());
			for (final URI child : children) {
				// Child URIs may be relative, so they are resolved against the parent. Only the
				// top-level site is force-refreshed.
				discover(manager, repository.resolve(child), source, extensions, visited, monitor.split(1), false);
			}
			return;
		}
		final Set<IInstallableUnit> containers =
				loaded.query(QueryUtil.createIUCategoryQuery(), monitor.split(20)).toSet();
		final Set<IInstallableUnit> features = loaded
				.query(QueryUtil.createLatestQuery(QueryUtil.createIUGroupQuery()), monitor.split(30)).toSet();
		for (final IInstallableUnit feature : features) {
			// A feature belongs to every category whose requirements match it. Duplicate category
			// labels are collapsed.
			final List<String> categories = containers.stream()
					.filter(category -> category.getRequirements().stream()
							.anyMatch(requirement -> requirement.isMatch(feature)))
					.map(InstallExtensionsContribution::unitLabel).distinct().toList();
			extensions.add(new Extension(source, feature.getId(), unitLabel(feature), feature.getVersion(),
					categories.isEmpty() ? List.of("Uncategorized") : categories));
		}
	}

	private static String unitLabel(final IInstallableUnit unit) {
		final String name = unit.getProperty(IInstallableUnit.PROP_NAME, null);
		// A missing or blank name falls back to the unit id.
		return name == null || name.isBlank() ? unit.getId() : name;
	}

}
