/*
 * Stand-in for React Native's generated autolinking list: no third-party native packages are
 * linked in this project, so the list is empty.
 */
package com.facebook.react

import android.app.Application

class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
