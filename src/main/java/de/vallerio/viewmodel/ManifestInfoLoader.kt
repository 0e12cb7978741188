/*
 * Delegates to BackupImportManager.readManifest to read the manifest at the given Uri.
 */
package de.vallerio.viewmodel

import android.app.Application
import android.net.Uri

import de.vallerio.io.BackupImportManager

internal fun loadManifestInfo(ctx: Application, uri: Uri) =
    BackupImportManager.readManifest(ctx, uri)
