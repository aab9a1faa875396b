/*
 * Turns a per-item key lambda into an index lookup over the held FileItem list.
 */
package fr.selsalin.tvlauncher.presentation.fileexplorer

import fr.selsalin.tvlauncher.domain.model.FileItem

class DirectoryItemsKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<FileItem>
) : (Int) -> Any? {

  override fun invoke(index: Int): Any? = key(items[index])
}
