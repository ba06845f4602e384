package jp.pelveno.caramel

// Reads the next page of the listing's folder from the given cursor.
internal class MoreNext(
    private val controller: FileController,
    private val scope: DriveScope,
    private val listing: Listing,
    private val idToken: String,
    private val cursor: String,
) {
    /**
     * Reuses the listing's folder and snapshot id; only the cursor changes between pages.
     */
    suspend operator fun invoke(): Listing =
        controller.api.list(
          scope.context,
          listing.folder.id,
          listing.folder.path,
          idToken,
          cursor,
          listing.snapshotId,
        )
}
