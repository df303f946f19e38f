/*
 * Stand-in for React Native's host program: the bridge's argument values as plain JVM objects.
 * JavaOnlyArray and JavaOnlyMap carry arguments from a caller; Arguments.createMap gives a plain map.
 */
package com.facebook.react.bridge

enum class ReadableType {
  Null,
  Boolean,
  Number,
  String,
  Map,
  Array,
}

interface ReadableArray {
  fun size(): Int

  fun getType(index: Int): ReadableType

  fun getString(index: Int): String?
}

interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun isNull(name: String): Boolean

  fun getString(name: String): String?

  fun getDouble(name: String): Double

  fun getInt(name: String): Int

  fun getBoolean(name: String): Boolean
}

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)

  fun putInt(key: String, value: Int)

  fun putDouble(key: String, value: Double)

  fun putString(key: String, value: String?)
}

class JavaOnlyArray(private val values: List<Any?>) : ReadableArray {
  override fun size(): Int = values.size

  override fun getType(index: Int): ReadableType =
      when (values[index]) {
        null -> ReadableType.Null
        is Boolean -> ReadableType.Boolean
        is Number -> ReadableType.Number
        is String -> ReadableType.String
        is ReadableMap -> ReadableType.Map
        else -> ReadableType.Array
      }

  override fun getString(index: Int): String? = values[index] as String?

  companion object {
    @JvmStatic fun of(vararg values: Any?): JavaOnlyArray = JavaOnlyArray(values.toList())
  }
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String): Boolean = values.containsKey(name)

  override fun isNull(name: String): Boolean = values[name] == null

  override fun getString(name: String): String? = values[name] as String?

  override fun getDouble(name: String): Double = (values[name] as Number).toDouble()

  override fun getInt(name: String): Int = (values[name] as Number).toInt()

  override fun getBoolean(name: String): Boolean = values[name] as Boolean

  override fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  override fun putInt(key: String, value: Int) {
    values[key] = value
  }

  override fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun toString(): String = values.toString()

  companion object {
    @JvmStatic
    fun of(vararg keysAndValues: Any?): JavaOnlyMap =
        JavaOnlyMap().apply {
          for (i in keysAndValues.indices step 2) values[keysAndValues[i] as String] = keysAndValues[i + 1]
        }
  }
}

object Arguments {
  /**
   * Returns a JavaOnlyMap. React Native's Arguments.createMap returns a WritableNativeMap, which
   * needs its native library.
   */
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
}
