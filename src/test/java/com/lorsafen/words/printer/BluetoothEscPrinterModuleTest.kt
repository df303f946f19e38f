/*
 * Prints a generated PNG through the BluetoothEscPrinter module and compares the exact ESC/POS
 * bytes that reach a Robolectric Bluetooth socket. setUp turns the adapter on, grants
 * BLUETOOTH_CONNECT and writes a 20×30 pattern. print swaps the socket's output for a buffer and
 * returns the promise result with the captured bytes. raster and asterisk rebuild the expected GS
 * v 0 strips and ESC * bands from the same pattern. So any change in thresholding, padding, strip
 * size or feeds shows up as a byte mismatch.
 */
package com.lorsafen.words.printer

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Color
import com.facebook.react.bridge.JavaOnlyMap
import com.lorsafen.words.TestPromise
import com.lorsafen.words.module
import com.lorsafen.words.startedHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PipedOutputStream
import java.util.UUID

private const val W = 20
private const val H = 30
private const val MAC = "00:11:22:AA:BB:CC"

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BluetoothEscPrinterModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  private val module = startedHost().module<BluetoothEscPrinterModule>("BluetoothEscPrinter")
  private val png = File(app.cacheDir, "p.png")

  // Black dots are black or dark grey; white dots are light grey or transparent.
  private fun black(x: Int, y: Int) = (x + 2 * y) % 7 < 3

  /**
   * This is the pattern shifted right by left padding dots; x past the image width is white. For
   * example, with left 16, x 16 reads black(0, y) and x 15 is white.
   */
  private fun dot(x: Int, y: Int, left: Int) = x >= left && x - left < W && black(x - left, y)

  @Before
  fun setUp() {
    shadowOf(adapter).setEnabled(true)
    shadowOf(app).grantPermissions(BLUETOOTH_CONNECT)
    val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
    for (x in 0 until W) for (y in 0 until H) {
      val c = if (black(x, y)) (if (x % 2 == 0) Color.BLACK else Color.rgb(100, 100, 100))
      else (if (y % 2 == 0) Color.TRANSPARENT else Color.rgb(200, 200, 200))
      bmp.setPixel(x, y, c)
    }
    png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  /** Prints through the module; the bytes are what reached the socket's output stream. */
  private fun print(opts: JavaOnlyMap?, addr: String = MAC, path: String = png.path): Pair<Any?, ByteArray> {
    ShadowBluetoothDevice.reset()
    val out = ByteArrayOutputStream()
    // Only MAC is given this stream. Calls with another addr are used only where the module fails
    // before connecting.
    val socket = adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID())
    // The shadow takes a PipedOutputStream. Overriding both write methods sends every byte to out,
    // so no pipe reader is needed.
    shadowOf(socket).setOutputStream(object : PipedOutputStream() {
      override fun write(b: Int) = out.write(b)
      override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
    })
    val p = TestPromise()
    module.printImagePath(addr, path, opts, p)
    return p.await() to out.toByteArray()
  }

  /**
   * Each Int is cut to a byte, so 255 is sent as 0xFF.
   */
  private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

  /**
   * Packs bits most significant first: bit k of byte i is 0x80 shr k. For example, at true for k 0
   * and 2 gives 0xA0.
   */
  private fun bits(n: Int, at: (Int, Int) -> Boolean) =
    ByteArray(n) { i -> (0 until 8).fold(0) { b, k -> if (at(i, k)) b or (0x80 shr k) else b }.toByte() }

  /**
   * This is a GS v 0 header with m 0, width in bytes and height in rows, low byte first. With left
   * 16, bpr = (20 + 16 + 7) / 8 = 5 bytes, which is 40 dots. Byte i covers dots (i % bpr) * 8 ..
   * +7 of row top + i / bpr.
   */
  private fun raster(top: Int, rows: Int, left: Int): ByteArray {
    val bpr = (W + left + 7) / 8
    return bytes(0x1D, 0x76, 0x30, 0, bpr, 0, rows, 0) +
      bits(bpr * rows) { i, k -> dot(i % bpr * 8 + k, top + i / bpr, left) }
  }

  /**
   * The width is rounded up to whole bytes: (20 + 7) / 8 * 8 = 24 columns. Each column takes 3
   * bytes, and bit k of byte i is band row (i % 3) * 8 + k; rows at or past rows stay white. The
   * expected bytes treat each 24-row band as its own image, with its own ESC 3 24 and closing ESC
   * 2.
   */
  private fun asterisk(top: Int, rows: Int): ByteArray {
    val dots = (W + 7) / 8 * 8
    return bytes(0x1B, 0x33, 24, 0x1B, 0x2A, 33, dots, 0) +
      bits(dots * 3) { i, k -> (i % 3 * 8 + k).let { it < rows && dot(i / 3, top + it, 0) } } +
      bytes(0x0A, 0x1B, 0x32)
  }

  @Test
  fun printImagePathSendsRasterStripsThenEscAsteriskImages() {
    val opts = JavaOnlyMap.of("leftMM", 2.0, "startFeedPaperMM", 40.0, "endFeedPaperMM", 5.0, "rasterStripHeightPx", 8.0)
    val (ok, sent) = print(opts)
    assertEquals(true, ok)
    // 30 rows in strips of 8 start at rows 0, 8, 16 and 24, and the last strip is only 6 rows
    // high.
    val strips = listOf(0, 8, 16, 24).map { raster(it, minOf(8, H - it), 16) }.reduce(ByteArray::plus)
    // reset, left, feeds 40 mm = 320 dots (255 + 65), 16 dots padding, 5 mm = 40 dots.
    assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x61, 0, 0x1B, 0x4A, 255, 0x1B, 0x4A, 65) + strips + bytes(0x1B, 0x4A, 40), sent)

    val (ok2, esc) = print(JavaOnlyMap.of("useEscAsteriskImage", true))
    assertEquals(true, ok2)
    // With no margin and no feeds there is no ESC J. The strips are 24 rows, so there are two
    // bands, of 24 and 6 rows.
    assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x61, 0) + asterisk(0, 24) + asterisk(24, 6), esc)
  }

  @Test
  fun greyThresholdsToBlackOrDithersWithGradient() {
    val grey = Bitmap.createBitmap(64, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(100, 100, 100)) }
    png.outputStream().use { grey.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Skips reset and alignment (5 bytes) and the one GS v 0 header (8 bytes), since all 8 rows
    // fit one strip. It then counts set bits over the 64×8 dots.
    fun blackShare(gradient: Boolean): Double {
      val sent = print(JavaOnlyMap.of("useGradientBitmap", gradient)).second
      val data = sent.copyOfRange(5 + 8, sent.size)
      return data.sumOf { Integer.bitCount(it.toInt() and 0xFF) } / (64.0 * 8)
    }
    // Thresholding turns grey 100 into solid black.
    assertEquals(1.0, blackShare(false), 0.0)
    // Dithering should blacken about (255 − 100) / 255 ≈ 0.61 of the dots.
    assertEquals(155 / 255.0, blackShare(true), 0.05)
  }

  @Test
  fun printImagePathRejectsBadAddressBluetoothOffNoPermissionAndNoImage() {
    val txt = File(app.cacheDir, "x.txt").apply { writeText("no image") }
    assertEquals("E_IMAGE", print(null, path = "file://" + txt.path).first)
    assertEquals("E_ADDRESS", print(null, addr = "00:11:22:AA:BB").first)
    shadowOf(app).denyPermissions(BLUETOOTH_CONNECT)
    assertEquals("E_PERMISSION", print(null).first)
    shadowOf(adapter).setEnabled(false)
    // BLUETOOTH_CONNECT is still denied here, so the adapter-off check comes before the permission
    // check.
    assertEquals("E_BT_OFF", print(null).first)
  }
}
