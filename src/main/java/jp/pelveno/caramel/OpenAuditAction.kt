package jp.pelveno.caramel

/** Forwards opening the audit to the audit controller. */
private class OpenAuditAction(private val receiver: AuditController) : () -> Unit {
    /**
     * Each call reaches AuditController.open; nothing is cached here.
     */
    override fun invoke() = receiver.open()
}
