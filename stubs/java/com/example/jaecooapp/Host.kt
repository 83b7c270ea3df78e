package com.example.jaecooapp

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Environment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.util.Base64
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.jar.JarFile
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Stand-in for the head unit around the app, the parts that Robolectric's host does not play by
 * itself: the catalog server setting, device ownership, installed packages and their signing
 * certificate, storage, the Wi-Fi radio (read from a file like stubs/wifi-radio.properties), the
 * system's answers to PackageInstaller, and the platform's APK parser ([ApkParserShadow]).
 * ShellStart and the tests both use it.
 */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val wifi get() = app.getSystemService(WifiManager::class.java)
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)

    /** Points AppConfig's catalog server setting at [url]. */
    fun pointAt(url: String) {
        app.getSharedPreferences(AppConfig.PREFS_NAME, 0).edit().putString(AppConfig.KEY_SERVER_URL, url).commit()
    }

    fun makeDeviceOwner() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(JaecooDeviceAdminReceiver.componentName(app))
    }

    /** A data partition of [totalGb] with [freeGb] free. */
    fun setStorage(totalGb: Int, freeGb: Int) {
        val blocksPerGb = (1 shl 30) / ShadowStatFs.BLOCK_SIZE
        ShadowStatFs.registerStats(Environment.getDataDirectory(), totalGb * blocksPerGb, freeGb * blocksPerGb, freeGb * blocksPerGb)
    }

    /** The installed app carries the certificate in [pem], as a signed build on the head unit does. */
    fun signInstalledApp(pem: File) {
        val der = Base64.getMimeDecoder().decode(pem.readText().substringAfter("-----\n").substringBefore("-----END"))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(der))
    }

    /** Installs [name] at [version], with a launcher activity like any app. */
    fun install(name: String, version: String, versionCode: Long = 1) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = name; versionName = version; longVersionCode = versionCode })
        val launcher = ComponentName(name, "$name.Main")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Removes [name] and its launcher activity. */
    fun uninstall(name: String) {
        val pm = shadowOf(app.packageManager)
        val launcher = ComponentName(name, "$name.Main")
        pm.clearIntentFilterForActivity(launcher)
        pm.removeActivity(launcher)
        pm.removePackage(name)
    }

    /** The platform's parse of an APK: package and version from Debian's aapt, certificates from its v1 signature. */
    fun parseApk(apk: File): PackageInfo? {
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).redirectErrorStream(true).start()
            .inputStream.bufferedReader().readText()
        val (name, code, version) = Regex("package: name='([^']+)' versionCode='(\\d+)' versionName='([^']*)'")
            .find(badging)?.destructured ?: return null
        val signers = JarFile(apk, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                entry.certificates?.map { Signature(it.encoded) }?.toSet().orEmpty()
            }.distinct()
        }
        return PackageInfo().apply {
            packageName = name
            versionName = version
            longVersionCode = code.toLong()
            signatures = signers.singleOrNull()?.toTypedArray()
        }
    }

    /** One access point the radio hears, as a line `SSID | BSSID | dBm | capabilities | MHz | Mbps | password`. */
    class AccessPoint(line: String) {
        private val fields = line.split("|").map { it.trim() }
        val ssid = fields[0]
        val level = fields[2].toInt()
        val password = fields.getOrElse(6) { "" }
        val scanResult = ScanResult().apply {
            SSID = ssid
            BSSID = fields[1]
            level = this@AccessPoint.level
            capabilities = fields[3]
            frequency = fields[4].toInt()
        }
        val linkSpeed = fields[5].toInt()
    }

    private var accessPoints = emptyList<AccessPoint>()
    private var address = "0.0.0.0"
    private var joined: AccessPoint? = null
    private var radioOn: Boolean? = null
    private val requests = mutableSetOf<ConnectivityManager.NetworkCallback>()

    /** Forgets the state of an earlier run in this process: Robolectric resets its shadows, not this object. */
    fun reset() {
        accessPoints = emptyList()
        joined = null
        radioOn = null
        requests.clear()
        answered.clear()
        SessionShadow.commits.clear()
        DevicePolicyShadow.refuseClear = false
    }

    /** Sets the radio up from a wifi-radio.properties text: on or off, the access points in range, the connection. */
    fun loadRadio(text: String) {
        val props = Properties().apply { load(text.reader()) }
        accessPoints = props.stringPropertyNames().filter { it.startsWith("ap.") }.sorted().map { AccessPoint(props.getProperty(it)) }
        address = props.getProperty("address", address)
        joined = accessPoints.firstOrNull { it.ssid == props.getProperty("connected") }
        val on = props.getProperty("enabled", "true").toBoolean()
        radioOn = on
        wifi.isWifiEnabled = on
        showRadio(on)
    }

    /** What the radio reports with the radio [on]: the networks in range, and the joined one. */
    private fun showRadio(on: Boolean) {
        shadowOf(wifi).setScanResults(if (on) accessPoints.map { it.scanResult } else emptyList())
        val ap = joined?.takeIf { on }
        val cm = shadowOf(connectivity)
        val info = ShadowWifiInfo.newInstance()
        if (ap == null) {
            cm.setActiveNetworkInfo(null)
            shadowOf(wifi).setConnectionInfo(info)
            return
        }
        shadowOf(info).apply {
            setSSID("\"${ap.ssid}\"")
            setBSSID(ap.scanResult.BSSID)
            setRssi(ap.level)
            setFrequency(ap.scanResult.frequency)
            setLinkSpeed(ap.linkSpeed)
            setInetAddress(InetAddress.getByName(address))
        }
        shadowOf(wifi).setConnectionInfo(info)
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
    }

    /**
     * The radio's side, called as time passes: reports a radio switched on or off, and answers each
     * new connection request: a network in range with the suggested password is joined, any
     * other request is refused.
     */
    fun answerRadio() {
        val on = wifi.isWifiEnabled
        if (radioOn != null && on != radioOn) {
            radioOn = on
            showRadio(on)
            app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_WIFI_STATE, if (on) WifiManager.WIFI_STATE_ENABLED else WifiManager.WIFI_STATE_DISABLED))
        }
        for (callback in shadowOf(connectivity).networkCallbacks.filter { requests.add(it) }) {
            val wanted = wifi.networkSuggestions.lastOrNull()
            val ap = accessPoints.firstOrNull {
                on && it.ssid == wanted?.ssid?.trim('"') && it.password == (wanted.passphrase?.trim('"') ?: "")
            }
            if (ap == null) {
                callback.onUnavailable()
                continue
            }
            joined = ap
            showRadio(on)
            callback.onAvailable(connectivity.activeNetwork)
            app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        }
    }

    /** Install commits and uninstall requests the system has not answered yet. */
    private val answered = mutableSetOf<IntentSender>()

    /**
     * The system installer's side: installs each committed session's APK (refusing one that does
     * not parse) and removes each package asked to be uninstalled, then sends the status and the
     * package broadcast.
     */
    fun answerInstaller() {
        for ((receiver, bytes) in SessionShadow.commits.filterKeys { answered.add(it) }) {
            val apk = File.createTempFile("session", ".apk").apply { writeBytes(bytes.toByteArray()) }
            val info = parseApk(apk)
            if (info == null) {
                sendStatus(receiver, PackageInstaller.STATUS_FAILURE_INVALID, "INSTALL_PARSE_FAILED_NOT_APK", null)
                continue
            }
            install(info.packageName, info.versionName, info.longVersionCode)
            sendStatus(receiver, PackageInstaller.STATUS_SUCCESS, null, info.packageName)
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", info.packageName, null)))
        }
        val installer = shadowOf(app.packageManager.packageInstaller)
        for (pkg in app.packageManager.getInstalledPackages(0).map { it.packageName }) {
            val receiver = installer.getLastUninstalledStatusReceiver(pkg) ?: continue
            if (!answered.add(receiver)) continue
            uninstall(pkg)
            sendStatus(receiver, PackageInstaller.STATUS_SUCCESS, null, pkg)
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", pkg, null)))
        }
    }

    private fun sendStatus(receiver: IntentSender, status: Int, message: String?, pkg: String?) {
        val extras = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg)
        receiver.sendIntent(app, 0, extras, null, null)
    }
}

/**
 * Device-owner state with the platform's clearDeviceOwnerApp, which Robolectric lacks: the owner
 * gives ownership up, unless [refuseClear] makes the system refuse, as it does any other caller.
 */
@Implements(DevicePolicyManager::class)
class DevicePolicyShadow : ShadowDevicePolicyManager() {
    @Implementation
    fun clearDeviceOwnerApp(packageName: String) {
        if (refuseClear || !isDeviceOwnerApp(packageName)) throw SecurityException("$packageName may not clear the device owner")
        setDeviceOwner(null)
    }

    companion object {
        var refuseClear = false
    }
}

/** The platform's APK parser, which Robolectric lacks (it answers null): see [Host.parseApk]. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ApkParserShadow : ShadowApplicationPackageManager() {
    @Implementation
    public override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        Host.parseApk(File(archiveFilePath))
}

/**
 * A PackageInstaller session that keeps what the app writes and leaves the commit to the system
 * ([Host.answerInstaller]); Robolectric's own drops the bytes and succeeds at once, without a status.
 */
@Implements(PackageInstaller.Session::class)
class SessionShadow : ShadowPackageInstaller.ShadowSession() {
    @RealObject
    private lateinit var session: PackageInstaller.Session

    @Implementation
    public override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        ByteArrayOutputStream().also { written[session] = it }

    @Implementation
    public override fun commit(statusReceiver: IntentSender) {
        commits[statusReceiver] = written.remove(session) ?: ByteArrayOutputStream()
    }

    companion object {
        private val written = ConcurrentHashMap<PackageInstaller.Session, ByteArrayOutputStream>()
        val commits = ConcurrentHashMap<IntentSender, ByteArrayOutputStream>()
    }
}
