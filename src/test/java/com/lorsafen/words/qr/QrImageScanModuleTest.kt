package com.lorsafen.words.qr

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lorsafen.words.TestPromise
import com.lorsafen.words.module
import com.lorsafen.words.startedHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrImageScanModuleTest {
  private val dir = RuntimeEnvironment.getApplication().cacheDir

  /**
   * Draws a 200×200 image, with black where px is true, and saves it as a lossless PNG.
   */
  private fun png(name: String, px: (Int, Int) -> Boolean): File {
    val bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
    for (x in 0 until 200) for (y in 0 until 200) bmp.setPixel(x, y, if (px(x, y)) Color.BLACK else Color.WHITE)
    return File(dir, name).also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
  }

  private fun scan(path: String): Any? {
    val p = TestPromise()
    startedHost().module<QrImageScanModule>("QrImageScan").scanImagePath(path, p)
    return p.await()
  }

  @Test
  fun scanImagePathResolvesTheEncodedText() {
    val text = "words://lesson/42?lang=en"
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
    // Reads the BitMatrix as [x, y], so a set module becomes a black pixel.
    val f = png("qr.png") { x, y -> m[x, y] }
    val texts = listOf(f.path, "file://" + f.path).map(::scan)
    println("QrImageScan.scanImagePath -> $texts")
    assertEquals(listOf(text, text), texts)
  }

  @Test
  fun scanImagePathRejectsEmptyPathNonImageAndImageWithoutCode() {
    // The file has a .png name but text content, so the name alone doesn't make it an image.
    val notImage = File(dir, "note.png").apply { writeText("not an image") }
    val blank = png("blank.png") { _, _ -> false }
    val codes = listOf("", notImage.path, blank.path).map(::scan)
    println("QrImageScan rejections -> $codes")
    assertEquals(listOf("E_INVALID_PATH", "E_IMAGE", "E_NO_QR_CODE"), codes)
  }
}
