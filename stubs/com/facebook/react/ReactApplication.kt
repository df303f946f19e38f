/*
 * Stand-in for React Native's host program (the runtime cannot load on the JVM): the application
 * interface that hands out the app's ReactHost.
 */
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
