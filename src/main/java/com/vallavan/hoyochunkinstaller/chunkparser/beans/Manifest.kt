/*
 * One manifest's id, checksum and compressed and uncompressed sizes, which Gson parses from
 * snake_case keys.
 */
package com.vallavan.hoyochunkinstaller.chunkparser.beans

import com.google.gson.annotations.SerializedName

data class Manifest (
    val id:String,
    @SerializedName("checksum")
    val checkSum:String,

    @SerializedName("compressed_size")
    val compressedSize:Long,

    @SerializedName("uncompressed_size")
    val unCompressedSize:Long
)
