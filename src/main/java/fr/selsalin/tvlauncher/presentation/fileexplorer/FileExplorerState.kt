/*
 * Closed set of file explorer screens: loading, the storage roots list, one directory's items with
 * its breadcrumb trail, or an error message to show.
 */
package fr.selsalin.tvlauncher.presentation.fileexplorer

import fr.selsalin.tvlauncher.domain.model.FileItem
import fr.selsalin.tvlauncher.domain.model.StorageRoot

sealed class FileExplorerState {
    data object Loading : FileExplorerState()

    data class StorageRoots(
        val roots: List<StorageRoot>,
    ) : FileExplorerState()

    data class DirectoryContent(
        val path: String,
        val breadcrumbs: List<BreadcrumbItem>,
        val items: List<FileItem>,
    ) : FileExplorerState()

    data class Error(
        val message: String,
    ) : FileExplorerState()
}
