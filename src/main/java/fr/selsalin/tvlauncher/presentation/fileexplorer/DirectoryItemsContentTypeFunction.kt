/*
 * Turns a per-item contentType lambda into an index lookup over the held FileItem list.
 */
package fr.selsalin.tvlauncher.presentation.fileexplorer

import fr.selsalin.tvlauncher.domain.model.FileItem

class DirectoryItemsContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<FileItem>
) : (Int) -> Any? {

  override fun invoke(index: Int): Any? = contentType(items[index])
}
