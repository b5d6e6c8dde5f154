/*
 * Holds two HTTP helpers: one reads a GET response as text, and the other streams a URL into a
 * file with an optional MD5 check. Each catches and prints exceptions, reporting failure as an
 * empty string or as `false` instead of throwing.
 */
package com.vallavan.hoyochunkinstaller.utils

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * 用 GET 抓取 Json 字符串，失败时返回空字符串
 */
fun fetchJsonStringFromUrl(url: String): String {
    // `URL` is constructed before the try, so a malformed address throws to the caller.
    val url = URL(url)
    var responseStr = ""
    try {
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "GET"

        val responseCode = connection.responseCode
        // Any status other than 200 leaves the empty string as the result.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            val inputStream = connection.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            responseStr = reader.use { it.readText() }
        }
        connection.disconnect()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return responseStr
}

/**
 * 下载文件，如果 md5 为空就不检验 md5
 */
fun downloadFile(fileUrl: String, outputFile: File, md5: String = ""): Boolean {
    try {
        // A file with no parent makes `parentFile` null. The resulting exception is caught and the
        // method returns `false`.
        if (!outputFile.parentFile.exists()) {
            outputFile.parentFile.mkdirs()
        }

        val url = URL(fileUrl)
        // The HTTP status is not checked here. Whatever the stream yields is written, replacing
        // any existing file.
        url.openStream().use { input ->
            FileOutputStream(outputFile).use { output ->
                input.copyTo(output)
            }
        }

        // The comparison is case-sensitive against the lowercase hex from `calculateMD5`, so an
        // uppercase expected value never matches.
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
