/*
 * Stand-in for the game's download server and manifest API, which belong to the game's maker and
 * can't be reached here. It serves one build: a folder whose name is the build's tag. From that
 * folder's real files it makes the chunks (zstd) and the manifest (zstd protobuf) itself, and
 * answers getBuild with the JSON that GameDataInfo reads, pointing back at this server.
 */
package com.vallavan.hoyochunkinstaller.stubs

import com.github.luben.zstd.Zstd
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.vallavan.hoyochunkinstaller.chunkparser.beans.ContentStatus
import com.vallavan.hoyochunkinstaller.chunkparser.beans.DownloadInfo
import com.vallavan.hoyochunkinstaller.chunkparser.beans.GameDataInfo
import com.vallavan.hoyochunkinstaller.chunkparser.beans.GamePackInfo
import com.vallavan.hoyochunkinstaller.chunkparser.beans.Manifest
import com.vallavan.hoyochunkinstaller.chunkparser.beans.ManifestsInfo
import manifest.VersionManifest
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class StandInDownloadServer(private val buildFolder: File, port: Int = 0) {
    companion object {
        const val CHUNK_SIZE = 64 * 1024
        const val BUILD_API_PATH = "/downloader/sophon_chunk/api/getBuild"
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val tag = buildFolder.name
    private val blobs = HashMap<String, ByteArray>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StandInDownloadServer {
        val manifest = VersionManifest.SophonChunkManifest.newBuilder()
        var compressedSize = 0L
        var uncompressedSize = 0L
        var fileCount = 0L
        var chunkCount = 0L
        buildFolder.walkTopDown().filter { it != buildFolder }.sortedBy { it.path }.forEach { entry ->
            val chunkFile = VersionManifest.SophonChunkFile.newBuilder()
                .setFile(entry.relativeTo(buildFolder).invariantSeparatorsPath)
                .setIsFolder(entry.isDirectory)
            if (entry.isFile) {
                val bytes = entry.readBytes()
                chunkFile.setSize(bytes.size.toLong()).setMd5(md5(bytes))
                for (offset in bytes.indices step CHUNK_SIZE) {
                    val part = bytes.copyOfRange(offset, minOf(offset + CHUNK_SIZE, bytes.size))
                    val compressed = Zstd.compress(part)
                    val id = "${md5(part)}_${blobs.size}"
                    blobs["/chunks/$tag/$id"] = compressed
                    chunkFile.addChunks(
                        VersionManifest.SophonChunk.newBuilder().setId(id).setOffset(offset.toLong())
                            .setUncompressedSize(part.size.toLong()).setCompressedMd5(md5(compressed))
                    )
                    compressedSize += compressed.size
                    chunkCount++
                }
                uncompressedSize += bytes.size
                fileCount++
            }
            manifest.addChunkFile(chunkFile)
        }
        val manifestBytes = manifest.build().toByteArray()
        val compressedManifest = Zstd.compress(manifestBytes)
        val manifestId = "manifest_${md5(compressedManifest)}"
        blobs["/manifests/$tag/$manifestId"] = compressedManifest
        val contentStatus = ContentStatus(compressedSize, uncompressedSize, fileCount, chunkCount)
        val manifestsInfo = ManifestsInfo(
            "1", "game",
            Manifest(manifestId, md5(compressedManifest), compressedManifest.size.toLong(), manifestBytes.size.toLong()),
            DownloadInfo(0, "", 1, "$url/chunks/$tag", ""),
            DownloadInfo(0, "", 1, "$url/manifests/$tag", ""),
            "game", contentStatus, contentStatus
        )
        val json = Gson().toJson(GameDataInfo(0, "OK", GamePackInfo(tag, tag, listOf(manifestsInfo)))).toByteArray()

        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = if (path == BUILD_API_PATH) json else blobs[path]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    private fun md5(bytes: ByteArray): String {
        return MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

/**
 * Arguments: a port and a build folder.
 */
fun main(args: Array<String>) {
    val buildFolder = File(args[1]).absoluteFile
    val server = StandInDownloadServer(buildFolder, args[0].toInt()).start()
    println("Stand-in download server: serving build '${buildFolder.name}' at ${server.url}")
}
