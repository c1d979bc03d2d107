/*
 * Prepares and starts p2 installs of extensions, each described by a repository, a feature id and
 * an exact version. resolve looks up the requested units and keeps only those newer than what is
 * installed. It registers their repositories, builds an InstallOperation limited to those
 * repositories and resolves it. If that resolution fails, it retries once with the Eclipse release
 * repository added. schedule takes a resolved operation, checks that the profile has not changed
 * since it was resolved, accepts licenses and schedules the job. The INSTALLING flag keeps resolve
 * and schedule from overlapping; each sets it on entry and clears it when it finishes.
 */
package gama.ui.navigator.commands;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.PhaseSetFactory;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProfileModificationJob;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.LicenseManager;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.statushandlers.StatusManager;

final class InstallExtension {

	static final String PLUGIN_ID = "gama.ui.navigator";

	record Extension(URI repository, String featureId, String label, Version version, List<String> categories) {}

	/** The Eclipse repository for its dependencies */
	private static final URI ECLIPSE_REPOSITORY = URI.create("https://download.eclipse.org/releases/2026-03/");
	static final URI COPILOT_REPOSITORY = URI.create("https://updates.example/copilot/");
	private static final URI COPILOT_UPSTREAM_REPOSITORY = URI
			.create("https://azuredownloads-g3ahgwb5b8bkbxhd.b01.azurefd.net/github-copilot/");
	/**
	 * Only set through compareAndSet on entry and cleared in the finally blocks, so at most one
	 * resolve or schedule runs at a time.
	 */
	private static final AtomicBoolean INSTALLING = new AtomicBoolean();

	private InstallExtension() { /* Prevents instantiation */ }

	/**
	 * Returns null when there is no UI, no profile id or no profile registry service; callers
	 * treat null as the profile being unavailable.
	 */
	static IProfile installationProfile(final ProvisioningUI ui) {
		if (ui == null || ui.getProfileId() == null) {
			return null;
		}
		final IProfileRegistry profileRegistry = ui.getSession().getProvisioningAgent()
				.getService(IProfileRegistry.class);
		return profileRegistry == null ? null : profileRegistry.getProfile(ui.getProfileId());
	}

	static void install(final Shell shell, final Extension extension) {
		WizardDialog installDialog = new WizardDialog(shell, new InstallExtensionsWizard(extension));
		installDialog.setPageSize(720, 480);
		installDialog.open();
	}

	static InstallOperation resolve(final List<Extension> extensions, final IProgressMonitor monitor)
			throws ProvisionException {
		final ProvisioningUI ui = provisioningUI();
		// This check comes before the try, so a caller that fails to take the flag never clears a
		// flag held by another call.
		if (ui.hasScheduledOperations() || !INSTALLING.compareAndSet(false, true)) {
			throw failure("Please finish the current software installation or update before installing plugins.");
		}
		try {
			// The 100 progress units are split 40 for loading metadata, 30 for the first resolve
			// and 30 for the optional retry.
			final SubMonitor progress = SubMonitor.convert(monitor, "Preparing plugin installation", 100);
			// Each extension gets one unit of the 40 metadata units.
			final SubMonitor metadataProgress = progress.split(40).setWorkRemaining(extensions.size());
			final IProfile profile = installationProfile(ui);
			if (profile == null)
				throw failure("The GAMA installation profile is unavailable.");

			final var repositories = new LinkedHashSet<URI>();
			final List<IInstallableUnit> units = new ArrayList<>();
			for (final Extension extension : extensions) {
				metadataProgress.checkCanceled();
				// The query matches both the feature id and the exact version; if several units
				// match, any one of them is taken.
				var queryResult = ui.loadMetadataRepository(extension.repository(), false, metadataProgress.split(1))
						.query(QueryUtil.createIUQuery(extension.featureId(), extension.version()), null);
				var unit = queryResult.toSet().stream().findFirst().orElse(null);
				if (unit == null) {
					throw failure("The update site no longer publishes " + extension.label() + " "
							+ extension.version() + ". Refresh the plugin list and try again.");
				}
				var currentEntries = profile.query(QueryUtil.createIUQuery(extension.featureId()), null);
				// Picks the highest installed version of the same feature id, if any.
				var current = currentEntries.toSet().stream().max(Comparator.comparing(IVersionedId::getVersion))
						.orElse(null);
				// Only missing or older features are queued: installed 1.2.0 and requested 1.3.0
				// queues it, while requested 1.2.0 skips it.
				if (current == null || current.getVersion().compareTo(unit.getVersion()) < 0) {
					units.add(unit);
					repositories.add(extension.repository());
					// The Copilot repository is always paired with its upstream repository.
					if (extension.repository().equals(COPILOT_REPOSITORY)) {
						repositories.add(COPILOT_UPSTREAM_REPOSITORY);
					}
				}
			}

			// Every requested feature was already at the requested version or newer.
			if (units.isEmpty())
				throw failure("The selected plugins are already installed. Refresh the list.");
			for (final URI repository : repositories) {
				ui.getRepositoryTracker().addRepository(repository, null, ui.getSession());
			}
			InstallOperation operation = installOperation(ui, profile, units, repositories);
			IStatus status = operation.resolveModal(progress.split(30));
			// On error, the Eclipse release repository is added and the operation is rebuilt,
			// because the repository array is fixed when an operation is created.
			if (status.matches(IStatus.ERROR)) {
				progress.checkCanceled();
				repositories.add(ECLIPSE_REPOSITORY);
				ui.getRepositoryTracker().addRepository(ECLIPSE_REPOSITORY, null, ui.getSession());
				operation = installOperation(ui, profile, units, repositories);
				status = operation.resolveModal(progress.split(30));
			}
			progress.checkCanceled();
			// Errors and cancellations from the last resolution become a ProvisionException
			// carrying the operation's resolution details.
			if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
				throw new ProvisionException(new Status(status.getSeverity(), PLUGIN_ID,
						operation.getResolutionDetails(), status.getException()));
			}
			if (operation.getProvisioningPlan() == null || operation.getProvisioningPlan().isEmpty()) {
				throw failure("No plugin changes could be prepared. Refresh the list and try again.");
			}
			// Any plan that would remove a unit providing an osgi.ee capability is rejected.
			if (operation.getProvisioningPlan().getRemovals().query(QueryUtil.ALL_UNITS, null).stream()
					.anyMatch(InstallExtension::isExecutionEnvironment)) {
				throw failure(
						"These plugins require changing GAMA's Java execution environment. Install a compatible plugin version instead.");
			}
			// The finally block clears INSTALLING before the caller gets the operation, so
			// schedule can take the flag again.
			return operation;
		} finally {
			INSTALLING.set(false);
		}
	}

	private static InstallOperation installOperation(final ProvisioningUI ui, final IProfile profile,
			final List<IInstallableUnit> units, final LinkedHashSet<URI> repositories) {
		final URI[] repositoryArray = repositories.toArray(URI[]::new);
		final InstallOperation operation = ui.getInstallOperation(units, repositoryArray);
		operation.setProfileId(profile.getProfileId());
		// The context turns off following repository references and hides execution-environment
		// units from the planner's metadata.
		final ProvisioningContext context = new ProvisioningContext(ui.getSession().getProvisioningAgent()) {
			@Override
			public String getProperty(final String key) {
				return "org.eclipse.equinox.p2.director.followRepositoryReferences".equals(key)
						? Boolean.FALSE.toString()
						: super.getProperty(key);
			}

			@Override
			public IQueryable<IInstallableUnit> getMetadata(final IProgressMonitor monitor) {
				final IQueryable<IInstallableUnit> all = super.getMetadata(monitor);
				// The filtered view runs every query against all units minus those providing
				// osgi.ee.
				return (query, queryMonitor) -> query.perform(all.query(QueryUtil.ALL_UNITS, queryMonitor).stream()
						.filter(unit -> !isExecutionEnvironment(unit)).iterator());
			}
		};
		// Both metadata and artifacts come only from the given repositories.
		context.setMetadataRepositories(repositoryArray);
		context.setArtifactRepositories(repositoryArray);
		operation.setProvisioningContext(context);
		return operation;
	}

	private static boolean isExecutionEnvironment(final IInstallableUnit unit) {
		return unit.getProvidedCapabilities().stream()
				.anyMatch(capability -> "osgi.ee".equals(capability.getNamespace()));
	}

	static void schedule(final InstallOperation operation, final boolean skipTrustCheck) throws ProvisionException {
		final ProvisioningUI ui = provisioningUI();
		if (ui.hasScheduledOperations() || !INSTALLING.compareAndSet(false, true)) {
			throw failure("Another software operation has started. Please finish it and try again.");
		}
		try {
			final IProfile profile = installationProfile(ui);
			final IProvisioningPlan plan = operation.getProvisioningPlan();
			// A resolved plan is stale if the profile id differs or the profile timestamp has
			// moved since resolve, because the profile changed in between.
			if (profile == null || plan == null || !profile.getProfileId().equals(plan.getProfile().getProfileId())
					|| profile.getTimestamp() != plan.getProfile().getTimestamp()) {
				throw failure("The installation has changed. Go back and prepare your selection again.");
			}
			final Object jobObject = operation.getProvisioningJob(null);
			// Only a ProfileModificationJob is accepted, because the phase set and restart policy
			// are set on it below.
			if (!(jobObject instanceof ProfileModificationJob modificationJob)) {
				throw failure("The plugin installation job could not be created. Go back and try again.");
			}
			// All licenses must be accepted before the job is scheduled; one failed acceptance
			// aborts the whole install.
			acceptLicenses(ui, plan);
			if (skipTrustCheck) {
				// Runs the default phases without the trust-check phase.
				modificationJob.setPhaseSet(
						PhaseSetFactory.createDefaultPhaseSetExcluding(new String[] { PhaseSetFactory.PHASE_CHECK_TRUST }));
			}
			// The job asks only for a restart; its status is both logged and shown to the user.
			modificationJob.setRestartPolicy(ProvisioningJob.RESTART_ONLY);
			modificationJob.setUser(true);
			ui.schedule(modificationJob, StatusManager.LOG | StatusManager.SHOW);
		} finally {
			INSTALLING.set(false);
		}
	}

	private static void acceptLicenses(final ProvisioningUI ui, final IProvisioningPlan plan)
			throws ProvisionException {
		final LicenseManager licenseManager = ui.getLicenseManager();
		if (licenseManager == null)
			throw failure("The p2 license acceptance service is unavailable.");
		// Only added units are checked, and the installer plan is handled by recursion until none
		// is left.
		for (final IInstallableUnit unit : plan.getAdditions().query(QueryUtil.ALL_UNITS, null)) {
			for (final ILicense license : unit.getLicenses(null)) {
				if (!licenseManager.accept(license))
					throw failure("Unable to accept the license for " + unit.getId() + ".");
			}
		}
		if (plan.getInstallerPlan() != null)
			acceptLicenses(ui, plan.getInstallerPlan());
	}

	private static ProvisioningUI provisioningUI() throws ProvisionException {
		final ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		if (ui == null || ui.getProfileId() == null) {
			throw failure("Plugins can only be installed in a provisioned GAMA installation.");
		}
		return ui;
	}

	/**
	 * Builds the exception without throwing it, so callers write throw failure(...).
	 */
	private static ProvisionException failure(final String message) {
		return new ProvisionException(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}
}
