package jp.pelveno.caramel

/** The trashed item moved or can no longer be operated on since it was selected. */
class TrashSelectionChanged : Exception()
