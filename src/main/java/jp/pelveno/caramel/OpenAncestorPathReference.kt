/*
 * Wraps a FileController as a one-argument function that passes a list of strings to
 * openAncestorPath.
 */
package jp.pelveno.caramel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenAncestorPathReference(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        FileController::class.java,
        "openAncestorPath",
        "openAncestorPath(Ljava/util/List;)V",
        0,
    ),
    (List<String>) -> Any? {
    /**
     * The receiver is cast on every call, so a non-FileController receiver fails here, not at
     * construction.
     */
    override fun invoke(p0: List<String>) {
        (receiver as FileController).openAncestorPath(p0)
    }
}
