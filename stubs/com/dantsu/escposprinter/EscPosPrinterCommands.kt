/*
 * Replacement for the ESC/POS library (not served by any registry here), with only the commands
 * that BluetoothEscPrinterModule sends: reset (ESC @), alignment (ESC a n), paper feed (ESC J n)
 * and images. printImage takes a GS v 0 raster command and sends it as it is, or, in ESC * mode,
 * re-encodes it as 24-dot column images (ESC * 33), one band a line.
 */
package com.dantsu.escposprinter

import com.dantsu.escposprinter.connection.DeviceConnection

class EscPosPrinterCommands(private val printerConnection: DeviceConnection) {
  private var useEscAsterisk = false

  fun connect() = printerConnection.connect()

  fun disconnect() = printerConnection.disconnect()

  fun reset() = printerConnection.write(byteArrayOf(0x1B, 0x40))

  fun setAlign(align: Int) = printerConnection.write(byteArrayOf(0x1B, 0x61, align.toByte()))

  fun feedPaper(dots: Int) {
    var left = dots
    while (left > 0) {
      val step = minOf(left, 255)
      printerConnection.write(byteArrayOf(0x1B, 0x4A, step.toByte()))
      left -= step
    }
  }

  fun useEscAsteriskCommand(enable: Boolean) {
    useEscAsterisk = enable
  }

  fun printImage(image: ByteArray) {
    printerConnection.write(if (useEscAsterisk) rasterToEscAsterisk(image) else image)
  }

  /** GS v 0 m xL xH yL yH data -> ESC 3 24, then per 24-row band: ESC * 33 nL nH columns LF, then ESC 2. */
  private fun rasterToEscAsterisk(raster: ByteArray): ByteArray {
    val bytesPerRow = (raster[4].toInt() and 0xFF) or ((raster[5].toInt() and 0xFF) shl 8)
    val rows = (raster[6].toInt() and 0xFF) or ((raster[7].toInt() and 0xFF) shl 8)
    val width = bytesPerRow * 8
    fun black(x: Int, y: Int) =
        y < rows && (raster[8 + y * bytesPerRow + x / 8].toInt() and (0x80 ushr (x % 8))) != 0
    val out = java.io.ByteArrayOutputStream()
    out.write(byteArrayOf(0x1B, 0x33, 24))
    for (band in 0 until rows step 24) {
      out.write(byteArrayOf(0x1B, 0x2A, 33, (width and 0xFF).toByte(), (width shr 8).toByte()))
      for (x in 0 until width) {
        for (k in 0 until 3) {
          var b = 0
          for (bit in 0 until 8) if (black(x, band + k * 8 + bit)) b = b or (0x80 ushr bit)
          out.write(b)
        }
      }
      out.write(0x0A)
    }
    out.write(byteArrayOf(0x1B, 0x32))
    return out.toByteArray()
  }

  companion object {
    const val TEXT_ALIGN_LEFT = 0
  }
}
