/*
 * Drives the Wi-Fi tab against the radio that Host loads from stubs/wifi-radio.properties in
 * setUpHost. Each waitFor runs Host.answerRadio, which does two things: it reports a switch the
 * app made on WifiManager, and it answers each new network request by matching the last
 * suggestion's name and password against the access points. Location and nearby-Wi-Fi permissions
 * must be granted before launch, or the tab asks for them and shows no list. Rows are read from
 * the RecyclerView's laid-out children. Tests reload edited copies of the radio text to change
 * what the radio hears.
 */
package com.example.jaecooapp

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.NEARBY_WIFI_DEVICES
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 7-10: the Wi-Fi radio switch, connection card, scan list and connecting; WifiNetworkItem's rules. */
class WifiTest : ShellTest() {

    /**
     * These are getters, so each use fetches the service from the application of the running test.
     */
    private val wifi get() = Host.app.getSystemService(WifiManager::class.java)
    private val connectivity get() = Host.app.getSystemService(ConnectivityManager::class.java)
    /**
     * The tests edit the original text with replace and pass the result to Host.loadRadio.
     */
    private val radio = File("stubs/wifi-radio.properties").readText()

    /**
     * These are the three permissions that the tab requests at launch, as the scan test asserts.
     */
    private fun grant() = shadowOf(Host.app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, NEARBY_WIFI_DEVICES)

    private fun rows(): List<View> = view<RecyclerView>(R.id.rvAvailableWifi).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /**
     * The row must be on screen, or first throws NoSuchElementException.
     */
    private fun tap(ssid: String) {
        rows().first { it.text(R.id.tvWifiItemSsid) == ssid }.performClick()
        waitFor { true }
    }

    @Test
    fun switchTurnsTheRadioOffAndOpensThePanelWhenRefused() {
        grant()
        launch("wifi")
        // Host.answerRadio sees isWifiEnabled differ from the radio's last state. It then empties
        // the scan results and the connection and broadcasts the state change.
        click(R.id.switchWifiToggle)
        waitFor { text(R.id.tvWifiSwitchStatus) == string(R.string.wifi_switch_disabled_desc) }
        assertFalse(wifi.isWifiEnabled)
        assertEquals(View.GONE, view<View>(R.id.cardCurrentWifi).visibility)
        assertEquals(string(R.string.wifi_switch_disabled_desc), text(R.id.tvEmptyWifiMessage))
        assertTrue(rows().isEmpty())

        // With the radio not modifiable, the app opens the system Wi-Fi panel, and the switch
        // stays off.
        shadowOf(wifi).setWifiModifiable(false)
        click(R.id.cardWifiToggle)
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).nextStartedActivity.action)
        assertFalse(view<SwitchCompat>(R.id.switchWifiToggle).isChecked)
        assertFalse(wifi.isWifiEnabled)
    }

    @Test
    fun cardShowsTheConnectionThenTheDisconnectedTexts() {
        grant()
        launch("wifi")
        assertEquals(string(R.string.wifi_status_connected), text(R.id.tvWifiBadgeState))
        assertEquals("Depot Office", text(R.id.tvWifiSsid))
        assertEquals("172.16.8.20", text(R.id.tvWifiIp))
        assertEquals(string(R.string.wifi_signal_format, string(R.string.wifi_signal_very_strong), -48), text(R.id.tvWifiSignal))
        assertEquals("433 Mbps (5.0 GHz)", text(R.id.tvWifiSpeed))

        // Turning the connected line into a comment leaves no joined network, and the broadcast
        // makes the card read the radio again.
        Host.loadRadio(radio.replace("connected=", "#"))
        Host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { text(R.id.tvWifiSsid) == string(R.string.wifi_not_connected_label) }
        assertEquals(string(R.string.wifi_status_disconnected), text(R.id.tvWifiBadgeState))
        assertEquals(listOf("--", "--", "--"), listOf(text(R.id.tvWifiIp), text(R.id.tvWifiSignal), text(R.id.tvWifiSpeed)))
    }

    @Test
    fun scanAsksForPermissionThenListsNetworksOncePerNameConnectedFirstThenBySignal() {
        // The two signal levels are swapped, so the connected network is no longer the strongest.
        // It is still listed first.
        Host.loadRadio(radio.replace("|-48|", "|-75|").replace("|-67|", "|-55|"))
        launch("wifi")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, NEARBY_WIFI_DEVICES), request.requestedPermissions.toList())
        // Denying all three permissions must give both the status line and the toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        waitFor { true }
        assertEquals(string(R.string.wifi_permission_required), text(R.id.tvWifiScanStatus))
        assertEquals(string(R.string.wifi_permission_required), toast)

        grant()
        click(R.id.btnScanWifi)
        // Each name appears once. The connected network comes first and the rest follow by signal.
        assertEquals(listOf("Depot Office", "Visitor Lounge", "Workshop", "Fleet Secure"), rows().map { it.text(R.id.tvWifiItemSsid) })
        assertEquals(listOf("WPA2 • Strong (58%)", "Open • Very strong (90%)", "WPA2 • Very strong (80%)", "WPA3 • Fair (36%)"),
            rows().map { it.text(R.id.tvWifiItemDetail) })
        // Only the connected row shows the badge, and only the open network hides the lock.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE), rows().map { it.findViewById<View>(R.id.tvWifiItemBadge).visibility })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE), rows().map { it.findViewById<View>(R.id.ivLock).visibility })

        // The radio stays on but hears no access points, so the scan that follows finds nothing.
        Host.loadRadio("enabled=true")
        click(R.id.btnRefreshWifi)
        assertEquals(string(R.string.wifi_refreshing_toast), toast)
        Host.app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        waitFor { true }
        assertTrue(rows().isEmpty())
        assertEquals(View.VISIBLE, view<View>(R.id.layoutEmptyWifi).visibility)
        assertEquals(string(R.string.wifi_no_networks), text(R.id.tvEmptyWifiMessage))
    }

    @Test
    fun securedNetworkAsksForAPasswordOpenOneConnectsAtOnce() {
        grant()
        launch("wifi")
        // A secured network opens the password dialog instead of connecting.
        tap("Workshop")
        val dialog = ShadowDialog.getLatestDialog()
        val password = dialog.findViewById<EditText>(R.id.etWifiPassword)
        password.setText("short")
        dialog.findViewById<View>(R.id.btnDialogConnect).performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tvPasswordError).visibility)
        assertEquals(string(R.string.wifi_password_too_short), dialog.findViewById<TextView>(R.id.tvPasswordError).text.toString())
        // The too-short password is rejected in the dialog, before any suggestion is added, so the
        // radio gets no request.
        assertTrue(wifi.networkSuggestions.isEmpty())

        // Host.answerRadio joins Workshop only if this passphrase equals the password field of its
        // line in the radio text.
        password.setText("workshop-2026")
        dialog.findViewById<View>(R.id.btnDialogConnect).performClick()
        waitFor { toast == string(R.string.wifi_connected_success, "Workshop") }
        assertFalse(dialog.isShowing)
        assertEquals("Workshop", text(R.id.tvWifiSsid))
        assertEquals("Workshop", rows()[0].text(R.id.tvWifiItemSsid))

        // An open network connects without a dialog, so the latest dialog is still the Workshop
        // one.
        tap("Visitor Lounge")
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        waitFor { toast == string(R.string.wifi_connected_success, "Visitor Lounge") }
        tap("Visitor Lounge")
        assertEquals(string(R.string.wifi_already_connected, "Visitor Lounge"), toast)

        // Each connect replaces the last request; the binding ends when the network is lost.
        val request = shadowOf(connectivity).networkCallbacks.single()
        // While the request holds, the app binds the process to the joined network. onLost must
        // undo that binding.
        assertEquals(connectivity.activeNetwork, connectivity.boundNetworkForProcess)
        request.onLost(connectivity.activeNetwork!!)
        assertNull(connectivity.boundNetworkForProcess)
    }

    @Test
    fun closingTheScreenReleasesAConnectRequestNotYetAnswered() {
        grant()
        launch("wifi")
        // waitFor is not run before destroy, so the radio has not answered this request yet.
        rows().first { it.text(R.id.tvWifiItemSsid) == "Visitor Lounge" }.performClick()
        controller.pause().stop().destroy()
        waitFor { true }
        // An empty list means that destroying the activity unregistered the pending callback.
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun securityTypeAndSignalPercentage() {
        fun item(caps: String, level: Int = -60) = WifiNetworkItem("n", "b", level, caps)
        // Each capability string maps to one type, and a string with no security part, such as
        // [ESS], counts as open.
        val types = listOf("[RSN-SAE-CCMP][ESS]", "[WPA2-PSK-CCMP][ESS]", "[WPA-TKIP]", "[WEP]", "[RSN-EAP-CCMP]", "[ESS]")
            .map { item(it).getLocalizedSecurityType(Host.app) }
        assertEquals(listOf("WPA3", "WPA2", "WPA", "WEP", "802.1x EAP", Host.app.getString(R.string.wifi_security_open)), types)
        assertFalse(item("[ESS]").isSecure)
        // The expected values are 100 at -50 dBm and above and 0 at -100 and below. In between,
        // each dBm is worth 2 points: -51 gives 98, -70 gives 60 and -99 gives 2.
        assertEquals(listOf(100, 100, 98, 60, 2, 0, 0), listOf(-30, -50, -51, -70, -99, -100, -120).map { item("", it).signalStrengthPercentage })
    }
}
