package com.example.jaecooapp

import android.app.admin.DevicePolicyManager
import android.content.Context

/** This app's device-owner state (see [JaecooDeviceAdminReceiver]). */
object DeviceOwnerManager {

    private fun dpm(context: Context) =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /** Whether this app is the device owner. */
    fun isDeviceOwner(context: Context): Boolean = dpm(context).isDeviceOwnerApp(context.packageName)

    /**
     * Gives up device ownership. True only when the app is no longer owner afterwards; false when
     * the system refuses.
     */
    fun clearDeviceOwner(context: Context): Boolean {
        if (isDeviceOwner(context)) {
            try {
                @Suppress("DEPRECATION")
                dpm(context).clearDeviceOwnerApp(context.packageName)
            } catch (_: SecurityException) {
                return false
            }
        }
        return !isDeviceOwner(context)
    }
}
