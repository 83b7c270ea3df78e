/*
 * Device admin receiver whose enable callback does nothing, plus a helper that builds the
 * ComponentName identifying this receiver.
 */
package com.example.jaecooapp

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class JaecooDeviceAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        // 设备管理员启用成功后触发
    }

    companion object {
        /**
         * Uses the application context, so callers may pass any Context.
         */
        fun componentName(context: Context): ComponentName {
            return ComponentName(
                context.applicationContext,
                JaecooDeviceAdminReceiver::class.java
            )
        }
    }
}
