package jp.pelveno.caramel

// Reads the root or the given folder; when loading more, continues from the current page.
internal class BrowseDestinationListing(
    private val folder: Entry?,
    private val controller: FileController,
    private val scope: DriveScope,
    private val idToken: String,
    private val more: Boolean,
    private val destination: DestinationState,
) {
    suspend operator fun invoke(): Listing {
      val folder = folder
      // A null folder always means the root, read without any cursor.
      if (folder == null) {
        return controller.api.root(scope.context, idToken)
      }
      // Without more, cursor and snapshot are null, so the folder starts from its first page.
      val cursor = if (more) destination.listing?.nextCursor else null
      val snapshotId = if (more) destination.listing?.snapshotId else null
      return controller.api.list(scope.context, folder.id, folder.path, idToken, cursor, snapshotId)
    }
}
