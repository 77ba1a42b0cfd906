/*
 * Holds the app's version code and name as compile-time constants.
 */
package com.eldatix.vpn

/** Build constants; they match the versionCode and versionName of AndroidManifest.xml. */
object BuildConfig {
    const val VERSION_CODE = 130
    const val VERSION_NAME = "1.3.0"
}
