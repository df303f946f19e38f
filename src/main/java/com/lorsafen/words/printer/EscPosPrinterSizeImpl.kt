/*
 * Printer geometry and the ESC/POS raster encoding used by BluetoothEscPrinterModule. mmToPx turns
 * millimetres into dots at the printer's dpi. rasterPrintPayloadIterator cuts a bitmap into
 * horizontal strips, top to bottom, and yields one GS v 0 raster command per strip, built only when
 * the consumer asks for it: one bit a dot, 1 = black, the leftmost dot in the high bit.
 */
package com.lorsafen.words.printer

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.roundToInt

class EscPosPrinterSizeImpl(
    val printerDpi: Int,
    val printerWidthMM: Float,
    val printerNbrCharactersPerLine: Int,
) {
    fun mmToPx(mm: Float): Int = (mm * printerDpi / INCH_TO_MM).roundToInt()

    /**
     * [gradient] true dithers grey levels (Floyd-Steinberg, error carried within each strip), false
     * thresholds them at mid-grey. Transparent pixels are laid over white first.
     */
    fun rasterPrintPayloadIterator(bitmap: Bitmap, gradient: Boolean, stripHeightPx: Int): Iterator<ByteArray> {
        val width = bitmap.width
        val height = bitmap.height
        val stripHeight = stripHeightPx.coerceAtLeast(1)
        return iterator {
            var top = 0
            while (top < height) {
                val rows = minOf(stripHeight, height - top)
                val pixels = IntArray(width * rows)
                bitmap.getPixels(pixels, 0, width, 0, top, width, rows)
                yield(rasterCommand(grayLevels(pixels), width, rows, gradient))
                top += rows
            }
        }
    }

    private fun grayLevels(pixels: IntArray): FloatArray =
        FloatArray(pixels.size) { i ->
            val c = pixels[i]
            val a = Color.alpha(c) / 255f
            val lum = 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)
            lum * a + 255f * (1f - a)
        }

    private fun rasterCommand(gray: FloatArray, width: Int, rows: Int, gradient: Boolean): ByteArray {
        val bytesPerRow = (width + 7) / 8
        val out = ByteArray(8 + bytesPerRow * rows)
        val header = byteArrayOf(0x1D, 0x76, 0x30, 0x00,
            (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(),
            (rows and 0xFF).toByte(), (rows shr 8).toByte())
        header.copyInto(out)
        for (y in 0 until rows) {
            for (x in 0 until width) {
                val i = y * width + x
                val black = gray[i] < 128f
                if (black) {
                    val at = 8 + y * bytesPerRow + x / 8
                    out[at] = (out[at].toInt() or (0x80 ushr (x % 8))).toByte()
                }
                if (gradient) {
                    val err = gray[i] - if (black) 0f else 255f
                    if (x + 1 < width) gray[i + 1] += err * 7 / 16
                    if (y + 1 < rows) {
                        if (x > 0) gray[i + width - 1] += err * 3 / 16
                        gray[i + width] += err * 5 / 16
                        if (x + 1 < width) gray[i + width + 1] += err / 16
                    }
                }
            }
        }
        return out
    }

    private companion object {
        const val INCH_TO_MM = 25.4f
    }
}
