package com.example.jaecooapp

import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 11-14: the App Store list, install / update, open and uninstall; version and size rules, refused uninstalls. */
class AppStoreTest : ShellTest() {

    private val catalog = File("stubs/catalog/api/apps.json").readText()

    private fun file(path: String) = path to File("stubs/catalog$path").readBytes()

    /** The app names of all rows, each scrolled into view in turn. */
    private fun names() = view<RecyclerView>(R.id.recyclerView).let { rv ->
        (0 until rv.adapter!!.itemCount).map { rv.scrollToPosition(it); waitFor { true }; rv.findViewHolderForAdapterPosition(it)!!.itemView.text(R.id.appName) }
    }

    private fun row(name: String): View = view<RecyclerView>(R.id.recyclerView).let { rv ->
        rv.scrollToPosition(names().indexOf(name)); waitFor { true }
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.text(R.id.appName) == name } }

    private fun press(name: String, button: Int) {
        row(name).findViewById<View>(button).performClick()
        waitFor { true }
    }

    private fun launchLive(json: String = catalog, vararg files: Pair<String, ByteArray>) {
        serve("/api/apps.json" to json.toByteArray(), *files)
        launch("apps")
        waitFor { text(R.id.statusText) == "● Live Feed (4 apps)" }
    }

    @Test
    fun listShowsTheCatalogOrTheBuiltInAppsWhenOffline() {
        Host.install("com.example.roadradio", "2.0.0", 200)
        Host.install("com.example.triplog", "1.0.0", 100)
        launch("apps")
        val offline = string(R.string.app_store_offline_mode, string(R.string.server_error))
        waitFor { text(R.id.statusText) == offline }
        val builtIn = listOf("MicroG RE", "Morphe YouTube", "Google Maps", "APKPure", "VIETMAP LIVE")
        assertEquals(builtIn, names())

        serve("/api/apps.json" to catalog.toByteArray(), file("/icons/roadradio.png"))
        click(R.id.statusText)
        waitFor { text(R.id.statusText) == "● Live Feed (4 apps)" }
        val radio = row("Road Radio")
        assertEquals(listOf(string(R.string.update_available), "v2.0.0 → v2.1.0 • Media & Audio • 0.5 KB", string(R.string.update_app)),
            listOf(R.id.appStatusBadge, R.id.appMeta, R.id.installButton).map { radio.text(it) })
        assertEquals(listOf(string(R.string.installed), "v1.0.0 • Utilities", string(R.string.open_app)),
            listOf(R.id.appStatusBadge, R.id.appMeta, R.id.installButton).map { row("Trip Log").text(it) })
        assertEquals(View.GONE, row("Park Finder").findViewById<View>(R.id.appStatusBadge).visibility)
        assertEquals(View.GONE, row("Park Finder").findViewById<View>(R.id.uninstallButton).visibility)
        assertEquals(string(R.string.install), row("Park Finder").text(R.id.installButton))
        val icon = BitmapFactory.decodeFile("stubs/catalog/icons/roadradio.png")
        waitFor { (radio.findViewById<ImageView>(R.id.appIcon).drawable as? BitmapDrawable)?.bitmap?.sameAs(icon) == true }

        Host.pointAt("http://127.0.0.1:9")
        click(R.id.btnRefreshApps)
        waitFor { text(R.id.statusText) == offline }
        assertEquals(builtIn, names())
    }

    @Test
    fun installsSilentlyAsOwnerElseThroughTheSystemInstaller() {
        Host.install("com.example.roadradio", "2.0.0", 200)
        launchLive(catalog.replace("/apks/triplog.apk", ""), file("/apks/roadradio.apk"), file("/apks/parkfinder.apk"), "/apks/cabinweather.apk" to "not an apk".toByteArray())
        press("Road Radio", R.id.installButton)
        waitFor { toast == string(R.string.installing_apk) }
        val system = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", system.action to system.type)

        Host.makeDeviceOwner()
        press("Park Finder", R.id.installButton)
        waitFor { toast == string(R.string.appstore_device_owner_install_success) }
        assertEquals(string(R.string.installed), row("Park Finder").text(R.id.appStatusBadge))
        assertEquals(string(R.string.open_app), row("Park Finder").text(R.id.installButton))

        press("Cabin Weather", R.id.installButton)
        waitFor { toast == string(R.string.appstore_install_error, "INSTALL_PARSE_FAILED_NOT_APK") }
        press("Trip Log", R.id.installButton)
        assertEquals(string(R.string.appstore_no_download_url, "Trip Log"), toast)
    }

    @Test
    fun aDownloadStillRunningWhenTheScreenClosesIsInstalled() {
        Host.makeDeviceOwner()
        launchLive(catalog, file("/apks/parkfinder.apk"))
        gate = CountDownLatch(1)
        press("Park Finder", R.id.installButton)
        controller.pause().stop().destroy()
        gate.countDown()
        waitFor { Host.app.packageManager.getInstalledPackages(0).any { it.packageName == "com.example.parkfinder" } }
    }

    @Test
    fun openLaunchesTheInstalledApp() {
        Host.install("com.example.triplog", "1.0.0", 100)
        launchLive()
        press("Trip Log", R.id.installButton)
        assertEquals(ComponentName("com.example.triplog", "com.example.triplog.Main"), shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun uninstallConfirmsThenRemovesAsOwnerElseAsksTheSystem() {
        Host.install("com.example.roadradio", "2.0.0", 200)
        Host.install("com.example.triplog", "1.0.0", 100)
        launchLive()
        press("Road Radio", R.id.uninstallButton)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(string(R.string.uninstall_confirm_message, "Road Radio"), dialog.findViewById<TextView>(R.id.tvConfirmMessage).text.toString())
        dialog.findViewById<View>(R.id.btnConfirmPositive).performClick()
        waitFor { shadowOf(Host.app).peekNextStartedActivity() != null }
        val system = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE to "package:com.example.roadradio", system.action to system.dataString)
        Host.uninstall("com.example.roadradio")
        Host.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.roadradio")))
        waitFor { row("Road Radio").text(R.id.installButton) == string(R.string.install) }

        Host.makeDeviceOwner()
        press("Trip Log", R.id.uninstallButton)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirmPositive).performClick()
        waitFor { toast == string(R.string.uninstall_done, "Trip Log") }
        assertEquals(string(R.string.install), row("Trip Log").text(R.id.installButton))
        assertEquals(View.GONE, row("Trip Log").findViewById<View>(R.id.uninstallButton).visibility)
    }

    @Test
    fun uninstallRefusesABlankOwnOrMissingPackage() {
        val refused = listOf(" ", Host.app.packageName, "com.example.absent").map { ApkUninstaller.uninstall(Host.app, it) }
        val reasons = listOf(R.string.uninstall_err_missing_package, R.string.uninstall_err_self, R.string.uninstall_err_not_found)
        assertEquals(reasons.map { ApkUninstaller.Result.Failed(Host.app.getString(it)) }, refused)
    }

    @Test
    fun versionComparisonAndSizeEstimate() {
        val newer = listOf("2.1.0" to "2.0.0", "1.10" to "1.9", "1.0.1" to "1.0", "v2.0" to "1.9.9", "1.0.0-beta" to "1.0.0-alpha")
        val notNewer = listOf("1.0.0" to "1.0.0", "1.0" to "1.0.0", "1.9" to "1.10", "V1.2" to "v1.2", "2.0.0" to "2.0.0.1", "" to "1.0", "1.0" to "")
        assertEquals(newer.map { true } + notNewer.map { false }, (newer + notNewer).map { (s, i) -> AppStoreFragment.isVersionNewer(s, i) })
        assertEquals(listOf(512L, 107L shl 20, 1536L shl 20, 23907532L, 12L shl 20, 0L, 0L),
            listOf("0.5 KB", "107 MB", "1.5 gb", "22.8 MB", "12", "", "n/a").map { AppStoreFragment.parseEstimatedBytes(it) })
    }
}
