package com.example.jaecooapp

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 3 to 6 (Home status, cards, update badge, toggles) and the toast that replaces the last. */
class HomeTest : ShellTest() {

    private val keepOn get() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    private val newBadge get() = string(R.string.ota_badge_new, "1.8.0")

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { true }
    }

    @Test
    fun showsWifiVersionAndStorageThenDisconnected() {
        launch()
        assertEquals("Depot Office", text(R.id.tvTopStatus))
        assertEquals("Depot Office", text(R.id.tvWifiCardBadge))
        assertEquals("1.7.0", text(R.id.tvHomeVersion))
        assertEquals(64, view<ProgressBar>(R.id.pbHomeStorage).progress)
        assertEquals(string(R.string.home_storage_available_value, 23.0), text(R.id.tvHomeStorageValue))

        Host.loadRadio("enabled=false")
        controller.pause().resume()
        waitFor { true }
        assertEquals(string(R.string.wifi_status_disconnected), text(R.id.tvTopStatus))
        assertEquals(string(R.string.wifi_status_disconnected), text(R.id.tvWifiCardBadge))
    }

    @Test
    fun cardsOpenTheirTabsAndSettingsChecksOtaWhenBadged() {
        launch()
        click(R.id.cardWifiSetting)
        assertEquals("wifi", shownTab())
        back()
        click(R.id.cardAppStore)
        assertEquals("apps", shownTab())
        back()
        click(R.id.cardAppSettings)
        assertEquals("system", shownTab())
        assertEquals(View.GONE, view<View>(R.id.containerUpdateAvailable).visibility)

        serve("/api/version.json" to File("stubs/catalog/api/version.json").readBytes())
        back()
        waitFor { text(R.id.tvSettingsCardBadge) == newBadge }
        click(R.id.cardAppSettings)
        assertEquals("system", shownTab())
        waitFor { view<View>(R.id.containerUpdateAvailable).visibility == View.VISIBLE }
    }

    @Test
    fun newerVersionShowsBadgeAndAutoCheckOffClearsIt() {
        serve("/api/version.json" to File("stubs/catalog/api/version.json").readBytes())
        launch()
        waitFor { text(R.id.tvSettingsCardBadge) == newBadge }
        click(R.id.swAutoOta)
        assertEquals("", text(R.id.tvSettingsCardBadge))
        assertFalse(AppConfig.isAutoCheckOtaEnabled(Host.app))
    }

    @Test
    fun togglesAreStoredAndKeepScreenOnSetsTheWindowFlag() {
        launch()
        assertFalse(keepOn)
        click(R.id.swKeepScreenOn)
        assertTrue(keepOn)
        assertTrue(AppConfig.isKeepScreenOnEnabled(Host.app))

        click(R.id.navSystem)
        click(R.id.switchKeepScreenOn)
        assertFalse(keepOn)
        assertFalse(AppConfig.isKeepScreenOnEnabled(Host.app))
        click(R.id.switchAutoCheckOta)
        assertFalse(AppConfig.isAutoCheckOtaEnabled(Host.app))
        back()
        assertFalse(view<androidx.appcompat.widget.SwitchCompat>(R.id.swAutoOta).isChecked)
        assertFalse(view<androidx.appcompat.widget.SwitchCompat>(R.id.swKeepScreenOn).isChecked)
    }

    @Test
    fun aSecondToastReplacesTheFirst() {
        launch()
        JaecooToast.show(activity, "first")
        JaecooToast.show(activity, "second", JaecooToast.Kind.ERROR)
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        val toasts = (0 until root.childCount).map { root.getChildAt(it) }.filter { it.findViewById<View>(R.id.tvToastMessage) != null }
        assertEquals(1, toasts.size)
        assertEquals("second", toast)
    }
}
