/*
 * Keeps downloaded audio in a persistent on-device cache so the player can read files locally
 * instead of streaming them. getCachedFile only looks up an existing file. prefetch, in order:
 * refreshes an existing file, moves a file saved under an older name or directory to the current
 * name, or downloads a new one. Both methods name files through the same SHA-256 naming. Each
 * write to a destination runs under that destination's own lock, and every successful write ends
 * with trimIfNeeded, which keeps the directory under its byte cap.
 */
package com.lorsafen.words.audio

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * 与播放路径共用的磁盘缓存：prefetch 与 getCachedFile 使用同一套文件名 .raw。
 */
object AudioDiskCache {
    /**
     * The same subdirectory name is used under filesDir for current files and under cacheDir for
     * older ones.
     */
    private const val CACHE_SUBDIR = "audio_playback_cache"

    /** 总硬上限（约 48MB） */
    private const val MAX_CACHE_BYTES = 48L * 1024 * 1024

    /** 按目标文件绝对路径分配的锁，避免同一文件被并发写入 */
    private val destLocks = ConcurrentHashMap<String, Any>()

    private fun cacheKeyForUrl(url: String): String {
        val q = url.indexOf('?')
        return if (q >= 0) url.substring(0, q) else url
    }

    /**
     * SHA-256 gives 32 bytes, so every name is 64 lowercase hex characters plus ".raw", the suffix
     * trimIfNeeded filters on.
     */
    private fun hexNameForKeyString(key: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { b -> "%02x".format(b.toInt() and 0xff) } + ".raw"
    }

    /** 文件名只看路径（去掉 ?query）。 */
    private fun hexNameForUrl(url: String): String = hexNameForKeyString(cacheKeyForUrl(url))

    /**
     * 旧版以「整条 URL（含 query）」算 hash 的文件名，用于读取与迁移。
     */
    private fun hexNameForLegacyFullUrl(url: String): String = hexNameForKeyString(url)

    /** 持久化在应用 filesDir */
    private fun persistentCacheDir(ctx: ReactApplicationContext): File =
        File(ctx.filesDir, CACHE_SUBDIR).apply { mkdirs() }

    /**
     * Unlike the persistent directory, this one is never created; it is only read and emptied.
     */
    private fun legacyCacheDir(ctx: ReactApplicationContext): File =
        File(ctx.cacheDir, CACHE_SUBDIR)

    private fun fileForUrl(ctx: ReactApplicationContext, url: String): File =
        File(persistentCacheDir(ctx), hexNameForUrl(url))

    private fun legacyFileForUrl(ctx: ReactApplicationContext, url: String): File =
        File(legacyCacheDir(ctx), hexNameForUrl(url))

    /**
     * computeIfAbsent makes callers racing on the same path get the same monitor object.
     */
    private fun lockFor(dest: File): Any =
        destLocks.computeIfAbsent(dest.absolutePath) { Any() }

    /** 仅当本地已有且非空时返回，不触发下载（播放热路径） */
    fun getCachedFile(ctx: ReactApplicationContext, url: String): File? {
        // Checking for "http" without case also accepts "https"; any other scheme is never cached.
        if (!url.startsWith("http", ignoreCase = true)) return null
        val f = fileForUrl(ctx, url)
        // The first non-empty file wins, in this order: path name in filesDir, full-URL name in
        // filesDir, path name in cacheDir, full-URL name in cacheDir. Zero-length files count as
        // missing, and nothing is moved or touched here.
        if (f.isFile && f.length() > 0L) return f
        // 旧版 full-URL 哈希命名的缓存
        val persistOld = File(persistentCacheDir(ctx), hexNameForLegacyFullUrl(url))
        if (persistOld.isFile && persistOld.length() > 0L) return persistOld
        val leg = legacyFileForUrl(ctx, url)
        if (leg.isFile && leg.length() > 0L) return leg
        val old = File(legacyCacheDir(ctx), hexNameForLegacyFullUrl(url))
        if (old.isFile && old.length() > 0L) return old
        return null
    }

    /**
     * 下载到缓存；已有则刷新修改时间，旧命名或旧目录中的缓存则迁移到新文件名。
     */
    fun prefetch(ctx: ReactApplicationContext, url: String) {
        if (!url.startsWith("http", ignoreCase = true)) return
        val dest = fileForUrl(ctx, url)
        // The lock is held through the download, so a second prefetch of the same URL waits and
        // then takes the early return below.
        synchronized(lockFor(dest)) {
            if (dest.isFile && dest.length() > 0L) {
                // A new modification time marks the file as recently used, so trimIfNeeded deletes
                // it last.
                dest.setLastModified(System.currentTimeMillis())
                return
            }
            val persistOld = File(persistentCacheDir(ctx), hexNameForLegacyFullUrl(url))
            // Without a query both names hash the same string, so the paths are equal and there is
            // nothing to move.
            if (persistOld.isFile && persistOld.length() > 0L && persistOld.absolutePath != dest.absolutePath) {
                try {
                    persistOld.copyTo(dest, overwrite = true)
                    dest.setLastModified(System.currentTimeMillis())
                } catch (e: Exception) {
                    Log.d("AudioPlayback", "migrate persist old-name cache failed $url", e)
                    dest.delete()
                    trimIfNeeded(ctx)
                    return
                }
                try {
                    persistOld.delete()
                } catch (_: Exception) {}
                trimIfNeeded(ctx)
                return
            }
            val leg = legacyFileForUrl(ctx, url)
            if (leg.isFile && leg.length() > 0L) {
                try {
                    leg.copyTo(dest, overwrite = true)
                    dest.setLastModified(System.currentTimeMillis())
                } catch (e: Exception) {
                    Log.d("AudioPlayback", "migrate legacy cache failed $url", e)
                    dest.delete()
                    trimIfNeeded(ctx)
                    return
                }
                try {
                    leg.delete()
                } catch (_: Exception) {}
                trimIfNeeded(ctx)
                return
            }
            val oldFull = File(legacyCacheDir(ctx), hexNameForLegacyFullUrl(url))
            if (oldFull.isFile && oldFull.length() > 0L) {
                try {
                    oldFull.copyTo(dest, overwrite = true)
                    dest.setLastModified(System.currentTimeMillis())
                } catch (e: Exception) {
                    Log.d("AudioPlayback", "migrate legacy dir full-url cache failed $url", e)
                    dest.delete()
                    trimIfNeeded(ctx)
                    return
                }
                try {
                    oldFull.delete()
                } catch (_: Exception) {}
                trimIfNeeded(ctx)
                return
            }

            // The ".tmp" suffix lacks ".raw", so trimIfNeeded never counts or deletes a file still
            // being written.
            val tmp = File(dest.parentFile, dest.name + ".tmp")
            try {
                // On a non-2xx response or an empty body, dest stays absent and a later prefetch
                // tries again.
                if (!downloadToFile(url, tmp)) return
                // If renameTo fails, a copy followed by a delete is used instead.
                if (!tmp.renameTo(dest)) {
                    tmp.copyTo(dest, overwrite = true)
                    tmp.delete()
                }
                dest.setLastModified(System.currentTimeMillis())
                trimIfNeeded(ctx)
            } catch (e: Exception) {
                Log.d("AudioPlayback", "prefetch failed $url", e)
                try {
                    tmp.delete()
                    // A copy that failed partway must not be served as a cached file.
                    dest.delete()
                } catch (_: Exception) {}
            }
        }
    }

    private fun downloadToFile(url: String, outFile: File): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Both timeouts are in milliseconds.
        conn.connectTimeout = 12_000
        conn.readTimeout = 30_000
        conn.instanceFollowRedirects = true
        try {
            conn.connect()
            if (conn.responseCode !in 200..299) return false
            FileOutputStream(outFile).use { out -> conn.inputStream.use { it.copyTo(out) } }
        } finally {
            conn.disconnect()
        }
        // An empty body counts as failure, matching how lookups ignore zero-length files.
        return outFile.length() > 0L
    }

    /**
     * One lock for all trims, so trims started by prefetches of different URLs never scan and
     * delete at the same time.
     */
    private val trimLock = Any()

    private fun trimIfNeeded(ctx: ReactApplicationContext) {
        synchronized(trimLock) {
            val dir = persistentCacheDir(ctx)
            val files = dir.listFiles() ?: return
            val entries = files.filter { it.isFile && it.name.endsWith(".raw") }
            var total = entries.sumOf { it.length() }
            if (total <= MAX_CACHE_BYTES) return

            // 从最久未修改的文件开始删，直到降到上限的 85%
            val sortedOldFirst = entries.sortedBy { it.lastModified() }
            // Integer math: 50,331,648 × 17 / 20 = 42,781,900 bytes.
            val target = MAX_CACHE_BYTES * 17 / 20
            for (f in sortedOldFirst) {
                if (total <= target) break
                val len = f.length()
                // Bytes are subtracted only after a successful delete, and the lock entry for that
                // path is dropped so the map does not keep growing.
                if (f.delete()) {
                    total -= len
                    destLocks.remove(f.absolutePath)
                }
            }
        }
    }
}
