package jp.pelveno.caramel

import java.io.IOException

/**
 * Completion report for a mutation batch: how far a partial
 * success got before a mid-batch failure.
 */
internal class BatchFailure(val completed: Int, val total: Int, cause: Exception) : IOException(cause)
