/*
 * Wraps a FileController's reloadFavorites as a no-argument function; invoke casts the held
 * receiver and calls it.
 */
package jp.pelveno.caramel

internal class ReloadFavoritesReference(
    receiver: Any?,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    FileController::class.java,
    "reloadFavorites",
    "reloadFavorites()V",
    0,
), () -> Any? {
    override fun invoke(): Unit {
        (this.receiver as FileController).reloadFavorites()
    }
}
