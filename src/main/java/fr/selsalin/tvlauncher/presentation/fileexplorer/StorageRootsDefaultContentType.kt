package fr.selsalin.tvlauncher.presentation.fileexplorer

/** Default `contentType` of the storage roots `items` call: always null. */
object StorageRootsDefaultContentType : (Any?) -> Nothing? {

  /**
   * Returns null for any root, so all storage root rows share one content type.
   */
  override fun invoke(model: Any?): Nothing? = null
}
