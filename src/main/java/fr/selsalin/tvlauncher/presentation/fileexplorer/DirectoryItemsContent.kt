package fr.selsalin.tvlauncher.presentation.fileexplorer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.selsalin.tvlauncher.domain.model.FileItem

/**
 * The content slot of `DirectoryContent`'s `items` call: one row per entry.
 * Each row's click lambda is remembered per [onItemClick] and item.
 */
class DirectoryItemsContent(
    private val items: List<FileItem>,
    private val onItemClick: (FileItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // Index must be below items.size, or this throws IndexOutOfBoundsException.
    val item = items[index]
    // Captures this row's item so a click passes exactly that entry to [onItemClick].
    val onClick = { onItemClick(item) }
    FileItemRow(
        item,
        onClick,
    )
  }
}
