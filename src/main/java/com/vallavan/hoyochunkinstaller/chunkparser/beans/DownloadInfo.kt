/*
 * Gson-parsed download settings; fields without @SerializedName must match their JSON keys
 * exactly.
 */
package com.vallavan.hoyochunkinstaller.chunkparser.beans

import com.google.gson.annotations.SerializedName

data class DownloadInfo (
    val encryption:Int,
    val password:String,
    val compression:Int,
    @SerializedName("url_prefix")
    val urlPrefix:String,
    @SerializedName("url_suffix")
    val urlSuffix:String,
)
