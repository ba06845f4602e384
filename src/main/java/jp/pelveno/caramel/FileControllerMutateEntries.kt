package jp.pelveno.caramel

/** Drops a finished entry from the selection while the screen still belongs to this request. */
fun FileController.removeSelection(epoch: Int, source: Entry) {
    // Stale epochs are ignored; removing an absent id leaves the set unchanged.
    if (epoch == generation) screen = screen.copy(selectedIds = screen.selectedIds - source.id)
}
