/*
 * Home screen fragment that shows Wi-Fi status, app version, free internal storage and an update
 * badge, and routes card taps to tabs of the hosting ShellActivity. Views are bound in
 * onViewCreated, and onResume refreshes them all again, including re-reading both switch states
 * from AppConfig. The update check runs on a plain background thread that queries each candidate
 * server's /api/version.json in turn and hands its result back through ui.onUi, where
 * otaUpdateAvailable and the settings-card badge are set. otaUpdateAvailable then decides whether
 * the settings card opens the OTA update screen or the system tab, and lastOtaCheckAt limits
 * checks to one per interval unless forced.
 */
package com.example.jaecooapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class HomeFragment : Fragment() {

    /**
     * Background update results are posted through this field, so it must be set before
     * checkOtaInBackground runs.
     */
    private var ui = UiWork()
    /**
     * Elapsed-realtime millis of the last started update check; 0 means none yet, or the last
     * round found no answering server, so the next check is not throttled.
     */
    private var lastOtaCheckAt = 0L
    /**
     * Set to true only when a check reports a higher remote version code; read by the settings
     * card click.
     */
    private var otaUpdateAvailable = false

    private lateinit var tvTopStatus: TextView
    private lateinit var tvWifiCardBadge: TextView
    private lateinit var tvSettingsCardBadge: TextView
    private lateinit var tvHomeVersion: TextView
    private lateinit var tvHomeStorageValue: TextView
    private lateinit var pbHomeStorage: ProgressBar
    private lateinit var swAutoOta: SwitchCompat
    private lateinit var swKeepScreenOn: SwitchCompat

    /**
     * Each access casts the host, so hosting this fragment in any other activity throws
     * ClassCastException, and use before attach makes requireActivity throw IllegalStateException.
     */
    private val shell: ShellActivity
        get() = requireActivity() as ShellActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh UiWork per view, since the previous one is closed in onDestroyView
        ui = UiWork()

        tvTopStatus = view.findViewById(R.id.tvTopStatus)
        tvWifiCardBadge = view.findViewById(R.id.tvWifiCardBadge)
        tvSettingsCardBadge = view.findViewById(R.id.tvSettingsCardBadge)
        tvHomeVersion = view.findViewById(R.id.tvHomeVersion)
        tvHomeStorageValue = view.findViewById(R.id.tvHomeStorageValue)
        pbHomeStorage = view.findViewById(R.id.pbHomeStorage)
        swAutoOta = view.findViewById(R.id.swAutoOta)
        swKeepScreenOn = view.findViewById(R.id.swKeepScreenOn)

        view.findViewById<TextView>(R.id.tvTopTitle).setText(R.string.nav_home)

        view.findViewById<View>(R.id.cardWifiSetting).setOnClickListener {
            shell.openTab(SidebarNav.Destination.WIFI)
        }

        view.findViewById<View>(R.id.cardAppStore).setOnClickListener {
            shell.openTab(SidebarNav.Destination.APP_STORE)
        }

        // While a newer version is known, the settings card becomes the entry point to the update
        // screen.
        view.findViewById<View>(R.id.cardAppSettings).setOnClickListener {
            if (otaUpdateAvailable) {
                shell.openOtaUpdate()
            } else {
                shell.openTab(SidebarNav.Destination.SYSTEM)
            }
        }

        setupToggles()
        showVersionAndStorage()
        updateWifiStatus()
        shell.applyKeepScreenOn()
        updateWallpaperBackground()
    }

    override fun onResume() {
        super.onResume()
        updateWifiStatus()
        shell.applyKeepScreenOn()
        showVersionAndStorage()
        updateWallpaperBackground()
        // If the stored value differs from the switch, this assignment fires the listener from
        // setupToggles, which writes the same value back and, when auto-check is on, starts a
        // forced check.
        swAutoOta.isChecked = AppConfig.isAutoCheckOtaEnabled(requireContext())
        swKeepScreenOn.isChecked = AppConfig.isKeepScreenOnEnabled(requireContext())
        // Runs after the switch sync; with auto-check off it just clears the badge, otherwise it
        // is throttled to one check per OTA_CHECK_INTERVAL_MS.
        checkOtaInBackground()
    }

    private fun updateWallpaperBackground() {
        shell.applyWallpaper()
    }

    private fun setupToggles() {
        swAutoOta.isChecked = AppConfig.isAutoCheckOtaEnabled(requireContext())
        // The listener is attached after the initial isChecked assignment, so that assignment
        // neither persists a value nor starts a check; turning auto-check on bypasses the throttle
        // with force.
        swAutoOta.setOnCheckedChangeListener { _, isChecked ->
            AppConfig.setAutoCheckOtaEnabled(requireContext(), isChecked)
            if (isChecked) {
                checkOtaInBackground(force = true)
            } else {
                clearOtaBadge()
            }
        }
        swKeepScreenOn.isChecked = AppConfig.isKeepScreenOnEnabled(requireContext())
        swKeepScreenOn.setOnCheckedChangeListener { _, isChecked ->
            AppConfig.setKeepScreenOnEnabled(requireContext(), isChecked)
            shell.applyKeepScreenOn()
        }
    }

    private fun showVersionAndStorage() {
        tvHomeVersion.text = AppConfig.getAppVersionName(requireContext())
        // Measures the data partition; for example 64 GiB total and 16 GiB available give
        // usedPercent 75 and a free value of 16.0 GB.
        val stat = StatFs(Environment.getDataDirectory().path)
        val total = stat.blockCountLong * stat.blockSizeLong
        val available = stat.availableBlocksLong * stat.blockSizeLong
        // A zero total would divide by zero in the percentage, so the storage views keep their
        // previous values.
        if (total <= 0) return
        val usedPercent = ((total - available).toDouble() / total * 100).toInt()
        pbHomeStorage.progress = usedPercent.coerceIn(0, 100)
        val freeGb = available / (1024.0 * 1024.0 * 1024.0)
        tvHomeStorageValue.text = getString(R.string.home_storage_available_value, freeGb)
    }

    /**
     * Resets both the flag and the badge, so the settings card goes back to opening the system
     * tab.
     */
    private fun clearOtaBadge() {
        otaUpdateAvailable = false
        tvSettingsCardBadge.text = ""
        tvSettingsCardBadge.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.content_secondary)
        )
    }

    private fun checkOtaInBackground(force: Boolean = false) {
        // A disabled auto-check setting wins even when force is true: the badge is cleared and no
        // request is made.
        if (!AppConfig.isAutoCheckOtaEnabled(requireContext())) {
            clearOtaBadge()
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Skips when the last check started under 15 minutes ago; for example, last at 1,000,000
        // ms and now 1,500,000 ms differ by 500,000, which is below 900,000.
        if (!force && lastOtaCheckAt != 0L && now - lastOtaCheckAt < OTA_CHECK_INTERVAL_MS) {
            return
        }
        // Stamped before the thread starts, so another resume within the interval does not launch
        // an overlapping check.
        lastOtaCheckAt = now
        // Version code and URL list are read before the thread starts, so the worker needs no
        // Context.
        val current = AppConfig.getAppVersionCode(requireContext())
        val urls = AppConfig.getCandidateUrls(requireContext())
        thread {
            // Candidates are tried in order, and the first one that returns HTTP 200 with
            // parseable JSON decides the result; each attempt is bounded by 2-second connect and
            // read timeouts.
            for (baseUrl in urls) {
                var conn: HttpURLConnection? = null
                try {
                    conn = (URL("$baseUrl/api/version.json").openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = 2000
                        readTimeout = 2000
                        setRequestProperty("Accept", "application/json")
                    }
                    // A non-200 reply moves on to the next URL, and the finally block still
                    // disconnects.
                    if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                        continue
                    }
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val info = JSONObject(body)
                    // Missing fields fall back to code 1 and name 1.0.0, so a reply without
                    // versionCode only shows an update if the installed code is below 1.
                    val remoteCode = info.optLong("versionCode", 1L)
                    val remoteName = info.optString("versionName", "1.0.0")
                    ui.onUi {
                        // The comparison is strictly greater, so an equal or lower remote code
                        // clears any earlier badge.
                        if (remoteCode > current) {
                            otaUpdateAvailable = true
                            tvSettingsCardBadge.text = getString(R.string.ota_badge_new, remoteName)
                            tvSettingsCardBadge.setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.status_success)
                            )
                        } else {
                            clearOtaBadge()
                        }
                    }
                    // Stops after the first server that answers; the finally block still runs
                    // disconnect.
                    return@thread
                } catch (e: Exception) {
                    // Try the next candidate URL
                } finally {
                    conn?.disconnect()
                }
            }
            // No candidate answered: allow the next check to run without waiting for the interval
            ui.onUi {
                lastOtaCheckAt = 0L
            }
        }
    }

    private fun updateWifiStatus() {
        val cm = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // Only a Wi-Fi transport on the active network counts as connected; cellular or no network
        // shows the disconnected state.
        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            val wm = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The SSID arrives wrapped in quotes, which are stripped; an empty or placeholder name
            // falls back to the generic connected label.
            var name = wm.connectionInfo?.ssid?.replace("\"", "") ?: ""
            if (name.isEmpty() || name == "<unknown ssid>") {
                name = getString(R.string.wifi_status_connected)
            }
            tvTopStatus.text = name
            tvTopStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_primary))
            tvTopStatus.setBackgroundResource(R.drawable.bg_pill_badge)
            tvWifiCardBadge.text = name
        } else {
            tvTopStatus.setText(R.string.wifi_status_disconnected)
            tvTopStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_warning))
            tvTopStatus.setBackgroundResource(R.drawable.bg_pill_badge_amber)
            tvWifiCardBadge.setText(R.string.wifi_status_disconnected)
        }
    }

    override fun onDestroyView() {
        ui.close()
        super.onDestroyView()
    }

    companion object {
        /**
         * 15 × 60 × 1000 = 900,000 ms between checks that are not forced.
         */
        private const val OTA_CHECK_INTERVAL_MS = 15 * 60 * 1000L
    }
}
