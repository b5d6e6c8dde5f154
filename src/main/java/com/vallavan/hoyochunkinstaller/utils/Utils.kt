/*
 * Holds local file helpers: zstd decompression with an optional MD5 check, hex MD5 hashing, and
 * lookup of a directory's first subdirectory. The decompression helper reuses the hashing helper.
 */
package com.vallavan.hoyochunkinstaller.utils

import com.github.luben.zstd.ZstdInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * 解压 zstd 文件
 */
fun decompressZstdFile(inputFile: File, outputFile: File, md5: String = ""): Boolean {
    try {
        // The nested `use` blocks close the output, zstd and file streams in reverse order, even
        // on error.
        FileInputStream(inputFile).use { fileInputStream ->
            ZstdInputStream(fileInputStream).use { zstdInputStream ->
                FileOutputStream(outputFile).use { fileOutputStream ->
                    zstdInputStream.copyTo(fileOutputStream)
                }
            }
        }

        // A checksum mismatch returns `false` but leaves the decompressed file on disk.
        if (md5.length > 0 && calculateMD5(outputFile) != md5) {
            return false
        } else {
            return true
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}

/**
 * 计算文件的md5
 */
fun calculateMD5(file: File): String {
    // The file is hashed in 4096-byte reads, so memory use does not grow with file size.
    val buffer = ByteArray(4096)
    val md = MessageDigest.getInstance("MD5")

    // I/O errors propagate from here. When this is called from `downloadFile` or
    // `decompressZstdFile`, their catch turns the error into `false`.
    FileInputStream(file).use { fis ->
        var bytesRead: Int
        while (fis.read(buffer).also { bytesRead = it } != -1) {
            md.update(buffer, 0, bytesRead)
        }
    }

    val digest = md.digest()
    // Each byte is formatted as two lowercase hex digits, with negative bytes taken as unsigned
    // (-1 becomes "ff"). The 16-byte digest gives 32 characters.
    return digest.joinToString("") { "%02x".format(it) }
}

/**
 * 查找文件夹下的第一个子级文件夹
 */
fun getFirstSubdirectoryName(dirPath: String): String? {
    val directory = File(dirPath)
    if (directory.exists() && directory.isDirectory) {
        // `listFiles` guarantees no order, so "first" depends on what the file system returns.
        val subdirs = directory.listFiles()

        if (subdirs != null) {
            for (subdir in subdirs) {
                if (subdir.isDirectory) {
                    return subdir.name
                }
            }
        }
    }
    // Returns null when the path is missing, is not a directory, cannot be listed, or has no
    // subdirectory.
    return null
}
