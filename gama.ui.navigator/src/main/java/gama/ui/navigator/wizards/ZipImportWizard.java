package gama.ui.navigator.wizards;

import org.eclipse.ui.wizards.datatransfer.ZipFileImportWizard;

/** Imports files from a ZIP archive into the workspace. */
@SuppressWarnings ("deprecation")
public class ZipImportWizard extends ZipFileImportWizard {}
