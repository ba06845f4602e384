package jp.pelveno.caramel

import org.json.JSONArray

/** Structured result of one response turn: its text and raw output items. */
data class ResponsesTurn(val text: String, val output: JSONArray)
