/*
 * Turns use case results into one observable file explorer state. Roots load on creation, and each
 * directory visit emits Loading, then DirectoryContent or Error. The storage root passed when
 * entering a volume is remembered and bounds both breadcrumbs and upward navigation. Without it,
 * breadcrumbs stay empty and getParentPath returns null.
 */
package fr.selsalin.tvlauncher.presentation.fileexplorer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import fr.selsalin.tvlauncher.domain.usecase.GetStorageRootsUseCase
import fr.selsalin.tvlauncher.domain.usecase.IsTextFileUseCase
import fr.selsalin.tvlauncher.domain.usecase.ListDirectoryUseCase

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class FileExplorerViewModel(
    private val getStorageRootsUseCase: GetStorageRootsUseCase,
    private val listDirectoryUseCase: ListDirectoryUseCase,
    private val isTextFileUseCase: IsTextFileUseCase,
) : ViewModel() {
    private val _state = MutableStateFlow<FileExplorerState>(FileExplorerState.Loading)
    val state: StateFlow<FileExplorerState> = _state.asStateFlow()

    /**
     * Set only by navigateToDirectory and kept across later calls that omit it; null until a root
     * is entered.
     */
    private var currentStorageRootPath: String? = null

    init {
        loadStorageRoots()
    }

    fun loadStorageRoots() {
        viewModelScope.launch {
            _state.value = FileExplorerState.Loading
            val roots = getStorageRootsUseCase()
            _state.value = FileExplorerState.StorageRoots(roots)
        }
    }

    fun navigateToDirectory(
        path: String,
        storageRootPath: String? = null,
    ) {
        // A null argument keeps the previous root, so descending into subfolders stays bound to
        // the volume first entered.
        if (storageRootPath != null) currentStorageRootPath = storageRootPath
        viewModelScope.launch {
            _state.value = FileExplorerState.Loading
            // The listing is a Result. On failure its message is shown, with a fixed text when the
            // exception has none.
            listDirectoryUseCase(path)
                .onSuccess { items ->
                    val breadcrumbs = buildBreadcrumbs(path)
                    _state.value =
                        FileExplorerState.DirectoryContent(
                            path = path,
                            breadcrumbs = breadcrumbs,
                            items = items,
                        )
                }.onFailure { e ->
                    _state.value =
                        FileExplorerState.Error(
                            e.message ?: "Failed to load directory",
                        )
                }
        }
    }

    fun isTextFile(path: String): Boolean = isTextFileUseCase(path)

    // Returns null at the current storage root so navigation never leaves it.
    fun getParentPath(currentPath: String): String? {
        val parent = File(currentPath).parentFile?.absolutePath
        // With no known root there is no bound, so going up is refused entirely.
        val rootPath = currentStorageRootPath ?: return null
        if (parent == null || currentPath == rootPath) return null
        return parent
    }

    private fun buildBreadcrumbs(path: String): List<BreadcrumbItem> {
        val breadcrumbs = mutableListOf<BreadcrumbItem>()
        val rootPath = currentStorageRootPath ?: return breadcrumbs

        // A path outside the remembered root gets no breadcrumbs at all.
        if (!path.startsWith(rootPath)) return breadcrumbs

        // A filesystem root such as / has an empty name, hence the fallback label.
        val rootName = File(rootPath).name.ifEmpty { "Root" }
        breadcrumbs.add(BreadcrumbItem(rootName, rootPath))

        if (path != rootPath) {
            // Example: root /storage/emulated/0 and path /storage/emulated/0/Movies/Kids give
            // segments Movies and Kids. The crumbs are then 0, Movies and Kids, each pointing at
            // its cumulative path.
            val relative = path.removePrefix(rootPath).trimStart('/')
            val segments = relative.split("/").filter { it.isNotEmpty() }
            var accumulated = rootPath
            segments.forEach { segment ->
                // File joins without doubling the separator of a root such as /.
                accumulated = File(accumulated, segment).path
                breadcrumbs.add(BreadcrumbItem(segment, accumulated))
            }
        }

        return breadcrumbs
    }
}
