/*
 * Installs one chunk of a target file. It downloads the compressed chunk to a temporary file
 * beside the target, zstd-decompresses it into a memory-mapped region of the shared channel at the
 * chunk's offset, and then reports to its parent task. The coroutine is created lazily in init and
 * does nothing until start is called. ITaskContext is delegated to the parent, but success only
 * commits one unit of progress.
 */
package com.vallavan.hoyochunkinstaller.chunkinstaller

import com.vallavan.hoyochunkinstaller.utils.downloadFile
import com.github.luben.zstd.ZstdInputStream
import manifest.VersionManifest
import java.io.File
import java.io.FileInputStream
import java.nio.channels.FileChannel
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChunkInstallJob(
    private val chunk: VersionManifest.SophonChunk,
    private val file: File,
    private val channel: FileChannel,
    private val parentTask: ITaskContext
) : ITaskContext by parentTask {
    companion object {
        const val CHUNK_MAX_RETRY_COUNT = 3
    }

    private var isJobSuccess = false
    private var retryCount = 0
    private var job: Job
    /**
     * The temporary file is named after the chunk id, so jobs for different chunks of the same
     * file use separate temp files.
     */
    private val chunkFile = File(file.parentFile.absoluteFile.toString() + "/" + chunk.id + ".zst")
    /**
     * downloadPrefixUrl comes through delegation from the parent task.
     */
    private val downloadUrl: String = "$downloadPrefixUrl/${chunk.id}"

    init {
        job = chunkInstallJob()
    }

    private fun chunkInstallJob(): Job {
        // With LAZY start, no work runs until start(). GlobalScope ties the job to no caller, so
        // it stops only through cancel().
        return GlobalScope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            installChunk()
        }
    }

    private fun installChunk() {
        // A chunk id that resolves outside the target's directory, for example one containing
        // "..", fails at once without a retry.
        if (!isChunkFileInsideDirectory()) {
            println("chunk install error: ${chunk.id}, invalid chunk path")
            onTaskFailed()
            return
        }
        try {
            if (downloadFile(downloadUrl, chunkFile, chunk.compressedMd5)) {
                FileInputStream(chunkFile).use { fileInputStream ->
                    ZstdInputStream(fileInputStream).use { zstdInputStream ->
                        val mappedBuffer = channel.map(FileChannel.MapMode.READ_WRITE, chunk.offset, chunk.uncompressedSize)
                        val buffer = ByteArray(4096 * 2)
                        var bytesRead: Int
                        while (zstdInputStream.read(buffer).also { bytesRead = it } != -1) {
                            mappedBuffer.put(buffer, 0, bytesRead)
                        }
                    }
                }
                // The flag is set only after the whole chunk has been decompressed.
                isJobSuccess = true
                onTaskSuccess()
            } else {
                retry()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            println("chunk install error: ${chunk.id}, file: ${chunkFile.absolutePath}")
            retry()
        }
        // This also runs after a nested retry returns, so the temp file is deleted on every path
        // that reaches here.
        chunkFile.delete()
    }

    fun start(): Boolean {
        return job.start()
    }

    private fun isChunkFileInsideDirectory(): Boolean {
        return try {
            val base = file.parentFile.absoluteFile.canonicalFile.toPath()
            val target = chunkFile.canonicalFile.toPath()
            target != base && target.startsWith(base)
        } catch (e: Exception) {
            false
        }
    }

    private fun retry() {
        // The count is checked before it is incremented. Counts 0 through 3 still retry, so a
        // chunk gets five attempts in all before onTaskFailed. Retries run recursively on the same
        // coroutine.
        if (retryCount > CHUNK_MAX_RETRY_COUNT) {
            onTaskFailed()
            return
        }
        chunkFile.delete()
        retryCount++
        installChunk()
    }

    fun isCompleted(): Boolean {
        return job.isCompleted
    }

    fun isCanceled(): Boolean {
        return job.isCancelled
    }

    fun isActive(): Boolean {
        return job.isActive
    }

    fun cancel() {
        job.cancel()
    }

    override fun onCommitProgress(progress: Long) {
        parentTask.onCommitProgress(progress)
    }

    override fun onTaskFailed() {
        parentTask.onTaskFailed()
    }

    /**
     * Success adds one unit to the parent's progress rather than calling the parent's
     * onTaskSuccess.
     */
    override fun onTaskSuccess() {
        onCommitProgress(1)
    }

    override val isSuccess: Boolean get() = isJobSuccess
    override val jobPool: ChunkInstallJobPool
        get() = parentTask.jobPool
}
