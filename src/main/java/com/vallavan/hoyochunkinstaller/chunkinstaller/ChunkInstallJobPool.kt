/*
 * Caps the number of running chunk jobs at the CPU core count. enqueue starts a job only when
 * there is room, and await spins until every tracked job has completed or been cancelled.
 */
package com.vallavan.hoyochunkinstaller.chunkinstaller

import com.vallavan.hoyochunkinstaller.utils.getCpuCoreCount
import java.util.concurrent.CopyOnWriteArrayList

class ChunkInstallJobPool {
    private val maxJobSize = getCpuCoreCount()
    private val pool = CopyOnWriteArrayList<ChunkInstallJob>()

    @Synchronized
    fun enqueue(job: ChunkInstallJob): Boolean {
        refreshJobs()
        // When the pool is full the job is not started, and the caller must submit it again.
        if(pool.size >= maxJobSize) return false
        job.start()
        pool.add(job)
        return true
    }

    @Synchronized
    private fun refreshJobs() {
        // A CopyOnWriteArrayList iterator walks a snapshot, so removing from pool during the loop
        // does not throw.
        val iterator = pool.iterator()
        while (iterator.hasNext()) {
            val job = iterator.next()
            if(job.isCompleted() || job.isCanceled()) {
                pool.remove(job)
            }
        }
    }

    fun reset() {
        pool.forEach { if(it.isActive()) it.cancel() }
        pool.clear()
    }

    fun await() {
        // This is a busy loop with no sleep. It keeps running while other threads enqueue jobs.
        while (pool.isNotEmpty()) {
            refreshJobs()
        }
    }
}
