package fr.selsalin.tvlauncher.presentation.fileexplorer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.selsalin.tvlauncher.domain.model.StorageRoot

/**
 * The content slot of the storage roots `items` call: one row per
 * storage root.
 */
class StorageRootsContent(
    private val items: List<StorageRoot>,
    private val onRootClick: (StorageRoot) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Index must be below items.size, or this throws IndexOutOfBoundsException.
    val root = items[index]
    // Captures this row's root so a click passes exactly that root to [onRootClick].
    val onClick = { onRootClick(root) }
    StorageRootItem(
        root,
        onClick,
    )
  }
}
