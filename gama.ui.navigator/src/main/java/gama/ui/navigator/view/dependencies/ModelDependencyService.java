/*
 * Builds a dependency graph for a GAML model by walking its imports breadth-first from a root URI,
 * reading each model file straight from disk and parsing it with GamlImportReader. Each model
 * becomes a node whose state combines parser diagnostics, workspace problem markers and
 * file-change checks. Resources named by a model's uses are attached as leaf nodes and are never
 * followed. After the walk, a second pass re-reads the file attributes recorded for each
 * successfully read model to catch files that changed or vanished meanwhile. The monitor is polled
 * throughout, and a cancel raises OperationCanceledException.
 */
package gama.ui.navigator.view.dependencies;

import gama.dev.DEBUG;

import gaml.compiler.indexer.GamlImportReader;
import gaml.compiler.resource.GamlResourceServices;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.common.util.URI;

/**
 * Reads a GAML dependency graph from disk. Workspace problem markers are included when the file is visible to
 * Eclipse.
 */
public final class ModelDependencyService {

	private ModelDependencyService() {}

	/**
	 * Only the extension is tested, case-insensitively; the file need not exist.
	 */
	public static boolean isModel(final IFile file) {
		return file != null && ("gaml".equalsIgnoreCase(file.getFileExtension()) ||
				"experiment".equalsIgnoreCase(file.getFileExtension()));
	}

	public static ModelDependencyGraph read(final URI source, final IProgressMonitor monitor) {
		return read(source, false, monitor);
	}

	/**
	 * Nodes keep discovery order, edges sit in a set so repeated identical imports collapse, and
	 * stamps are recorded only for models that were read without an exception.
	 */
	public static ModelDependencyGraph read(final URI source, final boolean includeResources,
			final IProgressMonitor monitor) {
		final var root = GamlResourceServices.properlyEncodedURI(source);
		final Map<URI, ModelDependencyGraph.Node> nodes = new LinkedHashMap<>();
		final Set<ModelDependencyGraph.Edge> edges = new LinkedHashSet<>();
		final Deque<URI> queue = new ArrayDeque<>();
		final Map<URI, Stamp> stamps = new LinkedHashMap<>();
		final List<ModelDependencyGraph.Resource> resources = new ArrayList<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			if (monitor.isCanceled()) throw new OperationCanceledException();
			final URI uri = queue.removeFirst();
			// A model imported by several others is queued once per importer, and cycles would
			// otherwise loop forever, so only the first dequeue is processed.
			if (nodes.containsKey(uri)) continue;
			ModelDependencyGraph.State state = ModelDependencyGraph.State.AVAILABLE;
			final List<String> diagnostics = new ArrayList<>();
			monitor.subTask("Reading " + URI.decode(uri.lastSegment()));
			try {
				final IFile file = workspaceFile(uri);
				final var path = diskPath(uri, file);
				// Since && binds tighter than ||, this fails for an inaccessible workspace file
				// (for example one in a closed project), for a URI with no disk path, or for a
				// path that is not a regular file.
				if (file != null && !file.isAccessible() || path == null || !Files.isRegularFile(path)) throw new IOException("Model file is missing or inaccessible");
				// Taken before parsing and compared with the attributes read after it, to detect
				// edits made during the read.
				final var started = Files.readAttributes(path, BasicFileAttributes.class);
				// Workspace files use their configured charset; plain file URIs are assumed to be
				// UTF-8.
				final Charset charset = file == null ? StandardCharsets.UTF_8 : Charset.forName(file.getCharset());
				try (var input = new InputStreamReader(Files.newInputStream(path), charset)) {
					final var reference = GamlImportReader.read(uri, input, includeResources);
					diagnostics.addAll(reference.diagnostics());
					// ERROR is never lowered afterwards: later steps only turn AVAILABLE into
					// WARNING.
					if (!reference.diagnostics().isEmpty()) state = ModelDependencyGraph.State.ERROR;
					for (final var dependency : reference.imports()) {
						// The edge is kept even if the target turns out MISSING; the target is
						// queued and gets its own node either way.
						edges.add(new ModelDependencyGraph.Edge(uri, dependency.uri(), dependency.alias(), dependency.line()));
						queue.addLast(dependency.uri());
					}
					// Deduplicates resources within this model only, so a resource used by two
					// models yields two Resource entries. Uses that point at gaml or experiment
					// files are dropped, not followed.
					final Set<URI> seen = new LinkedHashSet<>();
					for (final String raw : reference.uses()) {
						if (monitor.isCanceled()) throw new OperationCanceledException();
						try {
							final URI resource = resolveResource(uri, raw);
							if (!"gaml".equalsIgnoreCase(resource.fileExtension())
									&& !"experiment".equalsIgnoreCase(resource.fileExtension())
									&& seen.add(resource))
								resources.add(new ModelDependencyGraph.Resource(uri, resourceNode(resource)));
						} catch (final IllegalArgumentException error) {
							// A bad path does not stop the loop; the diagnostic later lowers an
							// AVAILABLE state to WARNING.
							diagnostics.add("Invalid resource path '" + raw + "': " + error.getMessage());
						}
					}
				}
				state = withWorkspaceDiagnostics(file, state, diagnostics);
				final var finished = Files.readAttributes(path, BasicFileAttributes.class);
				// The stamp holds the post-read attributes, so the second pass measures change
				// since this model finished being read.
				stamps.put(uri, new Stamp(path, finished));
				if (started.size() != finished.size() || !started.lastModifiedTime().equals(finished.lastModifiedTime())) {
					diagnostics.add("File changed while reading; refresh to obtain a current graph");
				}
				// Any diagnostic, including the change notice or an invalid resource path, turns a
				// clean state into WARNING.
				if (!diagnostics.isEmpty() && state == ModelDependencyGraph.State.AVAILABLE)
					state = ModelDependencyGraph.State.WARNING;
			} catch (IOException | CoreException | IllegalArgumentException error) {
				// Unreadable models get no stamp and are not rechecked below, and their imports
				// are never followed. A path above the projects, such as "../x.gaml" from a project's
				// root, names no workspace file: its handle is refused with an IllegalArgumentException.
				state = ModelDependencyGraph.State.MISSING;
				diagnostics.add(error.getMessage());
			}
			if (!diagnostics.isEmpty()) DEBUG.ERR("Dependencies for " + uri + ": " + String.join("; ", diagnostics));
			// Falls back to the full URI when it has no last segment.
			final String name = uri.lastSegment() == null ? uri.toString() : URI.decode(uri.lastSegment());
			// The display path is the workspace path for platform URIs, the OS path for file URIs,
			// and the whole URI otherwise.
			final String path = uri.isPlatformResource() ? uri.toPlatformString(true)
					: uri.isFile() ? uri.toFileString() : uri.toString();
			nodes.put(uri, new ModelDependencyGraph.Node(uri, name, path, state, diagnostics));
			monitor.worked(1);
		}
		// Models read early can be edited while later ones are still being read; this pass
		// compares each stamp with the current attributes to report that.
		for (final var stamp : stamps.entrySet()) {
			if (monitor.isCanceled()) throw new OperationCanceledException();
			final ModelDependencyGraph.Node node = nodes.get(stamp.getKey());
			var state = node.state();
			String diagnostic = null;
			try {
				final var current = Files.readAttributes(stamp.getValue().path(), BasicFileAttributes.class);
				final var started = stamp.getValue().attributes();
				// A missing file makes readAttributes throw and ends in the catch below; this
				// branch covers a path that now exists but is not a regular file.
				if (!current.isRegularFile()) {
					state = ModelDependencyGraph.State.MISSING;
					diagnostic = "Model file is missing or inaccessible";
				} else if (started.size() != current.size()
						|| !started.lastModifiedTime().equals(current.lastModifiedTime())) {
					diagnostic = "File changed during dependency discovery; refresh to obtain a current graph";
					if (state == ModelDependencyGraph.State.AVAILABLE)
						state = ModelDependencyGraph.State.WARNING;
				}
			} catch (final IOException error) {
				state = ModelDependencyGraph.State.MISSING;
				diagnostic = "File became inaccessible during dependency discovery: " + error.getMessage();
			}
			if (diagnostic != null) {
				// The node is replaced with one that keeps its URI, name and path but carries the
				// new state and the extra diagnostic.
				final List<String> diagnostics = new ArrayList<>(node.diagnostics());
				diagnostics.add(diagnostic);
				nodes.put(node.uri(), new ModelDependencyGraph.Node(node.uri(), node.name(), node.path(), state,
						diagnostics));
				DEBUG.ERR("Dependencies for " + node.uri() + ": " + diagnostic);
			}
		}
		return new ModelDependencyGraph(root, nodes, new ArrayList<>(edges), resources);
	}

	/**
	 * Resolution order: absolute file or platform URIs, then absolute OS paths, then other
	 * absolute URIs unchanged, and finally relative paths resolved against the source like
	 * imports.
	 */
	private static URI resolveResource(final URI source, final String raw) {
		URI resolved = URI.createURI(raw, true);
		if (!resolved.isRelative() && (resolved.isFile() || resolved.isPlatformResource()))
			return GamlResourceServices.properlyEncodedURI(resolved);
		final var file = new File(raw);
		if (file.isAbsolute()) {
			// An absolute path that does not exist on disk is tried as a workspace path: from a
			// platform model, "/proj/data/x.csv" becomes platform:/resource/proj/data/x.csv when
			// project "proj" exists, as it has no device and three segments.
			if (!Files.exists(file.toPath()) && source.isPlatformResource()) {
				final IPath path = org.eclipse.core.runtime.Path.fromOSString(raw);
				if (path.getDevice() == null && path.segmentCount() > 1
						&& ResourcesPlugin.getWorkspace().getRoot().getProject(path.segment(0)).exists())
					return URI.createPlatformResourceURI(path.toPortableString(), true);
			}
			// An absolute OS path is mapped to the first workspace file linked to that location,
			// or kept as a file URI if none is.
			final URI fileUri = URI.createFileURI(raw);
			final IFile[] files = ResourcesPlugin.getWorkspace().getRoot()
					.findFilesForLocationURI(java.net.URI.create(fileUri.toString()));
			return files.length == 0 ? fileUri : URI.createPlatformResourceURI(files[0].getFullPath().toString(), true);
		}
		// Absolute URIs with another scheme, such as http, are returned as they are.
		if (!resolved.isRelative()) return resolved;
		return GamlImportReader.resolveImport(source, raw);
	}

	/**
	 * Local resources that are absent are marked MISSING; remote ones stay AVAILABLE with a note,
	 * since nothing is fetched.
	 */
	private static ModelDependencyGraph.Node resourceNode(final URI resource) {
		var state = ModelDependencyGraph.State.AVAILABLE;
		final List<String> diagnostics = new ArrayList<>();
		if (resource.isFile() || resource.isPlatformResource()) {
			final IFile file = workspaceFile(resource);
			final var path = diskPath(resource, file);
			if (file != null && !file.isAccessible() || path == null || !Files.isRegularFile(path)) {
				state = ModelDependencyGraph.State.MISSING;
				diagnostics.add("Resource is missing or inaccessible (it may be generated at runtime)");
			}
		} else {
			diagnostics.add("Remote resource; availability is not checked");
		}
		final String name = resource.lastSegment() == null ? resource.toString() : URI.decode(resource.lastSegment());
		final String path = resource.isPlatformResource() ? resource.toPlatformString(true)
				: resource.isFile() ? resource.toFileString() : resource.toString();
		return new ModelDependencyGraph.Node(resource, name, path, state, diagnostics);
	}

	/**
	 * Severity defaults to INFO, so markers with no severity are skipped along with info markers.
	 * An error marker sets ERROR; a warning only lowers AVAILABLE to WARNING. A message is
	 * prefixed with its line only when the line is at least 1, and identical texts are added once.
	 */
	private static ModelDependencyGraph.State withWorkspaceDiagnostics(final IFile file,
			final ModelDependencyGraph.State state, final List<String> diagnostics) {
		if (file == null) return state;
		var result = state;
		try {
			for (final IMarker marker : file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO)) {
				final int severity = marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
				if (severity != IMarker.SEVERITY_WARNING && severity != IMarker.SEVERITY_ERROR) continue;
				if (severity == IMarker.SEVERITY_ERROR) result = ModelDependencyGraph.State.ERROR;
				else if (result == ModelDependencyGraph.State.AVAILABLE) result = ModelDependencyGraph.State.WARNING;
				final int line = marker.getAttribute(IMarker.LINE_NUMBER, -1);
				final String text =
						(line < 1 ? "" : "Line " + line + ": ") + marker.getAttribute(IMarker.MESSAGE, "Workspace validation problem");
				if (!diagnostics.contains(text)) diagnostics.add(text);
			}
		} catch (final CoreException error) {
			diagnostics.add("Cannot read workspace diagnostics: " + error.getMessage());
			if (result == ModelDependencyGraph.State.AVAILABLE) result = ModelDependencyGraph.State.WARNING;
		}
		return result;
	}

	/**
	 * Returns null for any non-platform URI; the handle returned may name a file that does not
	 * exist, so callers check accessibility.
	 */
	public static IFile workspaceFile(final URI uri) {
		if (!uri.isPlatformResource()) return null;
		return ResourcesPlugin.getWorkspace().getRoot()
				.getFile(org.eclipse.core.runtime.Path.fromPortableString(uri.toPlatformString(true)));
	}

	/**
	 * A workspace file with no local location, or a URI that is neither platform nor file, gives
	 * null, which callers treat as missing.
	 */
	private static Path diskPath(final URI uri, final IFile file) {
		if (file != null) return file.getLocation() == null ? null : file.getLocation().toFile().toPath();
		return uri.isFile() ? Path.of(uri.toFileString()) : null;
	}

	/**
	 * Pairs a model's disk path with the attributes read right after parsing, for the second pass.
	 */
	private record Stamp(Path path, BasicFileAttributes attributes) {}

}
