package jp.pelveno.caramel

import java.io.IOException

/** The server's reply breaks the wire contract: duplicate keys, a wrong shape or pages that disagree. */
internal class ContractError : IOException()
