/*
 * Options of BluetoothEscPrinter.printImagePath, read from the JS options map. Each field comes from
 * the key of the same name; a missing or null key, or null options, takes the default for a common
 * 58 mm receipt printer at 203 dpi.
 */
package com.lorsafen.words.printer

import com.facebook.react.bridge.ReadableMap

data class PrintImageOptions(
    val paperWidthMM: Float = 58f,
    val leftMM: Float = 0f,
    val printerDpi: Int = 203,
    val startFeedPaperMM: Float = 0f,
    val endFeedPaperMM: Float = 0f,
    val useGradientBitmap: Boolean = false,
    val useEscAsteriskImage: Boolean = false,
    val rasterStripHeightPx: Int = 24,
)

fun parsePrintImageOptions(options: ReadableMap?): PrintImageOptions {
    val d = PrintImageOptions()
    fun has(key: String) = options != null && options.hasKey(key) && !options.isNull(key)
    fun num(key: String, default: Double) = if (has(key)) options!!.getDouble(key) else default
    fun flag(key: String, default: Boolean) = if (has(key)) options!!.getBoolean(key) else default
    return PrintImageOptions(
        paperWidthMM = num("paperWidthMM", d.paperWidthMM.toDouble()).toFloat(),
        leftMM = num("leftMM", d.leftMM.toDouble()).toFloat(),
        printerDpi = num("printerDpi", d.printerDpi.toDouble()).toInt(),
        startFeedPaperMM = num("startFeedPaperMM", d.startFeedPaperMM.toDouble()).toFloat(),
        endFeedPaperMM = num("endFeedPaperMM", d.endFeedPaperMM.toDouble()).toFloat(),
        useGradientBitmap = flag("useGradientBitmap", d.useGradientBitmap),
        useEscAsteriskImage = flag("useEscAsteriskImage", d.useEscAsteriskImage),
        rasterStripHeightPx = num("rasterStripHeightPx", d.rasterStripHeightPx.toDouble()).toInt(),
    )
}
