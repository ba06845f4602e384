/*
 * Validates folder listings against an expected favorite and fetches the listing of an ancestor
 * folder of an entry. The ancestor comes from the root, from a known entry with the target path,
 * or from walking up parent ids one level at a time. Every fetched listing is checked against the
 * folder asked for.
 */
package jp.pelveno.caramel

fun checkedFavoriteListing(
    listing: Listing,
    target: FavoriteFolder,
): Listing {
    if (
        listing.folder.kind != "folder" ||
        listing.folder.id != target.folderId ||
        listing.folder.path != target.path
    ) {
        throw ContractError()
    }
    return listing
}

fun readFolderAncestor(
    current: Entry,
    targetPath: List<String>,
    known: List<Entry>,
    root: () -> Listing,
    list: (String, List<String>) -> Listing,
): Listing {
    var node = current
    // The target must be a strict prefix of the current path: current ["a","b","c"] with target
    // ["a"] passes, while an equal path fails.
    require(targetPath.size < node.path.size && node.path.take(targetPath.size) == targetPath)
    if (targetPath.isEmpty()) {
        val listing = root()
        if (listing.folder.kind != "folder" || listing.folder.path.isNotEmpty()) {
            throw ContractError()
        }
        return listing
    }
    known.firstOrNull { it.path == targetPath }?.let {
        return checkedFavoriteListing(
            list(it.id, it.path),
            FavoriteFolder(it.id, it.path),
        )
    }
    // Walk up one parent at a time until the target path is reached.
    while (node.path.size > targetPath.size) {
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
        // Running out of parents before reaching the target path breaks the contract.
        val parentId = node.parentId ?: throw ContractError()
        val parentPath = node.path.dropLast(1)
        val listing = checkedFavoriteListing(
            list(parentId, parentPath),
            FavoriteFolder(parentId, parentPath),
        )
        if (parentPath == targetPath) return listing
        // The checked parent becomes the next node, so its own parentId drives the next step up.
        node = listing.folder
    }
    throw ContractError()
}
