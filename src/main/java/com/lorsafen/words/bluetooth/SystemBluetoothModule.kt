/*
 * Exposes the phone's classic Bluetooth to React Native JS: it reads and toggles the adapter, runs
 * device discovery with device-class filters, and pairs or unpairs devices by MAC address. Each JS
 * call answers through its promise, while later outcomes reach JS as device events emitted from
 * broadcast receivers. The state receiver is registered at construction and on each host resume,
 * the discovery receiver on the first startScan, and onHostDestroy removes both. Pairing keeps at
 * most one pending promise in bondPromise, which is settled once through an AtomicBoolean shared
 * by a bond broadcast receiver, a repeating poll and a 120 s timeout. Every JS method except
 * isEnabled runs its work on the UI thread.
 */
package com.lorsafen.words.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.UiThreadUtil

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * NativeModule `SystemBluetooth`.
 * Events: SystemBluetoothStateChanged, PrinterBluetoothDiscoveryFinished (no payload),
 * PrinterBluetoothDeviceFound (deviceId, name, address, type).
 */
class SystemBluetoothModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext),
  LifecycleEventListener {
  /**
   * Lets registerStateReceiverSafe run from both init and every onHostResume while registering at
   * most once, and lets unregister return early when nothing is registered.
   */
  private var stateReceiverRegistered = false
  /**
   * Same guard for the discovery receiver, which startScan registers on first use and only
   * onHostDestroy unregisters.
   */
  private var discoveryReceiverRegistered = false

  override fun getName(): String = "SystemBluetooth"

  /**
   * Looked up on every call instead of being cached; the safe cast and the null-safe access give
   * null when there is no BluetoothManager or no adapter, and callers treat null as "off" or
   * reject.
   */
  private fun adapter(): BluetoothAdapter? {
    val manager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    return manager?.adapter
  }

  /**
   * Rechecks isEnabled instead of reading the intent's state extra, so a TURNING_ON broadcast
   * reports false and the later ON broadcast reports true.
   */
  private val stateReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
        Log.d(BT_TAG, "stateReceiver: ACTION_STATE_CHANGED -> emitEnabled")
        emitEnabled()
      }
    }
  }

  /**
   * Property initializers run in declaration order, so stateReceiver is ready here while
   * discoveryReceiver and the fields below it are not yet set; keep this block from touching them.
   */
  init {
    reactContext.addLifecycleEventListener(this)
    registerStateReceiverSafe()
  }

  /**
   * A failure leaves the flag false, so the next onHostResume tries again; on API 33 and above the
   * overload with an export flag is used.
   */
  private fun registerStateReceiverSafe() {
    if (stateReceiverRegistered) return
    val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        reactContext.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("DEPRECATION")
        reactContext.registerReceiver(stateReceiver, filter)
      }
      stateReceiverRegistered = true
    } catch (_: Exception) {
      stateReceiverRegistered = false
    }
  }

  /**
   * The finally block clears the flag even if unregistering throws, so a later register call is
   * not blocked.
   */
  private fun unregisterStateReceiverSafe() {
    if (!stateReceiverRegistered) return
    try {
      reactContext.unregisterReceiver(stateReceiver)
    } catch (_: Exception) {
    } finally {
      stateReceiverRegistered = false
    }
  }

  /**
   * One receiver takes both found devices and the end of discovery; failures are logged, and
   * startScan checks the flag afterwards to reject with E_SCAN.
   */
  private fun registerDiscoveryReceiverSafe() {
    if (discoveryReceiverRegistered) return
    val filter = IntentFilter().apply {
      addAction(BluetoothDevice.ACTION_FOUND)
      addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        reactContext.registerReceiver(discoveryReceiver, filter, Context.RECEIVER_EXPORTED)
      } else {
        @Suppress("DEPRECATION")
        reactContext.registerReceiver(discoveryReceiver, filter)
      }
      discoveryReceiverRegistered = true
      Log.i(BT_TAG, "registerDiscoveryReceiverSafe: success")
    } catch (e: Exception) {
      discoveryReceiverRegistered = false
      Log.e(BT_TAG, "registerDiscoveryReceiverSafe: failed", e)
    }
  }

  /**
   * Called only from onHostDestroy; the finally block resets the flag so a later startScan
   * registers the receiver again.
   */
  private fun unregisterDiscoveryReceiverSafe() {
    if (!discoveryReceiverRegistered) {
      Log.d(BT_TAG, "unregisterDiscoveryReceiverSafe: skip (not registered)")
      return
    }
    try {
      reactContext.unregisterReceiver(discoveryReceiver)
      Log.i(BT_TAG, "unregisterDiscoveryReceiverSafe: success")
    } catch (e: Exception) {
      Log.e(BT_TAG, "unregisterDiscoveryReceiverSafe: failed", e)
    } finally {
      discoveryReceiverRegistered = false
    }
  }

  /**
   * Each ACTION_FOUND device goes through the type filters before it may become
   * PrinterBluetoothDeviceFound, and ACTION_DISCOVERY_FINISHED becomes
   * PrinterBluetoothDiscoveryFinished unless startScan marked it to be skipped.
   */
  private val discoveryReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // A null intent or action is dropped without logging.
      val action = intent?.action ?: return
      Log.d(BT_TAG, "discoveryReceiver onReceive action=$action")
      when (action) {
        BluetoothDevice.ACTION_FOUND -> {
          val device = intent.deviceFromDiscoveryIntent()
          if (device == null) {
            Log.w(BT_TAG, "ACTION_FOUND but EXTRA_DEVICE is null")
            return
          }
          maybeEmitDiscoveredDevice(device)
        }
        BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
          Log.i(BT_TAG, "ACTION_DISCOVERY_FINISHED from system")
          // The end of a discovery that startScan cancelled to start anew, not of the running one.
          if (skipNextDiscoveryFinished) {
            // Cleared so that only one broadcast is swallowed. Example: a scan is running and JS
            // calls startScan again; the flag is set, the cancel's finished broadcast is dropped
            // here, and the new scan's finished broadcast reaches JS.
            skipNextDiscoveryFinished = false
            return
          }
          emitDiscoveryFinished()
        }
      }
    }
  }

  /**
   * Reads the adapter at emit time, so a missing adapter reports false; called from stateReceiver
   * and onHostResume.
   */
  private fun emitEnabled() {
    val on = adapter()?.isEnabled == true
    Log.d(BT_TAG, "emitDeviceEvent SystemBluetoothStateChanged enabled=$on")
    val map = Arguments.createMap()
    map.putBoolean("enabled", on)
    reactContext.emitDeviceEvent("SystemBluetoothStateChanged", map)
  }

  /**
   * By the time this runs, discovery has usually stopped already, so cancelDiscoverySafe normally
   * only logs a skip.
   */
  private fun emitDiscoveryFinished() {
    Log.i(BT_TAG, "emitDiscoveryFinished: cancel + emit PrinterBluetoothDiscoveryFinished to JS")
    cancelDiscoverySafe()
    reactContext.emitDeviceEvent("PrinterBluetoothDiscoveryFinished", Arguments.createMap())
  }

  /**
   * Checks isDiscovering first so an idle adapter is left alone; every exception is logged and
   * swallowed, so stopScan still resolves and onHostDestroy keeps tearing down.
   */
  private fun cancelDiscoverySafe() {
    try {
      val btAdapter = adapter()
      if (btAdapter?.isDiscovering == true) {
        Log.i(BT_TAG, "cancelDiscoverySafe: cancelDiscovery()")
        btAdapter.cancelDiscovery()
      } else {
        Log.d(BT_TAG, "cancelDiscoverySafe: not discovering, skip")
      }
    } catch (e: SecurityException) {
      Log.e(BT_TAG, "cancelDiscoverySafe: SecurityException", e)
    } catch (e: Exception) {
      Log.e(BT_TAG, "cancelDiscoverySafe: failed", e)
    }
  }

  // --- Device type filters ---

  @Volatile
  private var discoveryDeviceTypeFilters: Set<String> = emptySet()

  /** Set when startScan cancels a running discovery, whose finished broadcast then still arrives. */
  @Volatile
  private var skipNextDiscoveryFinished = false

  /**
   * An empty set accepts every device; a missing or unreadable class counts as "OTHER", and any
   * other class is turned into its token. Example: with filters {"IMAGING"}, an IMAGING device
   * passes and an AUDIO_VIDEO headset is filtered out.
   */
  private fun passesDiscoveryFilters(btClass: BluetoothClass?, filters: Set<String>): Boolean {
    if (filters.isEmpty()) return true
    val major = try {
      btClass?.majorDeviceClass
    } catch (_: SecurityException) {
      null
    }
    if (major == null) {
      return filters.contains("OTHER")
    }
    return filters.contains(majorDeviceClassToFilterToken(major))
  }

  /**
   * Reads name, class and address each under its own SecurityException guard; filtering comes
   * before the address is read for the event, and a null address drops the device.
   */
  private fun maybeEmitDiscoveredDevice(device: BluetoothDevice) {
    val name = try {
      device.name
    } catch (e: SecurityException) {
      Log.w(BT_TAG, "maybeEmitDiscoveredDevice: getName SecurityException", e)
      null
    }
    // A blank or unreadable name becomes a fixed placeholder label, so JS always gets a non-empty
    // name.
    val displayName = name?.trim()?.takeIf { it.isNotEmpty() } ?: "未命名设备"
    // Used only in the log line below; the address that is emitted is read again after filtering.
    val addrLog = try {
      device.address
    } catch (_: SecurityException) {
      null
    }
    Log.d(
      BT_TAG,
      "maybeEmitDiscoveredDevice: seen name=$displayName address=${addrLog ?: "(no address yet)"} filters=$discoveryDeviceTypeFilters",
    )

    // An unreadable class becomes null, which passesDiscoveryFilters treats as "OTHER".
    val btClass = try {
      device.bluetoothClass
    } catch (e: SecurityException) {
      Log.w(BT_TAG, "maybeEmitDiscoveredDevice: getBluetoothClass SecurityException", e)
      null
    }
    // Uses the set most recently stored by startScan; a scan started with a null or empty array
    // lets every device through.
    if (!passesDiscoveryFilters(btClass, discoveryDeviceTypeFilters)) {
      // The major class is read again only for the log message; "null_major" marks a missing or
      // unreadable class.
      val mc = try {
        btClass?.majorDeviceClass
      } catch (_: SecurityException) {
        null
      }
      Log.i(
        BT_TAG,
        "maybeEmitDiscoveredDevice: FILTERED OUT deviceToken=${mc?.let { majorDeviceClassToFilterToken(it) } ?: "null_major"} activeFilters=$discoveryDeviceTypeFilters",
      )
      return
    }

    val address = try {
      device.address
    } catch (e: SecurityException) {
      Log.w(BT_TAG, "maybeEmitDiscoveredDevice: getAddress SecurityException, skip emit", e)
      null
    }
    if (address == null) {
      Log.w(BT_TAG, "maybeEmitDiscoveredDevice: address is null, skip emit")
      return
    }
    // The same token the filters match, so JS can compare it with the filter values it sent.
    val typeId = deviceTypeEnglishLabel(btClass)
    val map = Arguments.createMap()
    // The MAC address serves as deviceId, so JS can pass it straight to createBond or removeBond.
    map.putString("deviceId", address)
    map.putString("name", displayName)
    map.putString("address", address)
    map.putString("type", typeId)
    Log.i(
      BT_TAG,
      "emitDeviceEvent PrinterBluetoothDeviceFound -> JS name=$displayName type=$typeId address=$address",
    )
    reactContext.emitDeviceEvent("PrinterBluetoothDeviceFound", map)
  }

  /**
   * Pushes the current enabled flag each time the host returns to the foreground and retries a
   * state registration that failed earlier; registering again is a no-op.
   */
  override fun onHostResume() {
    registerStateReceiverSafe()
    emitEnabled()
  }

  /**
   * Nothing is released on pause: receivers, a running discovery and a pending pairing stay active
   * in the background.
   */
  override fun onHostPause() {}

  /**
   * Tears down everything the module holds. cancelBondUiOnly removes the bond receiver, poll and
   * timeout, so nothing else would settle the pending pairing; it is rejected here with E_DESTROY.
   */
  override fun onHostDestroy() {
    Log.i(BT_TAG, "onHostDestroy: cleanup receivers and discovery")
    unregisterStateReceiverSafe()
    cancelDiscoverySafe()
    unregisterDiscoveryReceiverSafe()
    cancelBondUiOnly()
    // Errors thrown by reject are swallowed so cleanup still reaches the null assignment.
    bondPromise?.let { p ->
      try {
        p.reject("E_DESTROY", "Activity destroyed during pairing")
      } catch (_: Exception) {
      }
    }
    bondPromise = null
  }

  /**
   * Runs on the calling thread, unlike the other methods; it resolves false when there is no
   * adapter, and only a SecurityException becomes a rejection.
   */
  @ReactMethod
  fun isEnabled(promise: Promise) {
    Log.d(BT_TAG, "isEnabled: invoked from JS")
    try {
      val on = adapter()?.isEnabled == true
      Log.d(BT_TAG, "isEnabled: resolve $on")
      promise.resolve(on)
    } catch (e: SecurityException) {
      Log.e(BT_TAG, "isEnabled: SecurityException", e)
      promise.reject("E_PERMISSION", e.message, e)
    }
  }

  /**
   * Resolves true without calling the adapter when it is already in the requested state; otherwise
   * it resolves with the result of enable() or disable(), which only says the change was started,
   * and the final state arrives as SystemBluetoothStateChanged.
   */
  @ReactMethod
  fun setEnabled(enabled: Boolean, promise: Promise) {
    Log.i(BT_TAG, "setEnabled: invoked from JS enabled=$enabled")
    UiThreadUtil.runOnUiThread {
      try {
        val a = adapter()
        if (a == null) {
          Log.e(BT_TAG, "setEnabled: reject E_NO_ADAPTER")
          promise.reject("E_NO_ADAPTER", "Bluetooth adapter not available")
          return@runOnUiThread
        }
        val ok =
          if (enabled) {
            if (a.isEnabled) true else a.enable()
          } else {
            if (!a.isEnabled) true else a.disable()
          }
        Log.i(BT_TAG, "setEnabled: resolve ok=$ok")
        promise.resolve(ok)
      } catch (e: SecurityException) {
        Log.e(BT_TAG, "setEnabled: SecurityException", e)
        promise.reject("E_PERMISSION", e.message, e)
      } catch (e: Exception) {
        Log.e(BT_TAG, "setEnabled: Exception", e)
        promise.reject("E_BT", e.message, e)
      }
    }
  }

  /**
   * Order: store filters, check the adapter, make sure the discovery receiver is registered,
   * cancel any running discovery, start a new one. The promise resolves once discovery starts;
   * devices and the end of the scan arrive as events.
   */
  @ReactMethod
  fun startScan(filters: ReadableArray?, promise: Promise) {
    Log.i(BT_TAG, "startScan: invoked from JS (JS subscribe is separate; ensure listeners before scan)")
    UiThreadUtil.runOnUiThread {
      try {
        // Stored before the adapter check, so even a rejected call replaces the previous filter
        // set.
        discoveryDeviceTypeFilters = parseDeviceTypeFilters(filters)
        Log.i(BT_TAG, "startScan: parsed filters=$discoveryDeviceTypeFilters")
        val a = adapter()
        if (a == null || !a.isEnabled) {
          Log.w(BT_TAG, "startScan: reject E_BT_OFF adapterNull=${a == null} enabled=${a?.isEnabled}")
          promise.reject("E_BT_OFF", "Bluetooth is off")
          return@runOnUiThread
        }
        registerDiscoveryReceiverSafe()
        if (!discoveryReceiverRegistered) {
          Log.e(BT_TAG, "startScan: reject E_SCAN discovery receiver not registered")
          promise.reject("E_SCAN", "registerReceiver failed")
          return@runOnUiThread
        }
        // Set before cancelling: if discovery was running, the finished broadcast caused by the
        // cancel is swallowed so JS does not take it for the end of the new scan; when idle it
        // stays false.
        skipNextDiscoveryFinished = a.isDiscovering
        cancelDiscoverySafe()
        // A false result, not an exception, signals that discovery could not start; it becomes
        // E_SCAN.
        val started = a.startDiscovery()
        if (started) {
          Log.i(BT_TAG, "startScan: startDiscovery() returned true, discovery running")
          promise.resolve(true)
        } else {
          Log.e(BT_TAG, "startScan: reject startDiscovery() returned false")
          promise.reject("E_SCAN", "startDiscovery returned false")
        }
      } catch (e: SecurityException) {
        Log.e(BT_TAG, "startScan: SecurityException", e)
        promise.reject("E_PERMISSION", e.message, e)
      } catch (e: Exception) {
        Log.e(BT_TAG, "startScan: Exception", e)
        promise.reject("E_SCAN", e.message, e)
      }
    }
  }

  /**
   * Always resolves true; cancelDiscoverySafe only logs its errors, and an idle adapter is left
   * untouched.
   */
  @ReactMethod
  fun stopScan(promise: Promise) {
    Log.i(BT_TAG, "stopScan: invoked from JS")
    UiThreadUtil.runOnUiThread {
      cancelDiscoverySafe()
      Log.i(BT_TAG, "stopScan: resolved")
      promise.resolve(true)
    }
  }

  // --- Classic bond (pairing) ---
  private var bondReceiver: BroadcastReceiver? = null

  /**
   * The pending timeout of the current pairing, kept so cancelBondUiOnly can remove it.
   */
  private var bondTimeoutRunnable: Runnable? = null

  /**
   * The current repeating bond poll, kept so cancelBondUiOnly can stop it.
   */
  private var bondPollRunnable: Runnable? = null

  /**
   * Bound to the main looper, so timeout and poll run on the UI thread, the same thread createBond
   * uses.
   */
  private val bondHandler = Handler(Looper.getMainLooper())

  /**
   * Promise of the pairing in progress; settleOk, settleErr and each early return clear it, and a
   * new request or onHostDestroy rejects the one left pending.
   */
  @Volatile
  private var bondPromise: Promise? = null

  /**
   * Removes the timeout, the poll and the bond receiver but leaves bondPromise alone; callers
   * decide whether and how to settle it. Unregister errors are swallowed.
   */
  private fun cancelBondUiOnly() {
    bondTimeoutRunnable?.let { bondHandler.removeCallbacks(it) }
    bondTimeoutRunnable = null
    bondPollRunnable?.let { bondHandler.removeCallbacks(it) }
    bondPollRunnable = null
    bondReceiver?.let { r ->
      try {
        reactContext.unregisterReceiver(r)
      } catch (_: Exception) {
      }
    }
    bondReceiver = null
  }

  @ReactMethod
  fun createBond(address: String, promise: Promise) {
    Log.i(BT_TAG, "createBond: invoked from JS address=$address")
    UiThreadUtil.runOnUiThread {
      // Normalizes before matching, so " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF" and
      // passes, while a hyphenated address is rejected.
      val normalized = address.trim().uppercase(Locale.US)
      if (!MAC_ADDRESS_REGEX.matches(normalized)) {
        Log.w(BT_TAG, "createBond: invalid MAC")
        promise.reject("E_INVALID_ADDRESS", "Invalid Bluetooth MAC address")
        return@runOnUiThread
      }
      beginClassicBondForAddress(normalized, promise)
    }
  }
  /**
   * Starts classic pairing; the promise settles on the bond broadcast, the bond poll,
   * the timeout or an error.
   */
  private fun beginClassicBondForAddress(normalizedAddress: String, promise: Promise) {
    // Clears the previous pairing's receiver, poll and timeout first, so none of its callbacks can
    // fire while the new one is set up.
    cancelBondUiOnly()
    // The replaced promise is rejected; its own settled flag stays false, but none of its
    // callbacks remain to use it.
    bondPromise?.let { p ->
      try {
        p.reject("E_BOND_CANCELLED", "Replaced by another pairing request")
      } catch (_: Exception) {
      }
    }
    // Stored before the checks below, so each early return resets it to null.
    bondPromise = promise
    val a = adapter()
    if (a == null || !a.isEnabled) {
      bondPromise = null
      promise.reject("E_BT_OFF", "Bluetooth is off")
      return
    }
    val device = try {
      a.getRemoteDevice(normalizedAddress)
    } catch (e: IllegalArgumentException) {
      bondPromise = null
      promise.reject("E_INVALID_ADDRESS", e.message, e)
      return
    }
    val bond = try {
      device.bondState
    } catch (e: SecurityException) {
      bondPromise = null
      promise.reject("E_PERMISSION", e.message, e)
      return
    }
    // An already bonded device resolves at once, before any receiver, poll or timeout is set up.
    if (bond == BluetoothDevice.BOND_BONDED) {
      Log.i(BT_TAG, "createBond: already BOND_BONDED $normalizedAddress")
      bondPromise = null
      promise.resolve(true)
      return
    }
    // Shared by the receiver, the poll and the timeout; compareAndSet in settleOk and settleErr
    // lets only the first outcome settle the promise.
    val settled = AtomicBoolean(false)
    val receiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          if (intent?.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
          val changedDevice = intent.deviceFromDiscoveryIntent()
          // Bond broadcasts arrive for every device, so those for other addresses are ignored; the
          // case-insensitive compare matches the upper-cased address.
          if (changedDevice == null || !changedDevice.address.equals(normalizedAddress, ignoreCase = true)) return
          // Missing extras yield ERROR, which matches no branch and leaves the promise waiting.
          val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
          val prev = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
          Log.i(BT_TAG, "bond: ACTION_BOND_STATE_CHANGED state=$state prev=$prev addr=${changedDevice.address}")
          when (state) {
            BluetoothDevice.BOND_BONDED -> settleOk(settled, this@SystemBluetoothModule, promise)
            BluetoothDevice.BOND_NONE -> {
              // Only a drop from BONDING to NONE counts as failure; for example state NONE with
              // prev BONDED is ignored.
              if (prev == BluetoothDevice.BOND_BONDING) {
                settleErr(
                  settled,
                  this@SystemBluetoothModule,
                  promise,
                  "E_BOND_FAILED",
                  "Pairing failed or cancelled",
                )
              }
            }
          }
        }
      }
    // Stored before registration so the poll sees a non-null receiver while the pairing is live.
    bondReceiver = receiver
    val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        reactContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
      } else {
        @Suppress("DEPRECATION")
        reactContext.registerReceiver(receiver, filter)
      }
    } catch (e: Exception) {
      // Registration failed before the timeout and poll were posted, so only the fields need
      // resetting.
      bondPromise = null
      bondReceiver = null
      promise.reject("E_BOND", e.message, e)
      return
    }
    // Fires after 120_000 ms, two minutes; settleErr tears down the receiver and the poll, and
    // inside this lambda "this" is the module.
    bondTimeoutRunnable = Runnable {
      settleErr(settled, this, promise, "E_BOND_TIMEOUT", "Pairing timeout")
    }.also { bondHandler.postDelayed(it, 120_000L) }
    // Poll the bond state as well, in case the broadcast is missed.
    bondPollRunnable =
      object : Runnable {
        override fun run() {
          // Stops once another path has settled, or once cancelBondUiOnly has cleared the
          // receiver.
          if (settled.get() || bondReceiver == null) return
          try {
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
              Log.i(BT_TAG, "bond: poll observed BOND_BONDED $normalizedAddress")
              settleOk(settled, this@SystemBluetoothModule, promise)
              return
            }
          } catch (e: SecurityException) {
            Log.w(BT_TAG, "bond poll: SecurityException", e)
          }
          // Re-posts itself every 500 ms after the first run at 400 ms, for example at 0.4 s, 0.9
          // s, 1.4 s, until settled or cancelled; the timeout bounds it.
          if (!settled.get() && bondReceiver != null) {
            bondHandler.postDelayed(this, 500L)
          }
        }
      }.also {
        bondHandler.postDelayed(it, 400L)
      }
    // Any running discovery is stopped before pairing begins.
    cancelDiscoverySafe()
    // A pairing already under way gets no second createBond call; the receiver, poll and timeout
    // set up above settle it.
    if (bond == BluetoothDevice.BOND_BONDING) {
      Log.i(BT_TAG, "createBond: BOND_BONDING, wait for broadcast only")
      return
    }
    val createOk = try {
      device.createBond()
    } catch (e: SecurityException) {
      // Settled through settleErr so the receiver, poll and timeout posted above are torn down
      // too.
      settleErr(settled, this, promise, "E_PERMISSION", e.message ?: "permission", e)
      return
    }
    // On true nothing more happens here; the promise waits for the broadcast, the poll or the
    // timeout.
    if (!createOk) {
      settleErr(settled, this, promise, "E_BOND", "createBond returned false")
    }
  }

  @ReactMethod
  fun removeBond(address: String, promise: Promise) {
    Log.i(BT_TAG, "removeBond: invoked from JS address=$address")
    UiThreadUtil.runOnUiThread {
      try {
        val normalized = address.trim().uppercase(Locale.US)
        if (!MAC_ADDRESS_REGEX.matches(normalized)) {
          Log.w(BT_TAG, "removeBond: invalid MAC")
          promise.reject("E_INVALID_ADDRESS", "Invalid Bluetooth MAC address")
          return@runOnUiThread
        }
        val a = adapter()
        if (a == null) {
          promise.reject("E_NO_ADAPTER", "Bluetooth adapter not available")
          return@runOnUiThread
        }
        val device = a.getRemoteDevice(normalized)
        val bond = device.bondState
        if (bond == BluetoothDevice.BOND_NONE) {
          Log.i(BT_TAG, "removeBond: already BOND_NONE, skip")
          promise.resolve(true)
          return@runOnUiThread
        }
        if (bond == BluetoothDevice.BOND_BONDING) {
          Log.w(BT_TAG, "removeBond: BOND_BONDING, cannot remove now")
          promise.reject("E_BOND_BUSY", "Device is bonding")
          return@runOnUiThread
        }
        // Reflection failures such as a missing method land in the generic catch and reject with
        // E_REMOVE_BOND.
        val method = device.javaClass.getMethod("removeBond")
        val ok = method.invoke(device) as Boolean
        if (ok) {
          Log.i(BT_TAG, "removeBond: removeBond() returned true")
          promise.resolve(true)
        } else {
          Log.e(BT_TAG, "removeBond: removeBond() returned false")
          promise.reject("E_REMOVE_BOND", "removeBond returned false")
        }
      } catch (e: SecurityException) {
        Log.e(BT_TAG, "removeBond: SecurityException", e)
        promise.reject("E_PERMISSION", e.message, e)
      } catch (e: Exception) {
        Log.e(BT_TAG, "removeBond: failed", e)
        promise.reject("E_REMOVE_BOND", e.message ?: "removeBond failed", e)
      }
    }
  }

  companion object {
    private const val BT_TAG = "WordsBluetooth"

    /** Six upper-case hex pairs separated by colons; callers trim and upper-case first. */
    private val MAC_ADDRESS_REGEX = Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")

    /** JS filter tokens, trimmed and upper-cased; an empty set lets every device through. */
    private fun parseDeviceTypeFilters(filters: ReadableArray?): Set<String> {
      // A null array gives the empty set, which turns filtering off.
      if (filters == null) return emptySet()
      val out = mutableSetOf<String>()
      // Non-string and blank entries are skipped and duplicates collapse. Example: [" imaging",
      // "Imaging", 3, ""] gives {"IMAGING"}.
      for (i in 0 until filters.size()) {
        if (filters.getType(i) == ReadableType.String) {
          filters.getString(i)?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotEmpty() }?.let { out.add(it) }
        }
      }
      return out
    }

    /**
     * Each known major class maps to a token of the same name; any other value becomes "OTHER",
     * the token a missing class also gets, so the filter "OTHER" matches both.
     */
    private fun majorDeviceClassToFilterToken(major: Int): String =
      when (major) {
        BluetoothClass.Device.Major.AUDIO_VIDEO -> "AUDIO_VIDEO"
        BluetoothClass.Device.Major.COMPUTER -> "COMPUTER"
        BluetoothClass.Device.Major.HEALTH -> "HEALTH"
        BluetoothClass.Device.Major.IMAGING -> "IMAGING"
        BluetoothClass.Device.Major.MISC -> "MISC"
        BluetoothClass.Device.Major.NETWORKING -> "NETWORKING"
        BluetoothClass.Device.Major.PERIPHERAL -> "PERIPHERAL"
        BluetoothClass.Device.Major.PHONE -> "PHONE"
        BluetoothClass.Device.Major.TOY -> "TOY"
        BluetoothClass.Device.Major.UNCATEGORIZED -> "UNCATEGORIZED"
        BluetoothClass.Device.Major.WEARABLE -> "WEARABLE"
        else -> "OTHER"
      }

    /** The "type" sent with PrinterBluetoothDeviceFound: the same token that the filters use. */
    private fun deviceTypeEnglishLabel(btClass: BluetoothClass?): String {
      // An unreadable class, like a missing one, gives "OTHER".
      val major = try {
        btClass?.majorDeviceClass
      } catch (_: SecurityException) {
        null
      }
      return major?.let { majorDeviceClassToFilterToken(it) } ?: "OTHER"
    }

    private fun settleOk(settled: AtomicBoolean, module: SystemBluetoothModule, promise: Promise) {
      // The first caller wins; later calls from the receiver, the poll or the timeout return here
      // without touching the promise.
      if (!settled.compareAndSet(false, true)) {
        return
      }
      module.cancelBondUiOnly()
      module.bondPromise = null
      promise.resolve(true)
    }

    private fun settleErr(
      settled: AtomicBoolean,
      module: SystemBluetoothModule,
      promise: Promise,
      code: String,
      message: String,
      throwable: Throwable? = null,
    ) {
      // Same single-settle rule as settleOk; the throwable is forwarded when given, such as the
      // SecurityException from createBond.
      if (!settled.compareAndSet(false, true)) {
        return
      }
      module.cancelBondUiOnly()
      module.bondPromise = null
      if (throwable != null) {
        promise.reject(code, message, throwable)
      } else {
        promise.reject(code, message)
      }
    }
  }
}

/** The device in EXTRA_DEVICE of a discovery or bond broadcast, or null. */
private fun Intent.deviceFromDiscoveryIntent(): BluetoothDevice? =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    // API 33 and above use the typed overload; older versions fall back to the untyped one.
    getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
  } else {
    @Suppress("DEPRECATION")
    getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
  }
