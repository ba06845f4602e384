/*
 * Wraps a FileController as a one-argument function that passes a FavoriteFolder to openFavorite.
 */
package jp.pelveno.caramel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenFavoriteReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        FileController::class.java,
        "openFavorite",
        "openFavorite(Ljp/pelveno/caramel/FavoriteFolder;)V",
        0,
    ),
    (FavoriteFolder) -> Any? {
    /**
     * The receiver is cast on every call, so a non-FileController receiver fails here, not at
     * construction.
     */
    override fun invoke(p0: FavoriteFolder) {
        (receiver as FileController).openFavorite(p0)
    }
}
