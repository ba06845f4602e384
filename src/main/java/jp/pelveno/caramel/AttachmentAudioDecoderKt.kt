@file:JvmName("AttachmentAudioDecoderKt")

package jp.pelveno.caramel

import android.media.MediaFormat

const val ATTACHMENT_AUDIO_SAMPLE_RATE = 16_000

/**
 * 90 minutes of mono audio: 90 × 60 × 16,000 = 86,400,000 samples.
 */
const val ATTACHMENT_AUDIO_MAX_SAMPLES = 90L * 60L * ATTACHMENT_AUDIO_SAMPLE_RATE

private const val MAX_AUDIO_BYTES = 200L * 1_024L * 1_024L

private const val CODEC_WAIT_US = 10_000L

private const val CODEC_STALL_NS = 30_000_000_000L

fun MediaFormat.integerOr(key: String, fallback: Int): Int = if (containsKey(key)) getInteger(key) else fallback
