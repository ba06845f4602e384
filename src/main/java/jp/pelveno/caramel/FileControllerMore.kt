/*
 * Loads the next listing page off the main thread and merges it into the screen only while
 * generation still equals the caller's epoch.
 */
package jp.pelveno.caramel

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the next page of the listing and appends its entries, skipping ids already shown. */
suspend fun FileController.more(listing: Listing, cursor: String, epoch: Int, scope: DriveScope, idToken: String) {
    try {
        val next = withContext(Dispatchers.IO) { MoreNext(this@more, scope, listing, idToken, cursor)() }
        // A page for another folder or snapshot, or one with an unchanged cursor, counts as a
        // failure and goes to fail.
        if (next.folder.id != listing.folder.id || next.snapshotId != listing.snapshotId || next.nextCursor == cursor) throw IOException("invalid_response")
        if (epoch == generation) {
            screen = screen.copy(listing = next, entries = (screen.entries + next.entries).distinctBy { it.id }, busy = false)
        }
    } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { fail(epoch, exception) }
}
