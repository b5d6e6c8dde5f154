package com.vallavan.hoyochunkinstaller.chunkinstaller

/**
 * What a ChunkInstallJob takes its download prefix and pool from, and reports its result to.
 */
interface ITaskContext {
    val downloadPrefixUrl: String
    val jobPool: ChunkInstallJobPool
    val isSuccess: Boolean

    fun onCommitProgress(progress: Long)

    fun onTaskFailed()

    fun onTaskSuccess()
}
