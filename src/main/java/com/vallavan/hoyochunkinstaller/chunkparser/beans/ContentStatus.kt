/*
 * Holds size, file and chunk totals read by Gson, each snake_case JSON key mapped to a Long field
 * through @SerializedName.
 */
package com.vallavan.hoyochunkinstaller.chunkparser.beans

import com.google.gson.annotations.SerializedName

data class ContentStatus (
    @SerializedName("compressed_size")
    val compressedSize:Long,

    @SerializedName("uncompressed_size")
    val unCompressedSize:Long,

    @SerializedName("file_count")
    val fileCount:Long,

    @SerializedName("chunk_count")
    val chunkCount:Long
)
