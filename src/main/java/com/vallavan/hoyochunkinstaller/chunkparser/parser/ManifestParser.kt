/*
 * Reads the game's pack information as JSON for `gameId` and keeps the first manifest entry's
 * chunk URL prefix, uncompressed size and the version tag. It then downloads that entry's
 * zstd-compressed manifest, decompresses it next to the download and parses the result as a
 * protobuf `SophonChunkManifest`. `fetchServerSophonChunkManifest` drives the whole chain. The
 * three public properties stay at their defaults until it has run, and the JSON step must finish
 * before the file names are built, because those names use the version tag.
 */
package com.vallavan.hoyochunkinstaller.chunkparser.parser

import com.vallavan.hoyochunkinstaller.Constants
import com.vallavan.hoyochunkinstaller.chunkparser.beans.GameDataInfo
import com.vallavan.hoyochunkinstaller.chunkparser.beans.GamePackInfo
import com.vallavan.hoyochunkinstaller.chunkparser.beans.ManifestsInfo
import com.vallavan.hoyochunkinstaller.utils.decompressZstdFile
import com.vallavan.hoyochunkinstaller.utils.downloadFile
import com.vallavan.hoyochunkinstaller.utils.fetchJsonStringFromUrl
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import manifest.VersionManifest.SophonChunkManifest

/**
 * `gameId` defaults to -1 and is passed unchanged to `Constants.ManifestUrlMap.getUrl`.
 */
class ManifestParser(private val path: String, public val gameId: Int = -1) {

    /**
     * This is used as the directory that holds both the compressed and the decompressed manifest
     * files.
     */
    public val manifestPath = path + Constants.GAME_MANIFEST_SUFFIX
    /**
     * This is assigned from the JSON `tag` inside `fetchGamePackInfo` and stays empty until then.
     */
    public var gameVersionCode: String = ""
        private set
    public var chunkDownloadUrlPrefix = ""
        private set
    public var gameSize: Long = 0
        private set

    /**
     * from manifest server download manifest
     */
    public fun fetchServerSophonChunkManifest(): SophonChunkManifest? {
        var manifestMessage: SophonChunkManifest? = null
        // This call is outside the try, so the "manifests is empty!" exception reaches the caller
        // instead of producing null.
        val manifestBinFile = downloadAndDecompressManifest(gameId)
        if (manifestBinFile != null) {
            try {
                val inputStream = FileInputStream(manifestBinFile) // 打开文件输入流
                // `use` closes the stream even when parsing fails. A parse failure is caught below
                // and the method returns null.
                manifestMessage = inputStream.use { SophonChunkManifest.parseFrom(it) } // 从输入流反序列化 Protobuffer
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return manifestMessage
    }

    /**
     * 下载并解压manifest
     */
    private fun downloadAndDecompressManifest(gameId: Int): File? {
        var unCompFile: File? = null
        val gamePackInfo = fetchGamePackInfo(gameId)
        if (gamePackInfo != null) {
            if (gamePackInfo.manifests.isEmpty()) {
                throw Exception("manifests is empty!")
            }
            // Only the first manifest entry is read. The others are ignored.
            chunkDownloadUrlPrefix = gamePackInfo.manifests[0].chunkDownload.urlPrefix
            gameSize = gamePackInfo.manifests[0].stats.unCompressedSize
            val fileUrl: String = getManifestUrl(gamePackInfo.manifests[0])
            // The file names are `<manifestPath>/<tag><suffix>`, so `fetchGamePackInfo` must
            // already have set `gameVersionCode`.
            val outputCompFile = File("$manifestPath/$gameVersionCode${Constants.GAME_MANIFEST_DOWNLOAD_SUFFIX}")
            val outputUnCompFile = File("$manifestPath/$gameVersionCode${Constants.GAME_MANIFEST_SUFFIX}")
            // `&&` short-circuits, so decompression runs only after a successful download. Neither
            // call receives an MD5, so no checksum is verified.
            if (downloadFile(fileUrl, outputCompFile) && decompressZstdFile(
                    outputCompFile,
                    outputUnCompFile
                )
            ) {
                unCompFile = outputUnCompFile
            }
        }
        return unCompFile
    }

    /**
     * 拉取游戏的分包信息
     */
    private fun fetchGamePackInfo(gameId: Int): GamePackInfo? {
        try {
            // A failed fetch yields an empty string. Any parse or field-access failure that
            // follows is caught and turned into null.
            val json = fetchJsonStringFromUrl(Constants.ManifestUrlMap.getUrl(gameId))
            val gson = Gson()
            val data = gson.fromJson(json, GameDataInfo::class.java)
            gameVersionCode = data.data.tag
            return data.data
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 获取manifest的下载链接
     */
    private fun getManifestUrl(manifestsInfo: ManifestsInfo): String {
        // The URL is the download prefix and the manifest id joined by a single slash.
        return manifestsInfo.manifestDownload.urlPrefix + "/" + manifestsInfo.manifest.id
    }
}
