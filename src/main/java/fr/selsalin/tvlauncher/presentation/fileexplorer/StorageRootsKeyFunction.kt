package fr.selsalin.tvlauncher.presentation.fileexplorer

import fr.selsalin.tvlauncher.domain.model.StorageRoot

/**
 * The `key` argument of the storage roots `items` call, mapping an index
 * to the key of the root at that index.
 */
class StorageRootsKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<StorageRoot>,
) : (Int) -> Any? {

  /**
   * Index must lie within [items]; [key] receives the StorageRoot itself, not the index.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
