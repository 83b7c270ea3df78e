/*
 * Drives the System tab end to end through ShellTest's launch, click and waitFor, and calls
 * AppConfig's cache helpers directly. The OTA tests serve the catalog's version file and APK from
 * stubs/catalog, and they set up signing and device ownership before launch. Each waitFor runs
 * Host.answerInstaller, which installs an APK committed through SessionShadow, so a finished
 * install shows up as the new version name. Host is reset before each test, and the process-wide
 * night mode is reset after each one.
 */
package com.example.jaecooapp

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 15 to 20 (OTA, theme, language, cache, device owner, system info), OTA failures and AppConfig's cache rules. */
class SystemTest : ShellTest() {

    /**
     * Read once per test instance from the stub catalog and served as the answers to the check and
     * the download.
     */
    private val version = File("stubs/catalog/api/version.json").readBytes()
    private val apk = File("stubs/catalog/apks/jaecoo-app.apk").readBytes()

    /**
     * The default night mode is static and outlives the activity, so a test that switches to dark
     * would leak into later tests without this reset.
     */
    @After
    fun followSystemTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /**
     * The progress bar goes away when the check ends, whether it succeeds or fails. waitFor gives
     * up with "timed out" after 10 s.
     */
    private fun checkOta() {
        click(R.id.btnCheckOta)
        waitFor { view<View>(R.id.progressBarOta).visibility == View.GONE }
    }

    /** The catalog's OTA, checked on the System tab of a device-owner head unit that runs the signed app. */
    private fun offerOtaToOwner() {
        // This replaces the closed port 9 set in setUpHost with the local server's port.
        serve("/api/version.json" to version, "/apks/jaecoo-app.apk" to apk)
        // The unsigned pass of the failure test below shows that, without this signature, the
        // download ends in the failure toast.
        Host.signInstalledApp(File("stubs/signing-cert.pem"))
        Host.makeDeviceOwner()
        launch("system")
        checkOta()
    }

    @Test
    fun otaCheckShowsTheUpdateAndTheDeviceOwnerInstallsIt() {
        // The expected texts below come from the served version.json and from the size of the
        // served APK.
        offerOtaToOwner()
        assertEquals(View.VISIBLE, view<View>(R.id.containerUpdateAvailable).visibility)
        assertEquals("JaecooApp v1.8.0 (Build 18)", text(R.id.tvNewVersionTitle))
        assertEquals(string(R.string.ota_file_size_format, "8.3 KB"), text(R.id.tvOtaFileSize))
        assertEquals(string(R.string.ota_release_date_format, "2026-12-01"), text(R.id.tvOtaReleaseDate))
        assertEquals("Stand-in 1.8.0 build for trying the OTA update.", text(R.id.tvOtaChangelog))

        click(R.id.btnDownloadInstallOta)
        waitFor { toast == string(R.string.ota_silent_install_success) }
        // The version only changes after waitFor has let Host.answerInstaller parse the committed
        // APK with aapt and install it.
        assertEquals("1.8.0", AppConfig.getAppVersionName(Host.app))
    }

    @Test
    fun otaDownloadStillRunningWhenTheScreenClosesIsInstalled() {
        offerOtaToOwner()
        // The handler reads gate when a request arrives. The check already ran with the open gate,
        // so only the download is held.
        gate = CountDownLatch(1)
        click(R.id.btnDownloadInstallOta)
        // The activity is destroyed while its download is blocked on the server, so the install
        // must finish without the screen.
        controller.pause().stop().destroy()
        gate.countDown()
        waitFor { AppConfig.getAppVersionName(Host.app) == "1.8.0" }
    }

    @Test
    fun otaFailsWithoutServerOnShortDownloadAndOnAnotherSigner() {
        // Nothing listens on port 9 from setUpHost, so the check fails and no update is offered.
        launch("system")
        checkOta()
        assertEquals(string(R.string.ota_check_failed), text(R.id.tvOtaStatus))
        assertEquals(View.GONE, view<View>(R.id.containerUpdateAvailable).visibility)

        // This is the Content-Length sent for the APK. It starts equal to the real size; the
        // signed pass raises it by 1000, so the body ends 1000 bytes short.
        var announced = apk.size.toLong()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/version.json") { it.sendResponseHeaders(200, version.size.toLong()); it.responseBody.use { o -> o.write(version) } }
            createContext("/apks/jaecoo-app.apk") { it.sendResponseHeaders(200, announced); it.responseBody.write(apk); it.close() }
            start()
        }
        try {
            Host.pointAt("http://127.0.0.1:${server.address.port}")
            checkOta()
            // There are two failing passes. The unsigned pass fails on the signer, and the signed
            // pass fails on the short download.
            for (signed in listOf(false, true)) {
                if (signed) Host.signInstalledApp(File("stubs/signing-cert.pem")).also { announced += 1000 }
                click(R.id.btnDownloadInstallOta)
                waitFor { toast == string(R.string.ota_download_failed) }
            }
        } finally {
            // This server is not ShellTest's server field, so the @After hook would not stop it.
            server.stop(0)
        }
    }

    @Test
    fun darkThemeIsStoredAndAppliedNowAndAtStart() {
        launch("system")
        click(R.id.segThemeDark)
        waitFor { true }
        // The night bits of the activity's configuration show that the theme was applied at once,
        // not only stored.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertEquals(AppConfig.ThemeMode.DARK, AppConfig.getThemeMode(Host.app))
        // Resetting the mode and then rerunning Application.onCreate shows that the stored choice
        // is applied again at start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        (Host.app as JaecooApplication).onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun languageChoiceShowsItsStringsAndSystemBringsTheDeviceLanguageBack() {
        launch("system")
        // The label is the third child of the sidebar's Home entry.
        val home = { (view<ViewGroup>(R.id.navHome).getChildAt(2) as TextView).text.toString() }
        assertEquals("Home", home())
        assertEquals(6, view<AdapterView<*>>(R.id.spinnerLanguage).adapter.count)
        // Position 1 is stored as VIETNAMESE, as the next check asserts. Position 0 brings the
        // device language back.
        view<AdapterView<*>>(R.id.spinnerLanguage).setSelection(1)
        waitFor { home() == "Trang chủ" }
        assertEquals(AppConfig.LanguageMode.VIETNAMESE, AppConfig.getLanguageMode(Host.app))
        view<AdapterView<*>>(R.id.spinnerLanguage).setSelection(0)
        waitFor { home() == "Home" }
    }

    @Test
    fun cacheSizeShownAndClearEmptiesIt() {
        // 2048 bytes is 2048 / 1024 = 2.0 KB in the size line.
        File(Host.app.cacheDir, "img.bin").writeBytes(ByteArray(2048))
        launch("system")
        assertEquals(string(R.string.cache_size_format, "2.0 KB"), text(R.id.tvCacheSize))
        click(R.id.btnClearCache)
        assertEquals(string(R.string.cache_size_format, "0 B"), text(R.id.tvCacheSize))
        assertEquals(string(R.string.cache_cleared_success), toast)
        assertEquals(0, Host.app.cacheDir.list()!!.size)
    }

    @Test
    fun deviceOwnerStatusAndClearButtonWithItsToasts() {
        Host.makeDeviceOwner()
        launch("system")
        assertEquals(string(R.string.device_owner_enabled), text(R.id.tvDeviceOwnerStatus))
        click(R.id.btnClearDeviceOwner)
        assertEquals(string(R.string.device_owner_cleared_toast), toast)
        assertEquals(string(R.string.device_owner_not_granted), text(R.id.tvDeviceOwnerStatus))
        assertEquals(View.GONE, view<View>(R.id.btnClearDeviceOwner).visibility)

        // With refuseClear set, DevicePolicyShadow throws SecurityException, so the toast must
        // report failure and the button stays.
        DevicePolicyShadow.refuseClear = true
        Host.makeDeviceOwner()
        // The pause and resume give the tab a resume after ownership was given back just above.
        controller.pause().resume()
        click(R.id.btnClearDeviceOwner)
        assertEquals(string(R.string.device_owner_clear_failed_toast), toast)
        assertEquals(View.VISIBLE, view<View>(R.id.btnClearDeviceOwner).visibility)
    }

    @Test
    fun systemInfoLines() {
        launch("system")
        assertEquals(string(R.string.current_version_format, "1.7.0", 17L), text(R.id.tvCurrentVersion))
        assertTrue(text(R.id.tvSystemOs).startsWith("Android ${android.os.Build.VERSION.RELEASE} (API 35)"))
        assertTrue(text(R.id.tvSystemDevice).contains(android.os.Build.MODEL))
        assertEquals("com.example.jaecooapp", text(R.id.tvSystemPackage))
    }

    @Test
    fun cacheSizeSumsNestedFilesClearingEmptiesAndSizesFormat() {
        val ctx = Host.app
        File(ctx.cacheDir, "a/b").mkdirs()
        File(ctx.cacheDir, "a/b/c.bin").writeBytes(ByteArray(1000))
        File(ctx.cacheDir, "d.bin").writeBytes(ByteArray(24))
        File(ctx.externalCacheDir, "e.bin").writeBytes(ByteArray(1024))
        // The sum covers nested files in both cache directories: 1000 + 24 + 1024 = 2048.
        assertEquals(2048L, AppConfig.calculateCacheSizeBytes(ctx))
        assertTrue(AppConfig.clearAppCache(ctx))
        assertEquals(0L, AppConfig.calculateCacheSizeBytes(ctx))
        assertEquals(0, ctx.cacheDir.list()!!.size)
        val sizes = listOf(0L, 1023L, 1024L, 1536L, 1L shl 20, 5L shl 30, 3L shl 40)
        // Values under 1024 stay in bytes with no decimal. 1024 reads 1.0 KB and 1536 reads 1.5
        // KB. GB is the largest unit, so 3 × 2^40 reads 3072.0 GB.
        assertEquals(listOf("0 B", "1023 B", "1.0 KB", "1.5 KB", "1.0 MB", "5.0 GB", "3072.0 GB"), sizes.map { AppConfig.formatFileSize(it) })
    }
}
