/*
 * Checks GameInstaller's failure paths and the job pool's capacity with one-file manifests built
 * by chunk and manifestOf: a single four-byte file data/x made of one chunk. The first test uses a
 * StandInDownloadServer over an empty build, the second a file: prefix inside the game folder, and
 * the third a socket that never answers.
 */
package com.vallavan.hoyochunkinstaller.chunkinstaller

import com.github.luben.zstd.Zstd
import com.vallavan.hoyochunkinstaller.stubs.StandInDownloadServer
import com.vallavan.hoyochunkinstaller.utils.calculateMD5
import com.vallavan.hoyochunkinstaller.utils.getCpuCoreCount
import manifest.VersionManifest
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket

class GameInstallerTest {
    @TempDir
    lateinit var dir: File

    private val game get() = File(dir, "game")

    private fun chunk(id: String, compressedMd5: String = "") =
        VersionManifest.SophonChunk.newBuilder().setId(id).setUncompressedSize(4).setCompressedMd5(compressedMd5).build()

    private fun manifestOf(chunk: VersionManifest.SophonChunk) = VersionManifest.SophonChunkManifest.newBuilder()
        .addChunkFile(VersionManifest.SophonChunkFile.newBuilder().setFile("data/x").setSize(4).addChunks(chunk))
        .build()

    @Test
    fun aChunkTheServerDoesNotServeFailsTheInstallAndLeavesNoZstFile() {
        // An empty build folder gives the server no chunk blobs, so the request for chunk missing
        // gets a 404.
        val server = StandInDownloadServer(File(dir, "empty-build").apply { mkdirs() }).start()
        try {
            val installer = GameInstaller(manifestOf(chunk("missing")), "${server.url}/chunks/empty-build", 4, game.path)
            assertFalse(installer.installChunkFiles())
        } finally {
            server.stop()
        }
        // This runs after the server is stopped; a failed chunk must leave no .zst download
        // anywhere under game.
        assertTrue(game.walk().none { it.name.endsWith(".zst") })
    }

    @Test
    fun aChunkIdLeadingOutOfItsFilesFolderFailsWithoutADownload() {
        // Were the id followed, "<prefix>/../outside" would download this real chunk into game/outside.zst,
        // beside the folder game/data of the file that the chunk belongs to.
        val outside = File(game, "outside").apply { parentFile.mkdirs(); writeBytes(Zstd.compress("data".toByteArray())) }
        // The prefix folder exists so that the path through it to ../outside can be resolved on
        // the filesystem.
        File(game, "prefix").mkdirs()
        // The compressed md5 is that of outside itself, and the uncompressed size 4 matches
        // "data", so a download would pass both checks; the failure can only come from the id
        // leading out of the folder.
        val installer = GameInstaller(manifestOf(chunk("../outside", calculateMD5(outside))), "${game.toURI()}prefix", 4, game.path)
        assertFalse(installer.installChunkFiles())
        assertFalse(File(game, "outside.zst").exists())
    }

    @Test
    fun aFullPoolRefusesAJobWithoutStartingIt() {
        // A server that accepts connections and never answers keeps every started job running.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            val installer = GameInstaller(manifestOf(chunk("x")), "http://127.0.0.1:${silent.localPort}", 4, game.path)
            val file = File(dir, "x")
            val channel = RandomAccessFile(file, "rw").channel
            // One job more than the core count: with 8 cores, the test expects 8 jobs to be
            // accepted and the 9th refused, because every slot is held by a job stuck on the
            // silent socket.
            val jobs = List(getCpuCoreCount() + 1) { ChunkInstallJob(chunk("c$it"), file, channel, installer) }
            assertTrue(jobs.dropLast(1).all { installer.jobPool.enqueue(it) })
            assertFalse(installer.jobPool.enqueue(jobs.last()))
            // A refused job must not have been started.
            assertFalse(jobs.last().isActive())
        }
    }
}
