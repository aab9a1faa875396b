package fr.selsalin.tvlauncher.presentation.fileexplorer

import fr.selsalin.tvlauncher.domain.model.StorageRoot

/**
 * The `contentType` argument of the storage roots `items` call, mapping an
 * index to the content type of the root at that index.
 */
class StorageRootsContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<StorageRoot>,
) : (Int) -> Any? {

  /**
   * Index must lie within [items]; [contentType] receives the StorageRoot itself, and out-of-range
   * indexes throw.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
