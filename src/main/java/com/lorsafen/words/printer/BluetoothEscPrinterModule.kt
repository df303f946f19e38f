/*
 * Prints an image file on a Bluetooth ESC/POS printer for React Native callers, using a single
 * background thread so the JS UI thread is never blocked. printImagePath first parses the options
 * and checks the MAC address, the Bluetooth state and the connect permission. It then connects,
 * feeds paper, pads the bitmap on the left and streams raster strips through
 * printRasterStripsPipelined, where a producer thread builds strips while the worker thread sends
 * them. The executor has only one thread, so concurrent calls run one after another instead of
 * competing for the printer. Every promise is settled on the UI thread, and closeQuietly releases
 * the link on each exit path.
 */
package com.lorsafen.words.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.util.Log

import com.dantsu.escposprinter.EscPosPrinterCommands
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import com.dantsu.escposprinter.exceptions.EscPosEncodingException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil

import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds one executor for the module's whole lifetime; reactContext supplies both the Bluetooth
 * system service and the permission checks.
 */
class BluetoothEscPrinterModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /** 蓝牙解码、连接、打印与断开在此执行，避免阻塞 RN UI 线程。 */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * JS looks the module up by this name, so renaming it breaks every caller on the JS side.
     */
    override fun getName(): String = "BluetoothEscPrinter"

    /** Teardown of the module: queued prints still run, then the executor's thread finishes. */
    override fun invalidate() {
        ioExecutor.shutdown()
    }

    private fun adapter(): BluetoothAdapter? {
        // Returns null when the service is missing or the device has no adapter, and
        // printImagePath treats that the same as Bluetooth being off.
        val m = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return m?.adapter
    }

    /** 在 UI 线程 settle Promise。 */
    private fun resolveUi(promise: Promise, value: Boolean) {
        // Only ever resolves true; every failure goes through rejectUi instead.
        UiThreadUtil.runOnUiThread { promise.resolve(value) }
    }

    private fun rejectUi(promise: Promise, code: String, message: String?, throwable: Throwable?) {
        UiThreadUtil.runOnUiThread {
            // Falls back to the code as the message, so a null exception message (for example
            // addrEx.message) still gives a non-null reject text.
            val msg = message ?: code
            if (throwable != null) {
                promise.reject(code, msg, throwable)
            } else {
                promise.reject(code, msg)
            }
        }
    }

    private fun normalizeImagePath(imagePath: String): String {
        var p = imagePath.trim()
        if (p.startsWith("file://")) {
            p = p.removePrefix("file://")
        }
        return p
    }

    /**
     * Trims before matching against MAC_RE, although printImagePath already passes a trimmed,
     * upper-cased string.
     */
    private fun isValidMac(mac: String): Boolean =
        MAC_RE.matches(mac.trim())

    /**
     * 在位图左侧补白（白色像素），用于预留左白边。
     */
    private fun padLeftWhiteDots(src: Bitmap, leftDots: Int): Bitmap {
        // Non-positive padding returns the same instance, which is why the caller compares with
        // !== before recycling.
        if (leftDots <= 0) return src
        val out = Bitmap.createBitmap(src.width + leftDots, src.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // White is filled first, so the margin and any transparent source pixels print as white;
        // for example a 384 px wide image with leftDots 16 becomes 400 px wide at the same height.
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(src, leftDots.toFloat(), 0f, null)
        return out
    }

    /**
     * 连接异常信息是否像配对/信道问题（此时返回 E_CONNECT_REPAIR）。
     */
    private fun isLikelyPairingChannelBugMessage(msg: String?): Boolean {
        if (msg == null) return false
        // Lowercasing with Locale.US makes the match case-insensitive, so "Read Failed" also maps
        // to E_CONNECT_REPAIR, while a null message falls through to plain E_CONNECT.
        val l = msg.lowercase(Locale.US)
        return l.contains("read failed") ||
            l.contains("socket closed") ||
            l.contains("bt_socket")
    }

    private fun closeQuietly(commands: EscPosPrinterCommands?, connection: BluetoothConnection?) {
        if (commands != null) {
            try {
                commands.disconnect()
            } catch (c: Exception) {
                Log.e("BluetoothEscPrinter", "printImagePath disconnect failed", c)
            }
        }
        // The raw connection is closed directly only when commands was never created; once
        // commands exists, disconnecting goes through it alone. Errors are logged and never
        // rethrown, so cleanup cannot change the promise outcome.
        if (commands == null && connection != null) {
            try {
                connection.disconnect()
            } catch (c: Exception) {
                Log.e("BluetoothEscPrinter", "printImagePath BluetoothConnection.disconnect failed", c)
            }
        }
    }

    /**
     * 条带在生产线程中生成，与蓝牙下发并行；队列容量 2 限制内存与积压。
     */
    private fun printRasterStripsPipelined(
        cmds: EscPosPrinterCommands,
        stripIterator: Iterator<ByteArray>,
    ): Int {
        // With capacity 2 the producer can run at most two strips ahead, because put blocks until
        // the sender takes one.
        val queue = ArrayBlockingQueue<Any>(2)
        val producerError = AtomicReference<Throwable?>(null)
        val t =
            Thread(
                {
                    try {
                        // The iterator runs on the producer thread, so building strips overlaps
                        // with printImage on the calling thread.
                        while (stripIterator.hasNext()) {
                            queue.put(stripIterator.next())
                        }
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    } catch (e: Throwable) {
                        // The error is stored rather than thrown, so the consumer can rethrow it
                        // after it drains the queue.
                        producerError.set(e)
                    } finally {
                        try {
                            // The end marker is queued in finally, even after an error, so the
                            // consumer's take() does not wait forever.
                            queue.put(RASTER_STRIP_QUEUE_END)
                        } catch (e: InterruptedException) {
                            Thread.currentThread().interrupt()
                        }
                    }
                },
                "EscRasterProducer",
            )
        // A daemon thread cannot keep the process alive if it hangs.
        t.isDaemon = true
        t.start()
        var strips = 0
        try {
            while (true) {
                val item = queue.take()
                // This is an identity check against the marker; every other item is a strip
                // ByteArray, so the cast below sees only real payloads.
                if (item === RASTER_STRIP_QUEUE_END) break
                cmds.printImage(item as ByteArray)
                strips++
            }
            // Strips printed before a producer failure have already been sent; the failure is
            // rethrown afterwards and reaches printImagePath's catch blocks.
            producerError.get()?.let { throw it }
        } finally {
            // If printImage throws, the producer may be blocked in put; interrupting unblocks it,
            // and join waits at most 5 seconds.
            t.interrupt()
            try {
                t.join(5_000)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // This count of strips sent is used only for logging.
        return strips
    }

    /**
     * 打印图片文件；成功 `resolve(true)`，失败按错误码 reject。
     */
    @ReactMethod
    fun printImagePath(address: String, imagePath: String, options: ReadableMap?, promise: Promise) {
        // 在 I/O 线程打印，所有 promise 的 settle（resolve/reject）统一切回 UI 线程。
        ioExecutor.execute {
            var connection: BluetoothConnection? = null
            var commands: EscPosPrinterCommands? = null
            try {
                val parsed = parsePrintImageOptions(options)
                // 便于在 Logcat 核对 JS options 是否被正确传入（过滤 Tag=BluetoothEscPrinter）
                Log.i(
                    "BluetoothEscPrinter",
                    "printImagePath start opts paperWidthMM=${parsed.paperWidthMM} leftMM=${parsed.leftMM} dpi=${parsed.printerDpi}" +
                        " startFeedPaperMM=${parsed.startFeedPaperMM} endFeedPaperMM=${parsed.endFeedPaperMM}" +
                        " gradient=${parsed.useGradientBitmap} escAsterisk=${parsed.useEscAsteriskImage}" +
                        " rasterStripHeightPx=${parsed.rasterStripHeightPx}",
                )
                // A padded lower-case address is trimmed and upper-cased before validation, and
                // the same form is passed to getRemoteDevice.
                val mac = address.trim().uppercase(Locale.US)
                if (!isValidMac(mac)) {
                    rejectUi(promise, "E_ADDRESS", "invalid bluetooth address", null)
                    return@execute
                }
                val path = normalizeImagePath(imagePath)
                val btAdapter = adapter()
                if (btAdapter == null || !btAdapter.isEnabled) {
                    rejectUi(promise, "E_BT_OFF", "bluetooth is off", null)
                    return@execute
                }
                // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31), so
                // older versions skip this check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (reactContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        rejectUi(promise, "E_PERMISSION", "BLUETOOTH_CONNECT not granted", null)
                        return@execute
                    }
                }
                val device = try {
                    // getRemoteDevice throws IllegalArgumentException for a malformed address,
                    // which is reported with the same E_ADDRESS code as a failed regex match.
                    btAdapter.getRemoteDevice(mac)
                } catch (addrEx: IllegalArgumentException) {
                    rejectUi(promise, "E_ADDRESS", addrEx.message, addrEx)
                    return@execute
                }
                val conn = BluetoothConnection(device)
                // connection and commands are assigned before connect, so the outer catch blocks
                // can close whatever was opened.
                connection = conn
                val cmds = EscPosPrinterCommands(conn)
                commands = cmds
                // A failure here surfaces as EscPosConnectionException and maps to E_CONNECT or
                // E_CONNECT_REPAIR.
                cmds.connect()
                cmds.reset()

                // 图片居左打印
                cmds.setAlign(EscPosPrinterCommands.TEXT_ALIGN_LEFT)

                // Decoding happens after connecting, so an unreadable file still opens a link,
                // which is closed before returning.
                var bitmap = BitmapFactory.decodeFile(path)
                if (bitmap == null) {
                    rejectUi(promise, "E_IMAGE", "cannot decode image file", null)
                    closeQuietly(cmds, null)
                    return@execute
                }

                // The height of the decoded file is kept so the log can compare it with the raster
                // size after padding.
                val heightPx = bitmap.height
                try {
                    val size = EscPosPrinterSizeImpl(
                        parsed.printerDpi,
                        parsed.paperWidthMM,
                        36,
                    )
                    // 打印光栅前按 startFeedPaperMM 送纸
                    if (parsed.startFeedPaperMM > 0f) {
                        cmds.feedPaper(size.mmToPx(parsed.startFeedPaperMM))
                    }

                    // 按 leftMM 在位图左侧补白，作为打印左边距。
                    val leftDots = size.mmToPx(parsed.leftMM).coerceAtLeast(0)
                    if (leftDots > 0) {
                        val padded = padLeftWhiteDots(bitmap, leftDots)
                        if (padded !== bitmap) {
                            bitmap.recycle()
                            bitmap = padded
                        }
                    }

                    // This is set before the first strip is sent, so every strip uses the same
                    // image command.
                    cmds.useEscAsteriskCommand(parsed.useEscAsteriskImage)
                    // 条带生成与蓝牙下发以流水线方式并行
                    val stripIt =
                        size.rasterPrintPayloadIterator(bitmap, parsed.useGradientBitmap, parsed.rasterStripHeightPx)
                    // Blocks until every strip is sent or an error is thrown.
                    val strips = printRasterStripsPipelined(cmds, stripIt)
                    Log.i(
                        "BluetoothEscPrinter",
                        "printImagePath raster strips=$strips srcHeightPx=$heightPx" +
                            " raster=${bitmap.width}x${bitmap.height} stripH=${parsed.rasterStripHeightPx}",
                    )
                    if (parsed.endFeedPaperMM > 0f) {
                        cmds.feedPaper(size.mmToPx(parsed.endFeedPaperMM))
                    }
                } catch (e: Throwable) {
                    // 异常路径也释放位图，避免内存堆积。
                    bitmap.recycle()
                    // Rethrown after the bitmap is freed, so the outer catch blocks still map it
                    // to an error code.
                    throw e
                }
                // 主动释放位图内存。
                bitmap.recycle()

                Log.i("BluetoothEscPrinter", "printImagePath success mac=$mac")
                // The promise resolves before disconnecting, so a failure while closing is only
                // logged and the caller still sees success.
                resolveUi(promise, true)
                closeQuietly(cmds, null)
            } catch (se: SecurityException) {
                Log.e("BluetoothEscPrinter", "printImagePath SecurityException", se)
                rejectUi(promise, "E_PERMISSION", se.message, se)
                closeQuietly(commands, connection)
            } catch (e: EscPosConnectionException) {
                Log.e("BluetoothEscPrinter", "printImagePath EscPosConnectionException", e)
                val code =
                    if (isLikelyPairingChannelBugMessage(e.message)) "E_CONNECT_REPAIR" else "E_CONNECT"
                rejectUi(promise, code, e.message, e)
                closeQuietly(commands, connection)
            } catch (e: EscPosEncodingException) {
                Log.e("BluetoothEscPrinter", "printImagePath EscPosEncodingException", e)
                rejectUi(promise, "E_PRINT", e.message, e)
                closeQuietly(commands, connection)
            } catch (e: Exception) {
                Log.e("BluetoothEscPrinter", "printImagePath failed", e)
                // "print failed" covers exceptions that carry no message.
                rejectUi(promise, "E_PRINT", e.message ?: "print failed", e)
                closeQuietly(commands, connection)
            } catch (t: Throwable) {
                // Throwables that are not Exceptions reject the promise, close the link and are
                // rethrown on the executor thread.
                rejectUi(promise, "E_PRINT", t.message ?: "print failed", t)
                closeQuietly(commands, connection)
                throw t
            }
        }
    }

    private companion object {
        /** Six upper-case hex pairs separated by colons (the caller trims and upper-cases first). */
        val MAC_RE = Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")

        /** End-of-queue marker for the strip pipeline, compared by identity. */
        val RASTER_STRIP_QUEUE_END = Any()
    }
}
