/*
 * Wraps a FileController's toggleFavorite as a function of one Entry; invoke casts the held
 * receiver to FileController and forwards the entry.
 */
package jp.pelveno.caramel

internal class ToggleFavoriteReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    FileController::class.java,
    "toggleFavorite",
    "toggleFavorite(Ljp/pelveno/caramel/Entry;)V",
    0,
), (Entry) -> Any? {
    override fun invoke(p0: Entry): Unit {
        (this.receiver as FileController).toggleFavorite(p0)
    }
}
