/*
 * Chooses the first matching source and returns its listing; only the favorite case is passed
 * through a check afterwards.
 */
package jp.pelveno.caramel

// Reads a favorite, an ancestor of the current folder, the given folder or the root.
internal class LoadListing(
    private val favorite: FavoriteFolder?,
    private val controller: FileController,
    private val scope: DriveScope,
    private val idToken: String,
    private val ancestorPath: List<String>?,
    private val currentFolder: Entry?,
    private val knownParents: List<Entry>,
    private val folder: Entry?,
) {
    suspend operator fun invoke(): Listing {
      // A favorite takes priority over every other argument, even when a folder or ancestor path
      // is also given.
      if (favorite != null) {
        return checkedFavoriteListing(
          controller.api.list(scope.context, favorite.folderId, favorite.path, idToken),
          favorite,
        )
      }
      // Needs both the path and the current folder; if either is null, the plain folder read below
      // is used.
      if (ancestorPath != null && currentFolder != null) {
        return readFolderAncestor(
          currentFolder,
          ancestorPath,
          knownParents,
          { controller.api.root(scope.context, idToken) },
        ) { folderId, folderPath ->
          controller.api.list(scope.context, folderId, folderPath, idToken)
        }
      }
      // Local copy so that the null check can smart-cast the property.
      val folder = folder
      if (folder == null) {
        return controller.api.root(scope.context, idToken)
      }
      return controller.api.list(scope.context, folder.id, folder.path, idToken)
    }
}
