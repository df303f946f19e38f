/*
 * The reflected get(String, String) method is looked up once, on first use, then invoked
 * statically with the key and default on every call.
 */
package com.lorsafen.words.app

/** Reads android.os.SystemProperties (a hidden API) by reflection. */
object SystemPropertiesReflect {
  private val getMethod by lazy {
    Class.forName("android.os.SystemProperties")
      .getMethod("get", String::class.java, String::class.java)
  }

  fun get(key: String, defaultValue: String): String =
    getMethod.invoke(null, key, defaultValue) as String
}
