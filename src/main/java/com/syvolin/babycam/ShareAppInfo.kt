/*
 * Holds an app's name, package, launcher name and icon.
 */
package com.syvolin.babycam

import android.graphics.drawable.Drawable

class ShareAppInfo (var appName:String , var packageName:String, var launcherName:String, var icon:Drawable){}
