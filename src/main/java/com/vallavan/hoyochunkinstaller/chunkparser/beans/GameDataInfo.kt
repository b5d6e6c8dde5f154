/*
 * Top-level response wrapper: a retcode, a message and the nested pack data.
 */
package com.vallavan.hoyochunkinstaller.chunkparser.beans

import com.google.gson.annotations.SerializedName

data class GameDataInfo(
    @SerializedName("retcode")
    val retCode:Int,
    val message:String,
    val data:GamePackInfo
)
