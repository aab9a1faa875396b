package fr.selsalin.tvlauncher.presentation.fileexplorer

/** Default `contentType` of the directory `items` call: always null. */
object DirectoryItemsDefaultContentType : (Any?) -> Nothing? {

  /**
   * Returns null for any item, so all directory rows share one content type.
   */
  override fun invoke(model: Any?): Nothing? = null
}
