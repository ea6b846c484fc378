/*
 * Describes one cached media file by its size, type, usage count, ping and download durations, and
 * last-use and creation dates.
 */
package io.bidmachine.util.cache

import java.io.File
import java.util.Date
import kotlin.time.Duration

data class MediaFileMetadata(
    val file: File,
    val mimeType: String,
    val sizeBytes: Long,
    val usageFrequency: Long,
    val pingTime: Duration,
    val downloadTime: Duration,
    val lastUsedTime: Date,
    val createdAt: Date
)
