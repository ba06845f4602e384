/*
 * An IOException that also exposes its message as an AiKnownFailure code.
 */
package jp.pelveno.caramel

import java.io.IOException

internal class ApiFailure(override val code: String) : IOException(code), AiKnownFailure
