/*
 * Runs Installer's install, update and fix end to end against a StandInDownloadServer that serves
 * a build folder made from in-memory files, then compares the game folder byte by byte with that
 * build. Each test makes its builds under a JUnit temp folder and wraps the calls in serve, so the
 * server and the manifest.host property exist only for that block. The installer's console
 * messages are read through output. Modification times set to 0 before a call and checked after it
 * show that a file was left unwritten.
 */
package com.vallavan.hoyochunkinstaller

import com.vallavan.hoyochunkinstaller.stubs.StandInDownloadServer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.random.Random

class InstallerTest {
    @TempDir
    lateinit var dir: File

    private val game get() = File(dir, "game")

    /** A build folder named after its tag; the .bin files span several stand-in chunks. */
    private fun makeBuild(tag: String, files: Map<String, ByteArray>): File {
        val build = File(dir, tag)
        files.forEach { (name, bytes) -> File(build, name).apply { parentFile.mkdirs() }.writeBytes(bytes) }
        return build
    }

    private fun serve(build: File, block: () -> Unit) {
        val server = StandInDownloadServer(build).start()
        System.setProperty("manifest.host", server.url)
        try {
            block()
        } finally {
            server.stop()
            System.clearProperty("manifest.host")
        }
    }

    private fun output(block: () -> Unit): String {
        val original = System.out
        val buffer = ByteArrayOutputStream()
        // System.out is swapped for an autoflushing stream over buffer and restored in finally; if
        // block throws, the exception propagates and no text is returned.
        System.setOut(PrintStream(buffer, true))
        try {
            block()
        } finally {
            System.setOut(original)
        }
        return buffer.toString()
    }

    private fun assertInstalled(build: File) {
        // Every file of the build must exist in game at the same relative path with the same
        // bytes; a missing one fails through readBytes throwing rather than through the assertion,
        // and extra files in game are not checked here.
        build.walk().filter { it.isFile }.forEach {
            assertArrayEquals(it.readBytes(), File(game, it.relativeTo(build).path).readBytes(), it.path)
        }
        // The manifest folder must hold exactly one entry, named after the build's tag, so an
        // older version's entry has to be gone.
        assertEquals(listOf(build.name), File(game, "manifest").list()!!.toList())
    }

    private val firstBuild = mapOf(
        "a.bin" to Random(1).nextBytes(150_000),
        "b.txt" to "unchanged".toByteArray(),
        "sub/c.bin" to Random(2).nextBytes(70_000),
    )

    @Test
    fun installPutsTheBuildInPlaceAndASecondInstallWritesNothing() {
        val build = makeBuild("1.0", firstBuild)
        serve(build) {
            Installer.install(Constants.GameId.GENSHIN_CN, game.path)
            assertInstalled(build)

            // A zero modification time that survives the second install shows that install wrote
            // nothing to a.bin.
            File(game, "a.bin").setLastModified(0)
            val message = output { Installer.install(Constants.GameId.GENSHIN_CN, game.path) }
            assertTrue("please try 'fix game'" in message, message)
            assertEquals(0, File(game, "a.bin").lastModified())
        }
    }

    @Test
    fun updateBringsTheNewBuildAndLeavesOnlyItsVersion() {
        serve(makeBuild("1.0", firstBuild + ("gone/x.txt" to "gone".toByteArray()))) {
            Installer.install(Constants.GameId.GENSHIN_CN, game.path)
        }
        // Bytes 70,000 to 70,099 fall inside a.bin's second chunk (offsets 65,536 to 131,071), so
        // only that chunk differs from build 1.0.
        val changed = firstBuild["a.bin"]!!.copyOf().apply { fill(7, 70_000, 70_100) }
        val newBuild = makeBuild("2.0", firstBuild + ("a.bin" to changed) + ("new.txt" to "new".toByteArray()))
        serve(newBuild) {
            // Install and fix leave a newer build to update, and no second version folder.
            assertTrue("please try 'update game'" in output { Installer.install(Constants.GameId.GENSHIN_CN, game.path) })
            assertTrue("please try 'update game'" in output { Installer.fix(Constants.GameId.GENSHIN_CN, game.path) })
            assertEquals(listOf("1.0"), File(game, "manifest").list()!!.toList())

            // b.txt is identical in both builds, so its zero time after the update shows unchanged
            // files are not rewritten; gone/x.txt is absent from 2.0 and must be deleted along
            // with its folder.
            File(game, "b.txt").setLastModified(0)
            Installer.update(Constants.GameId.GENSHIN_CN, game.path)
            assertInstalled(newBuild)
            assertFalse(File(game, "gone").exists())
            assertEquals(0, File(game, "b.txt").lastModified())

            // A second update against the same served build finds nothing newer.
            val message = output { Installer.update(Constants.GameId.GENSHIN_CN, game.path) }
            assertTrue("No update found!" in message, message)
        }
    }

    @Test
    fun fixRestoresBrokenAndMissingFilesAndLeavesGoodOnes() {
        val build = makeBuild("1.0", firstBuild)
        serve(build) {
            // Before any install there is nothing to fix, so fix only reports.
            assertTrue("No installed game found!" in output { Installer.fix(Constants.GameId.GENSHIN_CN, game.path) })
            Installer.install(Constants.GameId.GENSHIN_CN, game.path)
            // a.bin now has the wrong size and content and sub/c.bin is missing, which covers both
            // cases fix must repair; b.txt stays intact as the control.
            File(game, "a.bin").writeBytes("damaged".toByteArray())
            File(game, "sub/c.bin").delete()
            File(game, "b.txt").setLastModified(0)

            Installer.fix(Constants.GameId.GENSHIN_CN, game.path)
            assertInstalled(build)
            assertEquals(0, File(game, "b.txt").lastModified())
        }
    }
}
