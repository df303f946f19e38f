package com.lorsafen.words

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/** The native modules that MainApplication's packages give, by name. */
val MODULE_NAMES = listOf("AppModule", "AudioPlayback", "SystemBluetooth", "BluetoothEscPrinter", "PronunciationAssessment", "QrImageScan")

/** The context of the host that MainApplication builds, started as MainActivity's delegate does. */
fun startedHost(): ReactApplicationContext {
  val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost
  host.start()
  return host.currentReactContext!!
}

inline fun <reified T> ReactApplicationContext.module(name: String): T = getNativeModule(name) as T

/** Runs the main looper until [done] holds; background work settles on the main looper. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) return
    assertTrue("timed out", System.currentTimeMillis() < end)
    Thread.sleep(5)
  }
}

class TestPromise : Promise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) = settle(value, null)

  override fun reject(code: String, message: String?) = settle(null, code)

  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code)

  private fun settle(v: Any?, c: String?) {
    check(!settled) { "settled twice" }
    value = v
    code = c
    settled = true
  }

  /** Waits until settled and returns the resolved value, or the rejection code. */
  fun await(): Any? {
    idleUntil { settled }
    return code ?: value
  }
}

/** Device events as the JavaScript side would receive them: (name, payload). */
fun ReactApplicationContext.events(): MutableList<Pair<String, Any?>> =
  Collections.synchronizedList(mutableListOf<Pair<String, Any?>>()).also { list ->
    addDeviceEventListener { name, payload -> list.add(name to payload) }
  }

/** A loopback HTTP server: each path answers its bytes with 200, any other path 404. */
class LoopbackServer(private val files: Map<String, ByteArray>) : AutoCloseable {
  val requests = AtomicInteger()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      requests.incrementAndGet()
      val body = files[exchange.requestURI.path]
      exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
      body?.let { exchange.responseBody.write(it) }
      exchange.close()
    }
    start()
  }

  fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  override fun close() = server.stop(0)
}
