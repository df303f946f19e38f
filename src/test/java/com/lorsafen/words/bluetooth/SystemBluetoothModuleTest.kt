/*
 * Drives the SystemBluetooth module under Robolectric. Each test calls a module method with a
 * TestPromise and fakes system broadcasts for discovery, bonding and adapter state. It then checks
 * what the promise settles with and which events the module emitted. The fields are built in
 * declaration order: shadow adapter, started host, the module looked up by name, then the event
 * list. Every broadcast goes through send, which idles the main looper so receivers have run
 * before the next assertion.
 */
package com.lorsafen.words.bluetooth

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothClass.Device.Major
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothDevice.ACTION_BOND_STATE_CHANGED
import android.bluetooth.BluetoothDevice.ACTION_FOUND
import android.bluetooth.BluetoothDevice.BOND_BONDED
import android.bluetooth.BluetoothDevice.BOND_BONDING
import android.bluetooth.BluetoothDevice.BOND_NONE
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.lorsafen.words.MainActivity
import com.lorsafen.words.MainApplication
import com.lorsafen.words.TestPromise
import com.lorsafen.words.events
import com.lorsafen.words.module
import com.lorsafen.words.startedHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val A1 = "00:11:22:33:44:01"
private const val A2 = "00:11:22:33:44:02"
private const val A3 = "00:11:22:33:44:03"
private const val FOUND = "PrinterBluetoothDeviceFound"

@RunWith(RobolectricTestRunner::class)
class SystemBluetoothModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  private val ctx = startedHost()
  private val bt = ctx.module<SystemBluetoothModule>("SystemBluetooth")
  private val ev = ctx.events()

  init {
    // This runs after the field initializers above, so the host and module already exist. The
    // grant and the enabled adapter hold for each test unless a test changes them.
    shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(true)
  }

  /**
   * This runs every task queued on the main looper, such as broadcast receivers and anything the
   * module posted.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Blocks in await until the call settles; the assertions show it yields the resolved value or
   * the rejection code. A createBond that waits for a broadcast can't use this, so those tests
   * keep the TestPromise and send the broadcast first.
   */
  private fun call(f: (TestPromise) -> Unit) = TestPromise().also(f).await()

  /**
   * A map payload prints through its toString, so an event reads "Name {key=value, ...}" with keys
   * in insertion order.
   */
  private fun events() = ev.map { "${it.first} ${it.second}" }

  /**
   * The bond extras are always added. Their default 0 matches none of the BOND_* constants (10,
   * 11, 12), so a call without them carries no real bond state.
   */
  private fun send(action: String, d: BluetoothDevice? = null, state: Int = 0, prev: Int = 0) {
    app.sendBroadcast(
      Intent(action).apply {
        d?.let { putExtra(BluetoothDevice.EXTRA_DEVICE, it) }
        putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
        putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, prev)
      },
    )
    idle()
  }

  /**
   * A null major leaves the device with no BluetoothClass, which the module reports as OTHER (see
   * scanFilterRules).
   */
  private fun device(addr: String, major: Int? = null, name: String? = null, bond: Int = BOND_NONE) =
    adapter.getRemoteDevice(addr).also {
      shadowOf(it).setName(name)
      shadowOf(it).setBluetoothClass(major?.let { m -> BluetoothClass(m) })
      shadowOf(it).setBondState(bond)
    }

  /**
   * The expected found event, where deviceId and address are both the MAC.
   */
  private fun found(addr: String, name: String, type: String) =
    "$FOUND {deviceId=$addr, name=$name, address=$addr, type=$type}"

  @Test
  fun isEnabledAndSetEnabled() {
    shadowOf(adapter).setEnabled(false)
    assertEquals(false, call(bt::isEnabled))
    assertEquals(true, call { bt.setEnabled(true, it) })
    assertEquals(true, call(bt::isEnabled))
    // Disabling is checked on the adapter itself, not through isEnabled.
    assertEquals(true, call { bt.setEnabled(false, it) })
    assertEquals(false, adapter.isEnabled)
  }

  @Test
  fun scanEmitsPrintersThenFinished() {
    // The filter keeps only devices of major class IMAGING.
    assertEquals(true, call { bt.startScan(JavaOnlyArray.of("IMAGING"), it) })
    assertEquals(true, adapter.isDiscovering)
    send(ACTION_FOUND, device(A1, Major.IMAGING, "Printer"))
    send(ACTION_FOUND, device(A2, Major.PHONE, "Phone"))
    send(ACTION_FOUND, device(A3, Major.IMAGING, " "))
    send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
    // A1 passes as an imaging device. A2 is a phone and is dropped. A3 is imaging with a blank
    // name, so it is reported under the placeholder name.
    val expected = listOf(found(A1, "Printer", "IMAGING"), found(A3, "未命名设备", "IMAGING"))
    assertEquals(expected + "PrinterBluetoothDiscoveryFinished {}", events())
    assertEquals(false, adapter.isDiscovering)
    // After discovery has finished, stopScan still resolves true.
    assertEquals(true, call(bt::stopScan))
  }

  @Test
  fun scanFilterRules() {
    // A null filter accepts every class, so the phone is reported as PHONE.
    call { bt.startScan(null, it) }
    send(ACTION_FOUND, device(A2, Major.PHONE, "Phone"))
    // The outcome shows " other " matches OTHER after trimming, and the number and empty string
    // add no class. The classless Tag is reported; the imaging Printer is not.
    call { bt.startScan(JavaOnlyArray.of(" other ", 7, ""), it) }
    // The restart cancelled the first discovery; its finished broadcast doesn't end the new one.
    send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
    assertEquals(true, adapter.isDiscovering)
    send(ACTION_FOUND, device(A3, null, "Tag"))
    send(ACTION_FOUND, device(A1, Major.IMAGING, "Printer"))
    assertEquals(listOf(found(A2, "Phone", "PHONE"), found(A3, "Tag", "OTHER")), events())
  }

  @Test
  fun stateChangedOnResumeAndBroadcast() {
    // setup runs create, start and resume. Through the activity delegate this starts the host and
    // forwards onHostResume, which gives the first enabled=true event.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The activity's host context must be ctx, or the module events would not reach ev.
    assertSame(ctx, (activity.application as MainApplication).reactHost.currentReactContext)
    shadowOf(adapter).setEnabled(false)
    // The intent carries no EXTRA_STATE, yet the expected event reports false, which is the
    // adapter's current state.
    send(BluetoothAdapter.ACTION_STATE_CHANGED)
    val state = "SystemBluetoothStateChanged"
    assertEquals(listOf("$state {enabled=true}", "$state {enabled=false}"), events().filter { it.startsWith(state) })
  }

  @Test
  fun createBondResolves() {
    // An already-bonded device resolves true at once, with no broadcast.
    device(A1, bond = BOND_BONDED)
    assertEquals(true, call { bt.createBond(A1, it) })
    // With the created-bond flag set, the shadow's createBond succeeds and the module waits for
    // ACTION_BOND_STATE_CHANGED.
    val d = device(A2).also { shadowOf(it).setCreatedBond(true) }
    // A padded lowercase address still matches A2.
    val p = TestPromise().also { bt.createBond(" ${A2.lowercase()} ", it) }
    idle()
    // The move from BONDING to BONDED settles the waiting promise with true.
    send(ACTION_BOND_STATE_CHANGED, d, BOND_BONDED, BOND_BONDING)
    assertEquals(true, p.await())
  }

  @Test
  fun removeBondResolves() {
    device(A1)
    // A device that isn't bonded resolves true.
    assertEquals(true, call { bt.removeBond(A1, it) })
    // The same shadow flag lets this removal succeed. Without it, errorPaths gets E_REMOVE_BOND
    // for a bonded device.
    shadowOf(device(A2, bond = BOND_BONDED)).setCreatedBond(true)
    assertEquals(true, call { bt.removeBond(A2, it) })
  }

  @Test
  fun errorPaths() {
    // Five octets are rejected; 148 rejects dashes instead of colons.
    assertEquals("E_INVALID_ADDRESS", call { bt.createBond("00:11:22:33:44", it) })
    assertEquals("E_INVALID_ADDRESS", call { bt.removeBond("00-11-22-33-44-55", it) })
    device(A1, bond = BOND_BONDING)
    // A device still bonding can't be unbonded.
    assertEquals("E_BOND_BUSY", call { bt.removeBond(A1, it) })
    device(A2, bond = BOND_BONDED)
    assertEquals("E_REMOVE_BOND", call { bt.removeBond(A2, it) })
    // Without the created-bond flag the shadow refuses the bond, so the call rejects at once.
    assertEquals("E_BOND", call { bt.createBond(A3, it) })
    val d = device(A3).also { shadowOf(it).setCreatedBond(true) }
    val p = TestPromise().also { bt.createBond(A3, it) }
    idle()
    send(ACTION_BOND_STATE_CHANGED, d, BOND_BONDING, BOND_NONE)
    // The first broadcast (NONE to BONDING) doesn't settle the promise. The fall from BONDING back
    // to NONE rejects it as failed.
    send(ACTION_BOND_STATE_CHANGED, d, BOND_NONE, BOND_BONDING)
    assertEquals("E_BOND_FAILED", p.await())
    shadowOf(adapter).setEnabled(false)
    // With the adapter off, both calls reject with E_BT_OFF before any other check.
    assertEquals("E_BT_OFF", call { bt.startScan(JavaOnlyArray.of("IMAGING"), it) })
    assertEquals("E_BT_OFF", call { bt.createBond(A3, it) })
  }
}
