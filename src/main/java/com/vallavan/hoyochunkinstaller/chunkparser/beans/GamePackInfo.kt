/*
 * Build details whose manifests list Gson fills from a JSON array of ManifestsInfo.
 */
package com.vallavan.hoyochunkinstaller.chunkparser.beans

import com.google.gson.annotations.SerializedName

data class GamePackInfo (
    @SerializedName("build_id")
    val buildId:String,
    val tag:String,
    val manifests:List<ManifestsInfo>
)
