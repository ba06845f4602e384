/*
 * Checks incoming JSON for duplicate keys, deep nesting and trailing content, and reads a
 * downloadable entry's bytes in bounded chunks. The JSON check walks the payload once with a
 * streaming reader and returns it unchanged, so a caller can hand the result straight to a
 * decoder.
 */
package jp.pelveno.caramel

import android.util.JsonReader
import android.util.JsonToken
import java.io.ByteArrayOutputStream
import java.io.StringReader
import kotlinx.serialization.json.Json

/**
 * Keys the target type does not declare make decoding fail rather than being dropped.
 */
internal val wireJson = Json { ignoreUnknownKeys = false }

// Rejects payloads with duplicate object keys, nesting deeper than 64 levels or trailing content.
internal fun verifyUniqueJsonKeys(payload: String) = payload.also { value ->
	JsonReader(StringReader(value)).use { reader -> reader.checkValue(0); if (reader.peek() != JsonToken.END_DOCUMENT) throw ContractError() }
}

/**
 * Any value at depth 65 throws, even a scalar, so a container at depth 64 must be empty.
 */
private fun JsonReader.checkValue(depth: Int) {
	if (depth > 64) throw ContractError()
	when (peek()) {
		JsonToken.BEGIN_OBJECT -> {
			// Keys are compared per object only, so the same name in a sibling or nested object
			// passes.
			beginObject(); val keys = mutableSetOf<String>(); while (hasNext()) { if (!keys.add(nextName())) throw ContractError(); checkValue(depth + 1) }; endObject()
		}
		JsonToken.BEGIN_ARRAY -> { beginArray(); while (hasNext()) checkValue(depth + 1); endArray() }
		// Numbers are read as strings, so values of any size or precision are consumed without
		// conversion.
		JsonToken.STRING,JsonToken.NUMBER -> nextString()
		JsonToken.BOOLEAN -> nextBoolean()
		JsonToken.NULL -> nextNull()
		else -> throw ContractError()
	}
}

internal fun Entry.isFolder() = kind == "folder"

// Downloads the whole file in chunks of at most 4 MiB; each chunk must come back complete.
internal fun readPreviewBytes(api: CaramelApi, context: AccessContext, file: Entry, token: String, limit: Long): ByteArray {
	// A size of 0 returns an empty array without calling the API; a negative size or one above
	// limit throws IllegalArgumentException.
	require(file.canDownload && file.size in 0L..limit)
	val stream = ByteArrayOutputStream()
	// A 10 MiB file takes chunks of 4, 4 and 2 MiB; the interrupt check lets a cancelled thread
	// stop between chunks.
	var offset = 0L; while (offset < file.size) { if (Thread.currentThread().isInterrupted) throw InterruptedException(); val amount = minOf(4194304L, file.size - offset).toInt(); val bytes = api.content(context, file, offset, amount, token); require(bytes.size == amount); stream.write(bytes); offset += bytes.size }
	return stream.toByteArray()
}
