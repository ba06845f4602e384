/*
 * An IllegalStateException whose message is always "model_unavailable".
 */
package jp.pelveno.caramel

class AiModelUnavailableException : IllegalStateException("model_unavailable")
