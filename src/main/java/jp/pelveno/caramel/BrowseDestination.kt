/*
 * Loads one page of the destination picker's folder off the main thread and writes it into the
 * screen state. A continuation page must come from the same snapshot and move the cursor forward.
 * The epoch captured at launch guards both success and failure, so a result from an older or
 * closed picker changes nothing.
 */
package jp.pelveno.caramel

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads a destination folder page and applies it only if the destination picker is still current.
internal class BrowseDestination(
    private val more: Boolean,
    private val destination: DestinationState,
    private val epoch: Int,
    private val controller: FileController,
    private val parents: List<Entry>,
    private val folder: Entry?,
    private val scope: DriveScope,
    private val idToken: String,
) {
    suspend operator fun invoke() {
      try {
        // The read runs on the IO dispatcher, and the state below is written back on the caller's
        // context.
        val listing = withContext(Dispatchers.IO) {
          BrowseDestinationListing(folder, controller, scope, idToken, more, destination)()
        }
        if (more) {
          // Reject a page from another snapshot or one that doesn't advance the cursor.
          if (listing.snapshotId != destination.listing?.snapshotId ||
            listing.nextCursor == destination.listing!!.nextCursor
          ) {
            throw IOException("invalid_response")
          }
        }
        if (epoch != controller.destinationGeneration || controller.screen.destination == null) {
          return
        }
        // Loading more appends the new page and keeps the first entry for each id; a fresh load
        // replaces the whole list.
        controller.screen = controller.screen.copy(
          destination = destination.copy(
            listing = listing,
            entries = ((if (more) destination.entries else emptyList()) + listing.entries).distinctBy { it.id },
            parents = parents,
            busy = false,
          ),
        )
      } catch (error: CancellationException) {
        // Rethrown so that cancellation is not shown to the user as an error.
        throw error
      } catch (error: Exception) {
        if (epoch == controller.destinationGeneration && controller.screen.destination != null) {
          controller.screen = controller.screen.copy(
            destination = destination.copy(busy = false, error = explainFailure(error)),
          )
        }
      }
    }
}
