/*
 * Shows the import graph of a chosen model in an Eclipse view, and can follow the model in the
 * active editor. A background Job reads the saved dependencies, measures the graph on the UI
 * thread, computes the layout off it, and posts the geometry and a status line back to the canvas.
 * Each load, cancel and dispose increments a request counter; posted callbacks check it through
 * accepts, so results from an older load are dropped. A workspace listener reloads when any file
 * of the last graph changes, and a back/forward history records the models shown. The chosen model
 * and both toggles are saved in the memento and restored in init.
 */
package gama.ui.navigator.view.dependencies;

import gama.api.GAMA;
import gama.ui.shared.resources.GamaIcon;
import gama.ui.shared.utils.FileOpener;
import gama.ui.shared.utils.WorkbenchHelper;
import gama.ui.shared.views.toolbar.GamaToolbar2;
import gama.ui.shared.views.toolbar.GamaToolbarFactory;
import gama.ui.shared.views.toolbar.IToolbarDecoratedView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * View showing the import graph of a model. It can follow the model opened in the active editor.
 */
public final class DependenciesView extends ViewPart implements IToolbarDecoratedView {

	/**
	 * Id passed to showView by show; it must match the view's registered id for the cast there to
	 * hold.
	 */
	public static final String ID = "gama.ui.navigator.view.Dependencies";
	private static final String PLUGIN = "gama.ui.navigator";

	private DependencyGraphCanvas canvas;
	private Label status;
	private GamaToolbar2 toolbar;
	private ToolItem backItem;
	private ToolItem forwardItem;
	private ToolItem syncItem;
	private ToolItem refreshItem;
	private ToolItem resourcesItem;
	/**
	 * Browser-style history: historyIndex is -1 only while history is empty, otherwise it points
	 * at the entry being shown.
	 */
	private final ArrayList<URI> history = new ArrayList<>();
	private int historyIndex = -1;
	private URI input;
	private Job job;
	/**
	 * Incremented by loadGraph, cancel and dispose; a job captures its own value and its UI
	 * callbacks run only while it is still the latest one.
	 */
	private long request;
	private boolean followEditor;
	private boolean showResources;
	/**
	 * Volatile because the resource listener reads these fields on the workspace notification
	 * thread, not the UI thread.
	 */
	private volatile boolean disposed;
	/**
	 * Always replaced as a whole by an immutable set, so the listener iterates a consistent
	 * snapshot while the UI thread installs a new one.
	 */
	private volatile Set<IPath> watchedFiles = Set.of();

	/**
	 * Debounced reload: each relevant delta cancels and reschedules it 300 ms ahead, so a save
	 * followed shortly by a build gives a single reload.
	 */
	private final UIJob automaticRefreshJob = new UIJob("Refreshing model dependencies") {
		@Override
		public IStatus runInUIThread(final IProgressMonitor monitor) {
			if (!monitor.isCanceled()) { loadGraph(); }
			return Status.OK_STATUS;
		}
	};

	/**
	 * Receives POST_CHANGE and POST_BUILD deltas; changes that touch none of the watched paths are
	 * ignored.
	 */
	private final IResourceChangeListener resourceListener = event -> {
		final IResourceDelta delta = event.getDelta();
		if (!disposed && delta != null && affectsWatchedFiles(delta, watchedFiles)) {
			automaticRefreshJob.cancel();
			automaticRefreshJob.schedule(300);
		}
	};

	/**
	 * Runs the editor sync on the UI thread 200 ms after a part event, so the active editor is
	 * read once events have settled.
	 */
	private final UIJob syncWithEditorJob = new UIJob("Synchronizing dependencies with editor") {
		@Override
		public IStatus runInUIThread(final IProgressMonitor monitor) {
			syncWithActiveEditor();
			return Status.OK_STATUS;
		}
	};

	private final IPartListener2 editorListener = new IPartListener2() {
		@Override
		public void partActivated(final IWorkbenchPartReference partReference) {
			if (partReference instanceof IEditorReference) { scheduleSyncWithEditor(); }
		}
		@Override
		public void partBroughtToTop(final IWorkbenchPartReference partReference) {
			if (partReference instanceof IEditorReference) { scheduleSyncWithEditor(); }
		}
		@Override
		public void partInputChanged(final IWorkbenchPartReference partReference) {
			if (partReference instanceof IEditorReference) { scheduleSyncWithEditor(); }
		}
		@Override public void partClosed(final IWorkbenchPartReference partReference) {
			if (partReference instanceof IEditorReference) { scheduleSyncWithEditor(); }
		}
		@Override
		public void partVisible(final IWorkbenchPartReference partReference) {
			// Also fires when this view itself becomes visible, so a hidden view catches up with
			// the editor activated meanwhile.
			if (partReference instanceof IEditorReference || partReference.getPart(false) == DependenciesView.this) {
				scheduleSyncWithEditor();
			}
		}
	};

	/**
	 * System jobs are hidden from the progress UI, so these frequent internal refreshes don't
	 * clutter it.
	 */
	public DependenciesView() {
		syncWithEditorJob.setSystem(true);
		automaticRefreshJob.setSystem(true);
	}

	public static void show(final IFile file) {
		try {
			((DependenciesView) WorkbenchHelper.getPage().showView(ID))
					.choose(URI.createPlatformResourceURI(file.getFullPath().toString(), true));
		} catch (final PartInitException e) {
			StatusManager.getManager().handle(new Status(IStatus.ERROR, PLUGIN, "Cannot open Dependencies", e),
					StatusManager.LOG | StatusManager.SHOW);
		}
	}

	@Override
	public void init(final IViewSite site, final IMemento memento) throws PartInitException {
		super.init(site, memento);
		setTitleImage(GamaIcon.named("views/tabs/view.dependencies").image());
		// getBoolean returns null for a missing key, so Boolean.TRUE.equals turns an absent or
		// unset flag into false.
		if (memento != null) {
			if (memento.getString("model") != null) {
				input = URI.createURI(memento.getString("model"));
			}
			followEditor = Boolean.TRUE.equals(memento.getBoolean("followEditor"));
			showResources = Boolean.TRUE.equals(memento.getBoolean("showResources"));
		}
		// Seeds the history with the restored model so it becomes the first entry that Back can
		// return to.
		if (input != null) {
			history.add(input);
			historyIndex = 0;
		}
	}

	@Override
	public void createPartControl(final Composite parent) {
		final var content = GamaToolbarFactory.createToolbars(this, parent);
		final var layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		content.setLayout(layout);

		canvas = new DependencyGraphCanvas(content, this::open);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		status = new Label(content, SWT.WRAP);
		final var data = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		data.horizontalIndent = 8;
		data.verticalIndent = 6;
		status.setLayoutData(data);
		status.setText("Choose a model or enable Sync with editor.");
		// Watches the restored model before its first load, so a change is noticed even before the
		// full graph is known.
		if (input != null) { watchFiles(Set.of(input)); }
		// POST_BUILD is included because builds update problem markers, which affectsWatchedFiles
		// treats as relevant.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceListener,
				IResourceChangeEvent.POST_BUILD | IResourceChangeEvent.POST_CHANGE);
		getSite().getPage().addPartListener(editorListener);
		// If syncing picks a model, choose already starts a load and sets job, so the job == null
		// check avoids loading a second time.
		syncWithActiveEditor();
		if (input != null && job == null) { refresh(); }
	}

	@Override
	public void createToolItems(final GamaToolbar2 tb) {
		toolbar = tb;
		syncItem = tb.check("navigator/editor.link", "",
				"Sync with editor: follow the active model when enabled", event -> {
					followEditor = syncItem.getSelection();
					if (followEditor) { scheduleSyncWithEditor(); } else { syncWithEditorJob.cancel(); }
				}, SWT.RIGHT);
		tb.setSelection(syncItem, followEditor);
		refreshItem = tb.button("toolbar/view.refresh", "", "Refresh", event -> refresh(), SWT.RIGHT);
		// Stays disabled until a model is chosen, since loadGraph does nothing without input.
		refreshItem.setEnabled(input != null);
		resourcesItem = tb.check("toolbar/view.resources", "", resourcesTooltip(),
				event -> {
					showResources = resourcesItem.getSelection();
					resourcesItem.setToolTipText(resourcesTooltip());
					refresh();
				}, SWT.RIGHT);
		tb.setSelection(resourcesItem, showResources);
		tb.sep(SWT.RIGHT);
		tb.button("toolbar/font.increase", "", "Zoom in (+)", event -> canvas.zoom(1.2), SWT.RIGHT);
		tb.button("toolbar/font.reset", "", "Fit graph (F)", event -> canvas.fit(), SWT.RIGHT);
		tb.button("toolbar/font.decrease", "", "Zoom out (-)", event -> canvas.zoom(1 / 1.2), SWT.RIGHT);
		tb.sep(SWT.RIGHT);
		backItem = tb.button("editor/command.lastedit", "", "Back", event -> navigateHistory(-1), SWT.RIGHT);
		forwardItem = tb.button("editor/command.nextedit", "", "Forward",
				event -> navigateHistory(1), SWT.RIGHT);
		updateHistoryItems();
	}

	private String resourcesTooltip() {
		return (showResources ? "Hide" : "Show") + " resources used by each model";
	}

	private void scheduleSyncWithEditor() {
		if (followEditor && !disposed) { syncWithEditorJob.schedule(200); }
	}

	/**
	 * Returns early before createPartControl or after disposal; editors not showing a model file
	 * leave the current graph in place.
	 */
	private void syncWithActiveEditor() {
		if (!followEditor || disposed || canvas == null || canvas.isDisposed()) { return; }
		final IEditorPart editor = getSite().getPage().getActiveEditor();
		final IFile file = editor == null ? null : ResourceUtil.getFile(editor.getEditorInput());
		if (!ModelDependencyService.isModel(file)) { return; }
		final URI selected = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
		// Reactivating the editor of the model already shown doesn't reload it or add a history
		// entry.
		if (!selected.equals(input)) {
			choose(selected);
		}
	}

	/**
	 * Drops forward entries and appends, unless the model equals the current entry; e.g. history
	 * [A,B,C] at index 1 choosing D gives [A,B,D] at index 2. Choosing B there adds nothing but
	 * still reloads.
	 */
	private void choose(final URI selected) {
		if (historyIndex < 0 || !selected.equals(history.get(historyIndex))) {
			history.subList(historyIndex + 1, history.size()).clear();
			history.add(selected);
			historyIndex = history.size() - 1;
		}
		displayInput(selected);
	}

	/**
	 * Offsets that would leave the history are ignored. Sync with editor is switched off,
	 * otherwise the next editor event would pull the view back to the active model.
	 */
	private void navigateHistory(final int offset) {
		final int target = historyIndex + offset;
		if (target < 0 || target >= history.size()) { return; }
		followEditor = false;
		syncWithEditorJob.cancel();
		toolbar.setSelection(syncItem, false);
		historyIndex = target;
		displayInput(history.get(historyIndex));
	}

	/**
	 * Tooltips name the decoded file name of the neighbouring entry, e.g. "Back to main.gaml".
	 */
	private void updateHistoryItems() {
		final boolean canBack = historyIndex > 0;
		final boolean canForward = historyIndex >= 0 && historyIndex < history.size() - 1;
		backItem.setEnabled(canBack);
		forwardItem.setEnabled(canForward);
		backItem.setToolTipText(canBack
				? "Back to " + URI.decode(history.get(historyIndex - 1).lastSegment()) : "Back");
		forwardItem.setToolTipText(canForward
				? "Forward to " + URI.decode(history.get(historyIndex + 1).lastSegment()) : "Forward");
	}

	/**
	 * Until the load completes, only the selected file is watched; the load then widens the set to
	 * the whole graph.
	 */
	private void displayInput(final URI selected) {
		if (!selected.equals(input)) { watchFiles(Set.of(selected)); }
		input = selected;
		updateHistoryItems();
		refreshItem.setEnabled(true);
		refresh();
	}

	/**
	 * Bumping request makes callbacks still queued by the canceled job do nothing; the status text
	 * depends on whether an older graph is still on the canvas.
	 */
	private void cancel() {
		request++;
		automaticRefreshJob.cancel();
		if (job != null) { job.cancel(); }
		job = null;
		status.setText(canvas.geometry() == null
				? "Loading canceled. Refresh to try again."
				: "Refresh canceled. Showing the previous saved-file snapshot.");
		canvas.setMessage("Loading canceled. Refresh to try again.");
		status.getParent().layout();
	}

	/**
	 * Cancels a pending automatic reload so it doesn't run a second load right after this one.
	 */
	private void refresh() {
		automaticRefreshJob.cancel();
		loadGraph();
	}

	/**
	 * The input, the resource toggle and the request number are copied into finals, so the job
	 * works on a fixed snapshot even if the user changes them meanwhile. fit is true only when no
	 * graph is shown yet or the focus model changed; refreshing the same model passes false.
	 */
	private void loadGraph() {
		if (input == null || disposed) { return; }
		if (job != null) { job.cancel(); }
		final long current = ++request;
		final URI chosen = input;
		final boolean includeResources = showResources;
		final Display display = canvas.getDisplay();
		final boolean fit = canvas.geometry() == null || !chosen.equals(canvas.geometry().graph().focus());
		status.setText("Reading saved dependencies of " + URI.decode(chosen.lastSegment()) + "..."
				+ (canvas.geometry() == null ? "" : " Showing the previous snapshot until ready."));
		status.getParent().layout();
		canvas.setMessage("Reading saved model dependencies...");
		job = new Job("Model dependencies") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				monitor.beginTask("Reading model imports", IProgressMonitor.UNKNOWN);
				try {
					final var graph = ModelDependencyService.read(chosen, includeResources, monitor);
					final var measurements = new AtomicReference<DependencyGraphLayout.Measurements>();
					if (monitor.isCanceled() || display.isDisposed()) { throw new OperationCanceledException(); }
					// The canvas is an SWT widget, so measuring runs on the UI thread while the
					// job waits. If the request is outdated, measurements stays null, which the
					// next check treats as a cancellation.
					display.syncExec(() -> {
						if (!accepts(current)) { return; }
						// Every model node plus every resource file becomes watched, so editing
						// any imported file triggers an automatic reload.
						final var paths = new LinkedHashSet<>(graph.nodes().keySet());
						graph.resources().forEach(resource -> paths.add(resource.file().uri()));
						watchFiles(paths);
						measurements.set(canvas.measure(graph));
					});
					if (measurements.get() == null || monitor.isCanceled()) {
						throw new OperationCanceledException();
					}
					monitor.subTask("Arranging dependency graph");
					// Layout runs on the job thread with the measurements taken above, keeping the
					// UI responsive on large graphs.
					final var geometry = DependencyGraphLayout.compute(graph, measurements.get(), monitor);
					if (monitor.isCanceled()) { throw new OperationCanceledException(); }
					post(display, () -> {
						if (!accepts(current)) { return; }
						canvas.setGeometry(geometry, fit);
						// Counts the nodes whose state is anything but AVAILABLE.
						final long problemCount = graph.nodes().values().stream()
								.filter(node -> node.state() != ModelDependencyGraph.State.AVAILABLE).count();
						// Resources are counted by distinct URI, so a file used by three models
						// counts once.
						status.setText(graph.nodes().get(chosen).name() + "  |  "
								+ graph.nodes().size() + " model files, "
								+ graph.edges().size() + " imports"
								+ (includeResources ? ", "
										+ graph.resources().stream()
												.map(resource -> resource.file().uri())
												.distinct().count() + " resources" : "")
								+ "  |  Saved files; workspace changes refresh automatically."
								+ (problemCount == 0 ? "" : "  " + problemCount + " files with problems; hover for details."));
						status.getParent().layout();
						// Clearing job marks that no load is running, which createPartControl
						// checks.
						job = null;
					});
					return Status.OK_STATUS;
				} catch (final OperationCanceledException e) {
					// A superseded job fails accepts, because loadGraph incremented request after
					// canceling it, so it can't overwrite the status of the newer load.
					post(display, () -> { if (accepts(current)) { DependenciesView.this.cancel(); } });
					return Status.CANCEL_STATUS;
				} catch (final RuntimeException e) {
					final Status error = new Status(IStatus.ERROR, PLUGIN,
							"Cannot build model dependencies", e);
					StatusManager.getManager().handle(error, StatusManager.LOG);
					post(display, () -> {
						if (!accepts(current)) { return; }
						status.setText("Cannot refresh dependencies: " + e.getMessage()
								+ (canvas.geometry() == null
										? "" : ". Showing the previous snapshot."));
						status.getParent().layout();
						canvas.setMessage("Cannot load dependencies. See the error log for details.");
						job = null;
					});
					return error;
				} finally {
					monitor.done();
				}
			}
		};
		job.setPriority(Job.SHORT);
		job.schedule();
	}

	/**
	 * Platform-resource URIs map directly to workspace paths. File URIs map to every workspace
	 * file linked at that location, zero or more. Other schemes are not watched.
	 */
	private void watchFiles(final Collection<URI> paths) {
		final var watched = new LinkedHashSet<IPath>();
		for (final URI path : paths) {
			if (path.isPlatformResource()) {
				watched.add(Path.fromPortableString(path.toPlatformString(true)));
			} else if (path.isFile()) {
				for (final IFile match : ResourcesPlugin.getWorkspace().getRoot()
						.findFilesForLocationURI(java.net.URI.create(path.toString()))) {
					watched.add(match.getFullPath());
				}
			}
		}
		watchedFiles = Set.copyOf(watched);
	}

	/**
	 * Detects additions, removals and relevant changes (content, type, encoding, replacement, problem markers) of the
	 * watched files, as well as additions, removals and relevant changes of their parent containers.
	 */
	private static boolean affectsWatchedFiles(final IResourceDelta root, final Set<IPath> watched) {
		// For each watched path, the path's own delta is checked first, then the deltas of its
		// ancestors.
		for (final IPath path : watched) {
			final IResourceDelta member = root.findMember(path);
			if (member != null) {
				if ((member.getKind() & (IResourceDelta.ADDED | IResourceDelta.REMOVED)) != 0 || (member.getFlags() & (
						IResourceDelta.CONTENT | IResourceDelta.TYPE | IResourceDelta.REPLACED | IResourceDelta.ENCODING
								| IResourceDelta.LOCAL_CHANGED)) != 0) {
					return true;
				}
				// Only problem marker changes count, so e.g. bookmark changes don't cause a
				// reload.
				if ((member.getFlags() & IResourceDelta.MARKERS) != 0) {
					for (final IMarkerDelta marker : member.getMarkerDeltas()) {
						if (marker.isSubtypeOf(IMarker.PROBLEM)) { return true; }
					}
				}
			}
			// Walks up to the project: for /p/models/a.gaml it checks /p/models, then /p. The OPEN
			// flag catches a project being opened or closed.
			for (IPath parent = path.removeLastSegments(1); parent.segmentCount() > 0;
					parent = parent.removeLastSegments(1)) {
				final IResourceDelta ancestor = root.findMember(parent);
				if (ancestor != null && ((ancestor.getKind() & (
						IResourceDelta.ADDED | IResourceDelta.REMOVED)) != 0 || (ancestor.getFlags() & (
								IResourceDelta.OPEN | IResourceDelta.TYPE | IResourceDelta.REPLACED
										| IResourceDelta.ENCODING | IResourceDelta.LOCAL_CHANGED)) != 0)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * asyncExec fails once the display is disposed; there is nothing left to update then, so only
	 * that error is swallowed and any other is rethrown.
	 */
	private static void post(final Display display, final Runnable operation) {
		try {
			display.asyncExec(operation);
		} catch (final SWTException e) {
			if (e.code != SWT.ERROR_DEVICE_DISPOSED) { throw e; }
		}
	}

	private boolean accepts(final long current) {
		return !disposed && current == request && canvas != null && !canvas.isDisposed();
	}

	/**
	 * A clicked URI is resolved first as a model node, then as a resource file; orElseThrow fails
	 * if it is neither.
	 */
	private void open(final URI selected) {
		final var geometry = canvas.geometry();
		final var graph = geometry.graph();
		final var node = graph.nodes().get(selected);
		final var resource = node == null
				? graph.resources().stream().map(ModelDependencyGraph.Resource::file)
						.filter(file -> file.uri().equals(selected)).findFirst().orElseThrow() : node;
		// Missing files can't be opened, so their diagnostics are shown instead.
		if (resource.state() == ModelDependencyGraph.State.MISSING) {
			GAMA.getGui().getDialogFactory().warning(resource.path() + "\n"
					+ String.join("\n", resource.diagnostics()));
			return;
		}
		// Only local file and workspace URIs are opened; any other URI gets a warning.
		if (!selected.isFile() && !selected.isPlatformResource()) {
			GAMA.getGui().getDialogFactory().warning("Remote resource (not downloaded by Dependencies):\n" + selected);
			return;
		}
		FileOpener.openFile(selected);
	}

	/**
	 * The keys written here are the ones init reads back.
	 */
	@Override
	public void saveState(final IMemento memento) {
		super.saveState(memento);
		if (input != null) { memento.putString("model", input.toString()); }
		memento.putBoolean("followEditor", followEditor);
		memento.putBoolean("showResources", showResources);
	}

	@Override
	public void setFocus() {
		if (canvas != null && !canvas.isDisposed()) { canvas.setFocus(); }
	}

	@Override
	public void dispose() {
		// Set first so the resource listener, the scheduled jobs and loadGraph stop early;
		// incrementing request invalidates callbacks already posted.
		disposed = true;
		request++;
		automaticRefreshJob.cancel();
		syncWithEditorJob.cancel();
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
		watchedFiles = Set.of();
		getSite().getPage().removePartListener(editorListener);
		if (job != null) { job.cancel(); }
		super.dispose();
	}
}
