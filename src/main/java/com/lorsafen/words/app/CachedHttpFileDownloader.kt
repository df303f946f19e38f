/*
 * Downloads one HTTP(S) resource to a local file, and skips the network when an earlier download
 * can be reused. downloadOrReuse checks the URL with isSafeHttpUrl and normalizes it with
 * normalizeUrlStripQuery. It then compares the normalized URL and an optional signature against
 * two SharedPreferences entries built from the caller's key. On a miss it streams into a sibling
 * .part file, moves that onto the destination, and only then records the new metadata. Failures
 * are logged and reported as null.
 */
package com.lorsafen.words.app

import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * 单文件 HTTP 下载缓存：归一化 URL（去掉 query）+ 可选「内容标识」
 * 写入 SharedPreferences，与本地文件非空一起作为复用条件。
 */
object CachedHttpFileDownloader {

    private const val TAG = "CachedHttpFileDownloader"

    const val DEFAULT_CONNECT_TIMEOUT_MS = 30_000
    const val DEFAULT_READ_TIMEOUT_MS = 300_000

    data class Result(
        val file: File,
        val fromCache: Boolean,
    )

    fun normalizeUrlStripQuery(url: String): String {
        var s = url.trim()
        val q = s.indexOf('?')
        if (q >= 0) {
            s = s.substring(0, q)
        }
        return s
    }

    /**
     * 若缓存元数据与 [contentSignature]（为 null 时仅比较规范化 URL）一致且文件非空则复用；
     * 否则下载到同目录下 [destFile] 对应的 `.part`，成功后再更新 prefs。
     */
    fun downloadOrReuse(
        url: String,
        destFile: File,
        prefs: SharedPreferences,
        prefsMetaKey: String,
        contentSignature: String?,
        connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
    ): Result? {
        val trimmed = url.trim()
        if (trimmed.isEmpty() || !isSafeHttpUrl(trimmed)) return null
        val normalized = normalizeUrlStripQuery(trimmed)
        // A blank signature is treated like null, so only the URL is compared.
        val sig = contentSignature?.trim()?.takeIf { it.isNotEmpty() }

        val kNorm = "${prefsMetaKey}_norm_url"
        val kSig = "${prefsMetaKey}_content_sig"
        val cachedNorm = prefs.getString(kNorm, null)
        val cachedSig = prefs.getString(kSig, null)

        val fileOk = destFile.exists() && destFile.length() > 0L
        val normOk = normalized == cachedNorm
        // With no signature, any stored signature is ignored and a URL match alone is enough.
        val sigOk = if (sig != null) {
            sig == cachedSig
        } else {
            true
        }
        if (fileOk && normOk && sigOk) {
            Log.d(TAG, "reuse cache meta=$prefsMetaKey norm=$normalized sig=${sig != null}")
            return Result(destFile, true)
        }

        // A destFile with no parent, such as a bare relative name, has nowhere to put the .part
        // sibling, so the call returns null.
        val parent = destFile.parentFile ?: return null
        if (!parent.exists()) {
            parent.mkdirs()
        }
        val part = File(parent, "${destFile.name}.part")
        // Removes leftovers from an interrupted earlier run so the new download starts from an
        // empty file.
        if (part.exists()) {
            part.delete()
        }

        var conn: HttpURLConnection? = null
        try {
            conn = URL(trimmed).openConnection() as HttpURLConnection
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.instanceFollowRedirects = true
            conn.connect()
            // Only 200 is accepted, and redirects have already been followed. Any other code,
            // including 206 or 304, returns null without touching destFile.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP ${conn.responseCode} norm=$normalized")
                return null
            }
            conn.inputStream.use { input ->
                FileOutputStream(part).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "download failed norm=$normalized", e)
            try {
                if (part.exists()) part.delete()
            } catch (_: Exception) {
            }
            return null
        } finally {
            conn?.disconnect()
        }

        // An empty body counts as a failure, so a zero-length file is never recorded as cached.
        if (!part.exists() || part.length() <= 0L) {
            try {
                part.delete()
            } catch (_: Exception) {
            }
            return null
        }
        try {
            if (destFile.exists()) {
                destFile.delete()
            }
            // renameTo can fail, for example across filesystems. In that case the bytes are copied
            // instead and the .part file is removed.
            if (!part.renameTo(destFile)) {
                part.inputStream().use { input ->
                    FileOutputStream(destFile).use { output -> input.copyTo(output) }
                }
                part.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "finalize file failed", e)
            try {
                part.delete()
            } catch (_: Exception) {
            }
            return null
        }
        if (!destFile.exists() || destFile.length() <= 0L) {
            return null
        }
        // When no signature was given, the stored one is removed. A later call with a signature
        // then sees a mismatch and downloads again.
        prefs.edit().apply {
            putString(kNorm, normalized)
            if (sig != null) {
                putString(kSig, sig)
            } else {
                remove(kSig)
            }
        }.apply()
        Log.i(TAG, "downloaded meta=$prefsMetaKey norm=$normalized")
        return Result(destFile, false)
    }

    /**
     * Accepts only http or https URIs with a non-empty host; parse errors give false.
     */
    private fun isSafeHttpUrl(raw: String): Boolean {
        return try {
            val u = URI(raw)
            val scheme = u.scheme?.lowercase()
            (scheme == "http" || scheme == "https") && !u.host.isNullOrEmpty()
        } catch (e: Exception) {
            false
        }
    }
}
