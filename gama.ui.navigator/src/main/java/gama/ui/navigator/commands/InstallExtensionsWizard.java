/*
 * Builds a two-page install wizard: the first page shows a checkbox tree of published plugins
 * grouped by category, and the second shows the combined provisioning plan before installing. The
 * selection page keeps chosen plugins as a set of feature ids, and the tree's check and gray
 * states are computed from that set on every refresh. Pressing Next resolves every chosen plugin
 * together in the container's progress runner and stores the resulting InstallOperation. The
 * review page prints that operation's plan, and Finish schedules it with the trust flag. Any
 * change to the selection clears the stored operation, so Finish is only possible after a fresh
 * resolution.
 */
package gama.ui.navigator.commands;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Lets users choose one or more GAMA plug-ins, then installs the complete closure through one P2
 * operation.
 */
final class InstallExtensionsWizard extends Wizard {

	/**
	 * The Plugin record.
	 *
	 * @param category
	 *            the category
	 * @param extension
	 *            the extension
	 */
	private record Plugin(Category category, InstallExtension.Extension extension) {}

	/**
	 * The Category record.
	 *
	 * @param label
	 *            the label
	 * @param extensions
	 *            the extensions
	 */
	private record Category(String label, List<InstallExtension.Extension> extensions) {}

	/**
	 * Set only by a successful resolution in getNextPage, and cleared on every selection change,
	 * cancellation or failure; canFinish needs it non-null.
	 */
	private final SelectionPage selection = new SelectionPage();
	private final ReviewPage review = new ReviewPage();
	private InstallOperation operation;
	/**
	 * True only while resolution runs; reload returns early during that time so the plugin list
	 * cannot change under the resolver.
	 */
	private boolean resolving;

	/**
	 * Creates a new InstallExtensionsWizard object.
	 *
	 * @param selected
	 *            the selected
	 */
	InstallExtensionsWizard(final InstallExtension.Extension selected) {
		setWindowTitle("Install GAMA plugins");
		setNeedsProgressMonitor(true);
		// The preselected id survives only if reload finds it available and not already current,
		// because reload trims the set with retainAll.
		if (selected != null) { selection.selected.add(selected.featureId()); }
	}

	@Override
	public void addPages() {
		addPage(selection);
		addPage(review);
	}

	@Override
	public IWizardPage getNextPage(final IWizardPage page) {
		// Only the selection page has a successor, so the review page is the last page.
		if (page != selection) return null;
		// Cleared first so that a plan from an earlier Next can never be finished once the choice
		// has changed.
		operation = null;
		selection.setErrorMessage(null);
		final List<InstallExtension.Extension> chosen = selection.chosen();
		if (chosen.isEmpty()) return null;
		Throwable failure = null;
		resolving = true;
		try {
			// Runs forked and cancelable with a progress monitor. The ProvisionException is
			// wrapped because the runnable may only throw InvocationTargetException or
			// InterruptedException.
			getContainer().run(true, true, monitor -> {
				try {
					operation = InstallExtension.resolve(chosen, monitor);
				} catch (final ProvisionException exception) {
					throw new InvocationTargetException(exception);
				}
			});
			// Reached only when resolution finished without throwing, so operation now holds the
			// plan that ReviewPage.setVisible prints.
			return review;
		} catch (final InterruptedException canceled) {
			// A user cancel is not reported; the wizard simply stays on the selection page.
			operation = null;
		} catch (final InvocationTargetException exception) {
			operation = null;
			failure = exception.getCause();
		} finally {
			// Reset in finally so the reload below is not skipped by its own resolving check.
			resolving = false;
		}
		// Picks up list changes that arrived while reloads were suppressed during resolution.
		selection.reload();
		if (failure != null) { showFailure(selection, failure); }
		return null;
	}

	@Override
	public boolean canFinish() {
		// All three conditions are needed: the review page is showing, a resolved operation
		// exists, and that page is complete.
		return getContainer().getCurrentPage() == review && operation != null && review.isPageComplete();
	}

	@Override
	public boolean performFinish() {
		if (!canFinish()) return false;
		try {
			// The trust checkbox, unchecked by default, is passed with the operation; returning
			// true closes the wizard.
			InstallExtension.schedule(operation, review.trustAll.getSelection());
			return true;
		} catch (final ProvisionException exception) {
			showFailure(review, exception);
			// Dropping the operation makes canFinish false, and updateButtons then disables Finish
			// on the review page.
			operation = null;
			getContainer().updateButtons();
			return false;
		}
	}

	@Override
	public void dispose() {
		// Matches the addListener call in SelectionPage.createControl, using the same Runnable
		// instance.
		InstallExtensionsContribution.removeListener(selection.listener);
		super.dispose();
	}

	/**
	 * Performs the show failure operation.
	 *
	 * @param page
	 *            the page
	 * @param failure
	 *            the failure
	 */
	private static void showFailure(final WizardPage page, final Throwable failure) {
		// Cancellation, whether thrown or carried in a CANCEL status below, is silent: nothing is
		// logged and no message is shown.
		if (failure instanceof OperationCanceledException) return;
		// A CoreException keeps its own status; any other throwable is wrapped as an ERROR with a
		// generic message and the cause attached.
		final IStatus status = failure instanceof CoreException core ? core.getStatus()
				: new Status(IStatus.ERROR, InstallExtension.PLUGIN_ID,
						"Unable to prepare plugin installation.", failure);
		if (status.matches(IStatus.CANCEL)) return;
		StatusManager.getManager().handle(status, StatusManager.LOG);
		page.setErrorMessage(status.getMessage());
	}

	/** The SelectionPage class. */
	private final class SelectionPage extends WizardPage {
		/**
		 * Holds feature ids rather than extension objects, so choices survive reload, which
		 * replaces the extension list.
		 */
		private final Set<String> selected = new HashSet<>();
		/**
		 * One fixed instance, so the Runnable added to the contribution is the same one removed in
		 * dispose.
		 */
		private final Runnable listener = this::reload;
		private List<InstallExtension.Extension> available = List.of();
		private Map<String, Version> installed = Map.of();
		private CheckboxTreeViewer tree;
		private Button refresh;
		private Label status;

		SelectionPage() {
			super("plugins");
			setTitle("Choose plugins");
			setDescription("Select plugins or whole categories, then click Next to review one combined installation.");
			setPageComplete(false);
		}

		@Override
		public void createControl(final Composite parent) {
			final Composite content = new Composite(parent, SWT.NONE);
			content.setLayout(new GridLayout());
			tree = new CheckboxTreeViewer(content, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
			tree.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			tree.getTree().setHeaderVisible(true);
			// The input is a list of Category records. Children are wrapped as Plugin records that
			// carry their category so getParent can answer. A plugin listed in two categories
			// appears under both.
			tree.setContentProvider(new ITreeContentProvider() {
				@Override
				public Object[] getElements(final Object element) {
					return ((List<?>) element).toArray();
				}

				@Override
				public Object[] getChildren(final Object element) {
					return element instanceof Category category
							? category.extensions().stream().map(plugin -> new Plugin(category, plugin)).toArray()
							: new Object[0];
				}

				@Override
				public Object getParent(final Object element) {
					return element instanceof Plugin plugin ? plugin.category() : null;
				}

				@Override
				public boolean hasChildren(final Object element) {
					return element instanceof Category;
				}
			});
			addColumn("Plugin", 430, 0);
			addColumn("Status", 110, 1);
			addColumn("Available version", 170, 2);
			// Check state is derived from the selected set rather than stored in the viewer, so
			// tree.refresh resynchronises every box.
			tree.setCheckStateProvider(new ICheckStateProvider() {
				@Override
				public boolean isChecked(final Object element) {
					if (element instanceof Plugin plugin) return selected.contains(plugin.extension().featureId());
					final var plugins = ((Category) element).extensions();
					// A category shows as checked when any one of its plugins is selected.
					return plugins.stream().anyMatch(plugin -> selected.contains(plugin.featureId()));
				}

				@Override
				public boolean isGrayed(final Object element) {
					// Among a category's plugins that are not current, the category is grayed when
					// none remain or when only some are selected. For example, with 3 eligible
					// plugins, 1 selected gives checked and gray, and 3 selected gives checked
					// only.
					if (element instanceof Plugin plugin) return current(plugin.extension());
					final var plugins = ((Category) element).extensions().stream().filter(plugin -> !current(plugin))
							.toList();
					final long checked = plugins.stream().filter(plugin -> selected.contains(plugin.featureId()))
							.count();
					return plugins.isEmpty() || checked > 0 && checked < plugins.size();
				}
			});
			// Toggling a category applies to all of its plugins. Current plugins are always
			// removed, so they can never enter the selection even when their box is clicked.
			tree.addCheckStateListener(event -> {
				final Object element = event.getElement();
				final var plugins = element instanceof Category category ? category.extensions()
						: List.of(((Plugin) element).extension());
				for (final InstallExtension.Extension plugin : plugins)
					if (!event.getChecked() || current(plugin)) {
						selected.remove(plugin.featureId());
					} else {
						selected.add(plugin.featureId());
					}
				selectionChanged();
			});
			final Composite buttons = new Composite(content, SWT.NONE);
			buttons.setLayout(new GridLayout(3, false));
			// Adds every available plugin that is not already current, across all categories.
			InstallExtensionsWizard.addButton(buttons, "Select all", () -> {
				available.stream().filter(plugin -> !current(plugin))
						.forEach(plugin -> selected.add(plugin.featureId()));
				selectionChanged();
			});
			InstallExtensionsWizard.addButton(buttons, "Deselect all", () -> {
				selected.clear();
				selectionChanged();
			});
			refresh = InstallExtensionsWizard.addButton(buttons, "Refresh list",
					() -> InstallExtensionsContribution.refresh(content.getDisplay()));
			status = new Label(content, SWT.WRAP);
			status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			setControl(content);
			// The listener is registered before ensureLoaded so a load that completes later still
			// triggers reload. The direct reload shows whatever is already loaded.
			InstallExtensionsContribution.addListener(listener);
			InstallExtensionsContribution.ensureLoaded(content.getDisplay());
			reload();
		}

		/**
		 * Performs the add column operation.
		 *
		 * @param title
		 *            the title
		 * @param width
		 *            the width
		 * @param index
		 *            the index
		 */
		private void addColumn(final String title, final int width, final int index) {
			final TreeViewerColumn column = new TreeViewerColumn(tree, SWT.NONE);
			column.getColumn().setText(title);
			column.getColumn().setWidth(width);
			column.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(final Object element) {
					// Category rows carry text only in the first column.
					if (element instanceof Category category) return index == 0 ? category.label() : "";
					final var extension = ((Plugin) element).extension();
					return switch (index) {
						case 0 -> extension.label();
						// An installed version older than the available one gives "Update". For
						// example, installed 1.0 and available 1.2 gives Update, while installed
						// 1.2 gives Installed.
						case 1 -> current(extension) ? "Installed"
								: installed.containsKey(extension.featureId()) ? "Update" : "New";
						default -> extension.version().toString();
					};
				}

				@Override
				public Color getForeground(final Object element) {
					// Current plugins are drawn gray to match their grayed check boxes.
					return element instanceof Plugin plugin && current(plugin.extension())
							? tree.getControl().getDisplay().getSystemColor(SWT.COLOR_GRAY)
							: null;
				}
			});
		}

		/** Renews the available plugins while keeping selections still valid in the current dialog. */
		private void reload() {
			if (tree == null || tree.getControl().isDisposed() || resolving) return;
			// Runs while this page is showing, or before the container has any current page, as
			// during first creation. Listener calls that arrive while the review page is showing
			// are ignored.
			if (getContainer().getCurrentPage() != null && getContainer().getCurrentPage() != this) return;
			available = InstallExtensionsContribution.availableExtensions();
			installed = InstallExtensionsContribution.installedVersions();
			// Drops selected ids that are no longer available or have since become current.
			selected.retainAll(available.stream().filter(plugin -> !current(plugin))
					.map(InstallExtension.Extension::featureId).toList());
			// Category keys are compared case-insensitively, so labels differing only in case
			// merge under the first spelling inserted. Sorting plugins by label before grouping
			// leaves each category's list in label order. A plugin with no categories appears in
			// no row.
			final Map<String, List<InstallExtension.Extension>> grouped = new TreeMap<>(
					String.CASE_INSENSITIVE_ORDER);
			available.stream()
					.sorted(Comparator.comparing(InstallExtension.Extension::label, String.CASE_INSENSITIVE_ORDER))
					.forEach(plugin -> plugin.categories()
							.forEach(name -> grouped.computeIfAbsent(name, ignored -> new ArrayList<>()).add(plugin)));
			tree.setInput(grouped.entrySet().stream()
					.map(entry -> new Category(entry.getKey(), List.copyOf(entry.getValue()))).toList());
			tree.expandAll();
			// Refresh is disabled while update sites are still loading.
			refresh.setEnabled(!InstallExtensionsContribution.isLoading());
			selectionChanged();
		}

		private boolean current(final InstallExtension.Extension extension) {
			final Version version = installed.get(extension.featureId());
			// A plugin that is not installed is never current; one installed at the same or a
			// higher version is.
			return version != null && version.compareTo(extension.version()) >= 0;
		}

		private List<InstallExtension.Extension> chosen() {
			// Keeps the order of the available list and silently drops selected ids that are not
			// in it.
			return available.stream().filter(plugin -> selected.contains(plugin.featureId())).toList();
		}

		/** Revalidates the selection and reports slow or partial update-site data. */
		private void selectionChanged() {
			// Every selection edit invalidates any resolved operation, so Next must resolve again.
			operation = null;
			setErrorMessage(null);
			tree.refresh();
			final boolean loading = InstallExtensionsContribution.isLoading();
			status.setText(selected.size() + " selected out of " + available.size()
					+ " available plugins." + (loading ? " Loading update sites..." : ""));
			status.getParent().layout();
			// A read failure takes priority over the empty-list message. That message appears only
			// once loading has finished with nothing found.
			if (InstallExtensionsContribution.hasFailed()) {
				setMessage("Some update sites could not be read. You can install listed plugins, "
						+ "or refresh to retry.", IMessageProvider.WARNING);
			} else {
				setMessage(available.isEmpty() && !loading ? "No plugins published. Refresh to try again." : null);
			}
			// Completion needs at least one selected id; canFlipToNextPage reuses this, so Next is
			// disabled on an empty selection.
			setPageComplete(!selected.isEmpty());
		}

		@Override
		public boolean canFlipToNextPage() { return isPageComplete(); }

		@Override
		public void setVisible(final boolean visible) {
			super.setVisible(visible);
			// Also reloads when returning from the review page with Back, applying updates that
			// were skipped while it was showing.
			if (visible) reload();
		}
	}

	/** The ReviewPage class. */
	private final class ReviewPage extends WizardPage {
		private Text details;
		private Button trustAll;

		ReviewPage() {
			super("review");
			setTitle("Review plugin installation");
			setDescription("Dependencies are included automatically. Click Finish to install in the background.");
		}

		@Override
		public void createControl(final Composite parent) {
			final Composite content = new Composite(parent, SWT.NONE);
			content.setLayout(new GridLayout());
			details = new Text(content,
					SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
			details.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			trustAll = new Button(content, SWT.CHECK);
			trustAll.setText("Trust all plugin publishers, including unsigned plugins");
			trustAll.setSelection(false);
			final Label disclaimer = new Label(content, SWT.WRAP);
			disclaimer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			disclaimer.setText("Finishing automatically accepts the licenses of the selected plugins and their "
					+ "dependencies.\nTrusting all publishers skips signature trust prompts for this installation "
					+ "only. Plugins run with your permissions. Install only software from sources you trust.");
			setControl(content);
		}

		@Override
		public void setVisible(final boolean visible) {
			// The text is rebuilt before super.setVisible so the new plan is already in place when
			// the page appears.
			if (visible && operation != null) {
				setErrorMessage(null);
				final StringBuilder text = new StringBuilder("Selected plugins:\n");
				selection.chosen().stream()
						.sorted(Comparator.comparing(InstallExtension.Extension::label, String.CASE_INSENSITIVE_ORDER))
						.forEach(plugin -> text.append("  ").append(plugin.label()).append("  ")
								.append(plugin.version()).append('\n'));
				appendPlan(text, operation.getProvisioningPlan());
				final IStatus result = operation.getResolutionResult();
				// Resolver details are included for any status that is not OK, including warnings.
				if (!result.isOK())
					text.append("\nResolver details:\n").append(operation.getResolutionDetails()).append('\n');
				details.setText(text.toString());
				// Only a warning-level result is shown as the page message; otherwise any earlier
				// message is cleared.
				setMessage(result.matches(IStatus.WARNING) ? result.getMessage() : null, IMessageProvider.WARNING);
			}
			super.setVisible(visible);
		}

		@Override
		public boolean canFlipToNextPage() { return false; }

		/**
		 * Performs the append plan operation.
		 *
		 * @param text
		 *            the text
		 * @param plan
		 *            the plan
		 */
		private void appendPlan(final StringBuilder text, final IProvisioningPlan plan) {
			text.append("\nInstall or update (including dependencies):\n");
			// Additions include every dependency the resolver pulled in, not only the plugins the
			// user ticked.
			appendUnits(text, plan.getAdditions().query(QueryUtil.ALL_UNITS, null).toSet().stream().toList());
			final Set<IInstallableUnit> removals = plan.getRemovals().query(QueryUtil.ALL_UNITS, null).toSet();
			if (!removals.isEmpty()) {
				text.append("\nRemove or replace:\n");
				appendUnits(text, List.copyOf(removals));
			}
			// A nested installer plan is printed by recursing, which adds its own install and
			// remove sections under this heading.
			if (plan.getInstallerPlan() != null) {
				text.append("\nInstaller changes:\n");
				appendPlan(text, plan.getInstallerPlan());
			}
		}

		/**
		 * Performs the append units operation.
		 *
		 * @param text
		 *            the text
		 * @param units
		 *            the units
		 */
		private void appendUnits(final StringBuilder text, final List<IInstallableUnit> units) {
			// Units are listed in id order.
			units.stream().sorted(Comparator.comparing(IVersionedId::getId)).forEach(
					unit -> text.append("  ").append(unit.getId()).append("  ").append(unit.getVersion()).append('\n'));
		}
	}

	/**
	 * Performs the add button operation.
	 *
	 * @param parent
	 *            the parent
	 * @param text
	 *            the text
	 * @param action
	 *            the action
	 * @return the result
	 */
	private static Button addButton(final Composite parent, final String text, final Runnable action) {
		final Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		// The action runs on each Selection event of the push button.
		button.addListener(SWT.Selection, event -> action.run());
		return button;
	}
}
