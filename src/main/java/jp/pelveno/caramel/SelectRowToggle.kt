package jp.pelveno.caramel

/** Toggles the trash entry's selection when its row is tapped; the new value is the flip itself. */
internal class SelectRowToggle(
    private val controller: DriveResourcesController,
    private val entry: TrashEntry,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) = controller.toggle(entry)
}
