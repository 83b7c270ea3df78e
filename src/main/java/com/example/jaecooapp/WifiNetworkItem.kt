/*
 * Holds one scanned Wi-Fi network and derives display values from its raw capabilities string and
 * signal level. Security is detected by case-insensitive substring matching, and level is mapped
 * linearly to a percentage.
 */
package com.example.jaecooapp

import android.content.Context

data class WifiNetworkItem(
    val ssid: String,
    val bssid: String,
    val level: Int,
    val capabilities: String,
    val isConnected: Boolean = false,
    val isSaved: Boolean = false
) {
    /**
     * The network counts as secure if any of the five tokens appears; an empty capabilities string
     * yields false.
     */
    val isSecure: Boolean
        get() = capabilities.contains("WPA", ignoreCase = true) ||
                capabilities.contains("WEP", ignoreCase = true) ||
                capabilities.contains("EAP", ignoreCase = true) ||
                capabilities.contains("PSK", ignoreCase = true) ||
                capabilities.contains("SAE", ignoreCase = true)

    val securityType: String
        get() {
            return when {
                // Order matters: SAE is checked before RSN-PSK, and WPA2 before WPA, because "WPA2"
                // also contains "WPA". RSN-PSK is WPA2's other name; first-generation "WPA-PSK"
                // falls through to WPA.
                capabilities.contains("SAE", ignoreCase = true) || capabilities.contains("WPA3", ignoreCase = true) -> "WPA3"
                capabilities.contains("WPA2", ignoreCase = true) || capabilities.contains("RSN-PSK", ignoreCase = true) -> "WPA2"
                capabilities.contains("WPA", ignoreCase = true) -> "WPA"
                capabilities.contains("WEP", ignoreCase = true) -> "WEP"
                capabilities.contains("EAP", ignoreCase = true) -> "802.1x EAP"
                else -> "OPEN"
            }
        }

    /**
     * Open networks get a localized string instead of the fixed "OPEN" text that securityType
     * returns.
     */
    fun getLocalizedSecurityType(context: Context): String {
        return if (isSecure) {
            securityType
        } else {
            context.getString(R.string.wifi_security_open)
        }
    }

    /**
     * Clamped to 0..100: a level of -75 gives 2 * 25 = 50, -62 gives 76, -40 gives 100 and -110
     * gives 0.
     */
    val signalStrengthPercentage: Int
        get() = when {
            level >= -50 -> 100
            level <= -100 -> 0
            else -> 2 * (level + 100)
        }
}
