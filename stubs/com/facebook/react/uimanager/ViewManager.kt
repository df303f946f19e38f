/*
 * Stand-in for React Native's host program: the view manager type that ReactPackage names. The app
 * has no native views.
 */
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C>
