/*
 * One category entry that joins a Manifest, two DownloadInfo objects and two ContentStatus totals;
 * Gson builds each nested object from its JSON sub-object.
 */
package com.vallavan.hoyochunkinstaller.chunkparser.beans

import com.google.gson.annotations.SerializedName

data class ManifestsInfo (
    @SerializedName("category_id")
    val categoryId:String,
    @SerializedName("category_name")
    val categoryName:String,
    val manifest: Manifest,
    @SerializedName("chunk_download")
    val chunkDownload: DownloadInfo,
    @SerializedName("manifest_download")
    val manifestDownload: DownloadInfo,
    @SerializedName("matching_field")
    val matchingField:String,
    val stats: ContentStatus,
    @SerializedName("deduplicated_stats")
    val deduplicatedStats: ContentStatus
)
