/*
 * Wraps a FileController as a one-argument function that passes a FavoriteFolder to
 * removeFavorite.
 */
package jp.pelveno.caramel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RemoveFavoriteReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        FileController::class.java,
        "removeFavorite",
        "removeFavorite(Ljp/pelveno/caramel/FavoriteFolder;)V",
        0,
    ),
    (FavoriteFolder) -> Any? {
    /**
     * The receiver is cast on every call, so a non-FileController receiver fails here, not at
     * construction.
     */
    override fun invoke(p0: FavoriteFolder) {
        (receiver as FileController).removeFavorite(p0)
    }
}
