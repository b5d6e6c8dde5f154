package com.vallavan.hoyochunkinstaller.chunkinstaller

import com.vallavan.hoyochunkinstaller.utils.calculateMD5
import manifest.VersionManifest
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.util.concurrent.atomic.AtomicLong

/**
 * Writes the files of a manifest under path, one ChunkInstallJob per chunk, and is the parent task
 * that every job reports to.
 */
class GameInstaller(
    private val manifest: VersionManifest.SophonChunkManifest,
    override val downloadPrefixUrl: String,
    private val gameSize: Long,
    private val path: String
) : ITaskContext {
    override val jobPool = ChunkInstallJobPool()
    private val finishedChunks = AtomicLong()
    private var totalChunks = 0L
    @Volatile
    private var isFailed = false

    override val isSuccess: Boolean get() = !isFailed

    /**
     * With isFix, a file that exists and whose md5 matches the manifest is left alone.
     */
    fun installChunkFiles(isFix: Boolean = false): Boolean {
        return installFiles(manifest.chunkFileList, isFix)
    }

    fun updateChunkFiles(
        replaceList: List<VersionManifest.SophonChunkFile>,
        deleteList: List<VersionManifest.SophonChunkFile>
    ): Boolean {
        // Longer paths first, so that a folder is emptied before it is deleted.
        deleteList.sortedByDescending { it.file.length }.forEach { File(path, it.file).delete() }
        return installFiles(replaceList, false)
    }

    private fun installFiles(files: List<VersionManifest.SophonChunkFile>, isFix: Boolean): Boolean {
        files.filter { it.isFolder }.forEach { File(path, it.file).mkdirs() }
        val filesToWrite = files.filter { !it.isFolder && !(isFix && isFileIntact(it)) }
        totalChunks = filesToWrite.sumOf { it.chunksCount }.toLong()
        val channels = mutableListOf<FileChannel>()
        filesToWrite.forEach { chunkFile ->
            val file = File(path, chunkFile.file)
            file.parentFile.mkdirs()
            val randomAccessFile = RandomAccessFile(file, "rw")
            randomAccessFile.setLength(chunkFile.size)
            val channel = randomAccessFile.channel
            channels.add(channel)
            chunkFile.chunksList.forEach { chunk ->
                val job = ChunkInstallJob(chunk, file, channel, this)
                // A full pool refuses the job, so it is offered again until a slot frees up.
                while (!jobPool.enqueue(job)) Thread.sleep(1)
            }
        }
        jobPool.await()
        channels.forEach { it.close() }
        return isSuccess
    }

    private fun isFileIntact(chunkFile: VersionManifest.SophonChunkFile): Boolean {
        val file = File(path, chunkFile.file)
        return file.exists() && calculateMD5(file) == chunkFile.md5
    }

    override fun onCommitProgress(progress: Long) {
        val finished = finishedChunks.addAndGet(progress)
        println("progress: $finished/$totalChunks chunks, game size: $gameSize bytes")
    }

    override fun onTaskFailed() {
        isFailed = true
    }

    override fun onTaskSuccess() {
        onCommitProgress(1)
    }
}
