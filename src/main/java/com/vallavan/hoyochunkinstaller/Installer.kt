/*
 * Runs the install, fix and update commands. Each one compares the version installed on disk with
 * the server's build and then either stops with a message or hands a manifest to GameInstaller.
 * The installed version is the name getFirstSubdirectoryName returns for the parser's
 * manifestPath, and each version's manifest lives in a folder of that name. Every command reads
 * gameVersionCode, chunkDownloadUrlPrefix and gameSize only after fetchServerSophonChunkManifest
 * has returned non-null.
 */
package com.vallavan.hoyochunkinstaller

import com.vallavan.hoyochunkinstaller.chunkinstaller.GameInstaller
import com.vallavan.hoyochunkinstaller.chunkparser.parser.ManifestParser
import com.vallavan.hoyochunkinstaller.utils.getFirstSubdirectoryName
import manifest.VersionManifest
import java.io.File
import java.io.FileInputStream

object Installer {
    fun install(gameId: Int, path: String) {
        val parser = ManifestParser(path, gameId)
        // A null result becomes an empty string, which means nothing is installed.
        val currentInstalledVersion = getFirstSubdirectoryName(parser.manifestPath) ?: ""
        // A null server manifest ends the command with no message printed here.
        val serverManifest = parser.fetchServerSophonChunkManifest() ?: return
        println(serverManifest.toString())
        val serverVersion = parser.gameVersionCode

        // Any installed version blocks a fresh install, even when it differs from the server's; the
        // server's manifest folder is then removed, so that the installed version stays the only one.
        if (currentInstalledVersion.isNotEmpty()) {
            if (currentInstalledVersion == serverVersion) {
                println("You're trying to reinstall the same version of  the game, if  the game has crashed, please try 'fix game' instead of 'install game'!")
            } else {
                File("${parser.manifestPath}/${serverVersion}").deleteRecursively()
                println("New version found: $serverVersion, please try 'update game' instead of 'install game'!")
            }
            return
        }

        // This point is reached only when no installed version was found.
        val installer =
            GameInstaller(serverManifest, parser.chunkDownloadUrlPrefix, parser.gameSize, path)
        installer.installChunkFiles()
    }

    fun fix(gameId: Int, path: String) {
        val parser = ManifestParser(path, gameId)
        val currentInstalledVersion = getFirstSubdirectoryName(parser.manifestPath) ?: ""
        val manifestFile = File("${parser.manifestPath}/${currentInstalledVersion}${Constants.GAME_MANIFEST_SUFFIX}")
        // The manifest file is the only test for an installed game; with no version folder the
        // path points straight under manifestPath.
        if (!manifestFile.exists()) {
            println("No installed game found!")
            return
        }

        val fis = FileInputStream(manifestFile)
        // use closes the stream once the protobuf is parsed, even if parsing throws.
        val manifest = fis.use { VersionManifest.SophonChunkManifest.parseFrom(it) }
        println(manifest.toString())
        // The server's build gives the chunk prefix; a newer build than the installed one is left to
        // update, and its manifest folder is removed.
        parser.fetchServerSophonChunkManifest() ?: return
        if (parser.gameVersionCode != currentInstalledVersion) {
            File("${parser.manifestPath}/${parser.gameVersionCode}").deleteRecursively()
            println("New version found: ${parser.gameVersionCode}, please try 'update game' instead of 'fix game'!")
            return
        }
        // Fix reinstalls from the local manifest, but takes the chunk prefix and size from the
        // server build, and passes true where install passes nothing.
        val installer = GameInstaller(manifest, parser.chunkDownloadUrlPrefix, parser.gameSize, path)
        installer.installChunkFiles(true)
    }

    fun update(gameId: Int, path: String) {
        // This parser gets no game id, and only its manifestPath is read.
        val localParser = ManifestParser(path)
        val serverParser = ManifestParser(path, gameId)
        val currentInstalledVersion = getFirstSubdirectoryName(localParser.manifestPath) ?: ""
        val manifestFile = File("${localParser.manifestPath}/${currentInstalledVersion}${Constants.GAME_MANIFEST_SUFFIX}")
        if (!manifestFile.exists()) {
            println("No installed game found!")
            return
        }

        val fis = FileInputStream(manifestFile)
        val localManifest = fis.use { VersionManifest.SophonChunkManifest.parseFrom(it) }
        val serverManifest = serverParser.fetchServerSophonChunkManifest() ?: return
        val serverVersion = serverParser.gameVersionCode
        if (currentInstalledVersion == serverVersion) {
            println("No update found!")
            return
        }

        // Both manifests are copied into mutable lists because matched entries are removed from
        // oldFiles in the loop below.
        val oldFiles = mutableListOf<VersionManifest.SophonChunkFile>()
        oldFiles.addAll(localManifest.chunkFileList)
        val newFiles = mutableListOf<VersionManifest.SophonChunkFile>()
        newFiles.addAll(serverManifest.chunkFileList)
        val replaceList = mutableListOf<VersionManifest.SophonChunkFile>()
        val deleteList = mutableListOf<VersionManifest.SophonChunkFile>()
        // New or changed files are replaced; unchanged ones are dropped from the old list,
        // whatever stays in the old list afterwards gets deleted
        newFiles.forEach {
            // For example, take old {a md5 1, b md5 2, c} and new {a md5 1, b md5 3, d}. Then a is
            // dropped from the old list, b and d are replaced, and {b, c} is left to delete. A
            // changed file therefore lands in both lists. A folder whose md5 differs counts as
            // unchanged.
            val idx = containsChunkFile(oldFiles, it)
            if (idx == -1) {
                replaceList.add(it)
                return@forEach
            }
            val oldFile = oldFiles[idx]
            if (oldFile.md5 != it.md5 && !oldFile.isFolder) {
                replaceList.add(it)
            } else {
                oldFiles.remove(oldFile)
            }
        }
        deleteList.addAll(oldFiles)

        val installer = GameInstaller(serverManifest, serverParser.chunkDownloadUrlPrefix, serverParser.gameSize, path)
        // Success removes the directory named after the old version, with its manifest files; failure
        // removes the one named after the server version.
        if (installer.updateChunkFiles(replaceList, deleteList)) {
            File("${localParser.manifestPath}/${currentInstalledVersion}").deleteRecursively()
        } else {
            File("${localParser.manifestPath}/${serverVersion}").deleteRecursively()
        }
    }

    /**
     * Matches only on the file path and returns the index of the first match, or -1. Each call
     * scans the whole list, so the update loop takes old times new comparisons.
     */
    private fun containsChunkFile(list: List<VersionManifest.SophonChunkFile>, chunkFile: VersionManifest.SophonChunkFile): Int {
        list.forEachIndexed { index, element ->
            if (element.file == chunkFile.file) return index
        }
        return -1
    }
}
