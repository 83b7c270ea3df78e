/*
 * Shows a catalog of installable apps in a list. The catalog is fetched as JSON from the first
 * candidate server that answers, or taken from a built-in list when none does. Each entry is
 * checked against PackageManager so its row offers install, update or launch, and a package
 * broadcast receiver plus onResume keep that status current. A row tap downloads the APK on a
 * worker thread into the cache directory, following redirects and reporting percent progress, then
 * passes the file to ApkInstaller; uninstall goes through a confirm dialog and ApkUninstaller.
 * Worker threads post results back through a UiWork that is created per view and closed in
 * onDestroyView.
 */
package com.example.jaecooapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.jaecooapp.shared.AppItem
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray

class AppStoreFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var statusText: TextView
    /**
     * Created on the first load and reused afterwards; later loads only push a new list and base
     * URL into it.
     */
    private var appAdapter: AppAdapter? = null

    /**
     * Worker threads post their UI updates through this. It is replaced in onViewCreated because
     * onDestroyView closes the previous one.
     */
    private var ui = UiWork()
    /**
     * The list the adapter shows. Its AppItem objects are mutated in place by
     * refreshInstalledStatus and the download code, then the same list is resubmitted.
     */
    private var allApps: List<AppItem> = emptyList()
    /**
     * Prefix for relative downloadUrl values. It is overwritten only after a live fetch succeeds,
     * so offline entries with relative paths resolve against the last live server or this initial
     * value.
     */
    private var currentServerBaseUrl: String = "https://catalog.example"

    private val shell: ShellActivity get() = requireActivity() as ShellActivity

    private val packageChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only refresh when the changed package is one of the listed apps.
            val pkg = intent.data?.schemeSpecificPart ?: return
            if (allApps.isEmpty()) return
            if (allApps.none { it.packageName == pkg }) return
            refreshInstalledStatus(allApps)
            appAdapter?.submitList(allApps)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_app_store, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh instance per view is needed because the one from the previous view was closed in
        // onDestroyView.
        ui = UiWork()

        recyclerView = view.findViewById(R.id.recyclerView)
        progressBar = view.findViewById(R.id.progressBar)
        statusText = view.findViewById(R.id.statusText)

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Paired with the unregister call in onDestroyView, so the receiver is registered only
        // while a view exists.
        registerPackageChangeReceiver()

        view.findViewById<View>(R.id.btnAppStoreBack).setOnClickListener { shell.openTab(SidebarNav.Destination.HOME) }

        view.findViewById<View>(R.id.btnRefreshApps).setOnClickListener { loadAppsFromServer() }

        // Tapping the status line retries the fetch, the same as the refresh button.
        statusText.setOnClickListener { loadAppsFromServer() }

        loadAppsFromServer()
    }

    override fun onResume() {
        super.onResume()
        // The user may have just uninstalled / installed something; re-check.
        if (allApps.isNotEmpty()) {
            refreshInstalledStatus(allApps)
            appAdapter?.submitList(allApps)
        }
    }

    /**
     * Tries each candidate base URL in order on a worker thread, requesting <base>/api/apps.json
     * with 2.5 s connect and read timeouts. The first HTTP 200 whose body parses wins and stops
     * the loop. Any exception, including malformed JSON thrown from parseAppsJson, and any non-200
     * status moves on to the next candidate. With three unreachable candidates, roughly three
     * connect timeouts pass before the offline list appears.
     */
    private fun loadAppsFromServer() {
        progressBar.visibility = View.VISIBLE
        statusText.text = getString(R.string.loading_apps)

        // Read before the worker starts, so the thread does not touch the fragment's context.
        val candidates = AppConfig.getCandidateUrls(requireContext())
        thread {
            var fetchedApps: List<AppItem>? = null
            var usedBaseUrl: String? = null

            for (baseUrl in candidates) {
                var connection: HttpURLConnection? = null
                try {
                    val url = URL("$baseUrl/api/apps.json")
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 2500
                    connection.readTimeout = 2500
                    connection.setRequestProperty("Accept", "application/json")

                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        val inputStream = connection.inputStream
                        val content = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }
                        fetchedApps = parseAppsJson(content)
                        usedBaseUrl = baseUrl
                        break
                    }
                } catch (_: Exception) {
                } finally {
                    // Runs on every path, including the break after a success, so each candidate's
                    // connection is closed.
                    connection?.disconnect()
                }
            }

            // Both outcomes end in setupAdapter. A valid but empty server list counts as a failure
            // and shows the offline list.
            ui.onUi {
                progressBar.visibility = View.GONE
                if (fetchedApps != null && fetchedApps.isNotEmpty()) {
                    // usedBaseUrl and fetchedApps are assigned together, so the value after ?: is
                    // not reached when this branch runs.
                    currentServerBaseUrl = usedBaseUrl ?: "http://10.0.2.2:4321"
                    statusText.text = "● Live Feed (${fetchedApps.size} apps)"
                    statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_success))
                    setupAdapter(fetchedApps)
                } else {
                    statusText.text = getString(R.string.app_store_offline_mode, getString(R.string.server_error))
                    statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_warning))
                    // Built-in catalog used when no candidate returned a non-empty list. Its
                    // relative paths depend on currentServerBaseUrl, which this branch leaves
                    // unchanged.
                    val fallbackApps = listOf(
                        AppItem("microg-re", "MicroG RE", getString(R.string.fallback_desc_microg), "/icons/microg-re.webp", false, "Google Services", "7.1.0", "app.revanced.android.gms", "https://github.com/vancedto/vanced.to/releases/download/2026-36/vanced.to_vanced_microgre_v7.1.0.apk", "107 MB"),
                        AppItem("morphe-youtube", "Morphe YouTube", getString(R.string.fallback_desc_youtube), "/icons/morphe-youtube.webp", false, "Media & Video", "21.07.247", "com.google.android.youtube", "https://github.com/vancedto/vanced.to/releases/download/2026-36/vanced.to_morphe_com.google.android.youtube_arm64v8a_v21.07.247_cli1.15.1.3_p1.42.0.4.apk", "177 MB"),
                        AppItem("google-maps", "Google Maps", getString(R.string.fallback_desc_maps), "/icons/maps.png", false, "Navigation", "26.35.03.969485213", "com.google.android.apps.maps", "https://d.apkpure.com/b/APK/com.google.android.apps.maps?version=latest", "287 MB"),
                        AppItem("apkpure", "APKPure", getString(R.string.fallback_desc_apkpure), "/icons/apkpure.png", false, "App Store", "3.20.7803", "com.apkpure.aegon", "/apks/apkpure.apk", "22.8 MB"),
                        AppItem("vietmap-live", "VIETMAP LIVE", getString(R.string.fallback_desc_vietmap), "/icons/vietmap.png", false, "Navigation", "3.4.0", "vn.vietmap.live", "https://d.apkpure.com/b/XAPK/vn.vietmap.live?version=latest", "161 MB")
                    )
                    setupAdapter(fallbackApps)
                }
            }
        }
    }

    /**
     * Stores the list and refreshes installed state before anything is bound, so the first render
     * already shows correct labels. It creates the adapter only once, wiring a tap to
     * handleAppAction and an uninstall to confirmUninstall; after that it updates the existing
     * adapter.
     */
    private fun setupAdapter(apps: List<AppItem>) {
        allApps = apps
        refreshInstalledStatus(apps)
        if (appAdapter == null) {
            appAdapter = AppAdapter(allApps, currentServerBaseUrl) { app ->
                handleAppAction(app)
            }
            appAdapter?.onAppUninstall = { app -> confirmUninstall(app) }
            recyclerView.adapter = appAdapter
        } else {
            appAdapter?.serverBaseUrl = currentServerBaseUrl
            appAdapter?.submitList(allApps)
        }
    }

    /**
     * Re-reads PackageManager for every catalog entry so the Install / Update /
     * Uninstall labels reflect reality (not just the JSON `isInstalled` field).
     * Mutates [AppItem.isInstalled], [AppItem.installedVersion] and
     * [AppItem.hasUpdate] in place.
     */
    private fun refreshInstalledStatus(apps: List<AppItem>) {
        // Example: catalog version 3.4.0 with installed 3.3.9 gives isInstalled true,
        // installedVersion 3.3.9 and hasUpdate true. The same entry with 3.4.0 installed gives
        // hasUpdate false.
        val pm = requireContext().packageManager
        apps.forEach { app ->
            if (app.packageName.isEmpty()) {
                app.isInstalled = false
                app.installedVersion = null
                app.hasUpdate = false
                return@forEach
            }

            val info: PackageInfo? = try {
                // The PackageInfoFlags overload exists from Android 13; older versions use the
                // int-flag overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(
                        app.packageName, PackageManager.PackageInfoFlags.of(0)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(app.packageName, 0)
                }
            } catch (_: PackageManager.NameNotFoundException) {
                // A missing package is an expected case, not an error.
                null
            }

            if (info != null) {
                app.isInstalled = true
                // A null versionName becomes empty, which turns hasUpdate off for that entry.
                val versionName = info.versionName ?: ""
                app.installedVersion = versionName
                app.hasUpdate = app.version.isNotEmpty() &&
                    versionName.isNotEmpty() &&
                    isVersionNewer(app.version, versionName)
            } else {
                // No package info; treat it as installed only if it can be launched.
                app.isInstalled = pm.getLaunchIntentForPackage(app.packageName) != null
                app.installedVersion = null
                app.hasUpdate = false
            }
        }
    }

    /**
     * Decides per tap. An entry that is not installed or has an update is downloaded. An
     * installed, current entry is launched, and otherwise only a toast is shown. Example:
     * isInstalled true, hasUpdate false and a null launch intent ends at the opening toast.
     */
    private fun handleAppAction(app: AppItem) {
        if (app.hasUpdate || !app.isInstalled) {
            if (app.downloadUrl.isNotEmpty()) {
                downloadAndInstallApk(app)
            } else {
                toast(getString(R.string.appstore_no_download_url, app.name), JaecooToast.Kind.ERROR)
            }
            return
        }

        // Installed + up-to-date → launch via PackageManager.
        if (app.packageName.isNotEmpty()) {
            val launchIntent = requireContext().packageManager.getLaunchIntentForPackage(app.packageName)
            if (launchIntent != null) {
                startActivity(launchIntent)
                return
            }
        }
        toast(getString(R.string.appstore_opening_app, app.name))
    }

    /**
     * A package name is required because the uninstall works on it. The actual removal starts only
     * from the dialog's confirm callback.
     */
    private fun confirmUninstall(app: AppItem) {
        if (app.packageName.isEmpty()) {
            toast(getString(R.string.appstore_unknown_package, app.name), JaecooToast.Kind.ERROR)
            return
        }
        JaecooDialogs.confirm(
            context = requireContext(),
            title = R.string.uninstall_confirm_title,
            message = getString(R.string.uninstall_confirm_message, app.name),
            positive = R.string.uninstall_confirm_ok,
            negative = R.string.uninstall_cancel,
            icon = R.drawable.ic_delete,
            destructive = true,
            onConfirm = { performUninstall(app) },
        ).show()
    }

    /**
     * The uninstall call runs off the main thread with the application context, and its result
     * comes back through ui. Only Uninstalled refreshes the rows here. Launched leaves the refresh
     * to the package receiver, and Failed shows the message in a long toast.
     */
    private fun performUninstall(app: AppItem) {
        toast(getString(R.string.uninstalling, app.name))
        val appCtx = requireContext().applicationContext
        thread {
            val result = ApkUninstaller.uninstall(appCtx, app.packageName)
            ui.onUi {
                when (result) {
                    is ApkUninstaller.Result.Uninstalled -> {
                        toast(getString(R.string.uninstall_done, app.name), JaecooToast.Kind.SUCCESS)
                        refreshInstalledStatus(allApps)
                        appAdapter?.submitList(allApps)
                    }
                    is ApkUninstaller.Result.Launched -> {
                        // System prompt was raised; the receiver will pick up
                        // PACKAGE_REMOVED and refresh the row automatically.
                    }
                    is ApkUninstaller.Result.Failed -> {
                        toast(getString(R.string.uninstall_failed, app.name, result.message),
                            JaecooToast.Kind.ERROR, JaecooToast.Duration.LONG)
                    }
                }
            }
        }
    }

    private fun downloadAndInstallApk(app: AppItem) {
        // Stops a second download of the same item. The flag is cleared only in the final UI
        // callback, whatever the outcome.
        if (app.isDownloading) return

        app.isDownloading = true
        app.downloadProgress = 0
        // Shows the row's progress at 0 right away, before any network work.
        appAdapter?.notifyAppProgress(app.id, 0, true)

        val fullUrl = if (app.downloadUrl.startsWith("http")) {
            app.downloadUrl
        } else {
            "$currentServerBaseUrl${app.downloadUrl}"
        }

        val actionLabel = getString(if (app.hasUpdate) R.string.update_app else R.string.install)
        toast(getString(R.string.appstore_downloading_to_action, app.name, actionLabel.lowercase()))

        // The worker uses the application context, since the fragment may be detached before the
        // download ends.
        val appCtx = requireContext().applicationContext
        thread {
            var targetFile: File? = null
            var connection: HttpURLConnection? = null
            try {
                var redirectUrl = fullUrl
                var redirectCount = 0
                // Follows up to five 301, 302, 303, 307 or 308 responses by hand. Each one uses
                // the Location header as the next URL and closes the previous connection. A
                // redirect without Location, or any other status, leaves the loop with that
                // connection.
                while (redirectCount < 5) {
                    val url = URL(redirectUrl)
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 15000
                    connection.readTimeout = 60000
                    connection.instanceFollowRedirects = true
                    connection.setRequestProperty("User-Agent", "JaecooApp/1.7.0")
                    val responseCode = connection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                        responseCode == 307 ||
                        responseCode == 308) {
                        val newUrl = connection.getHeaderField("Location")
                        connection.disconnect()
                        if (newUrl != null) {
                            redirectUrl = newUrl
                            redirectCount++
                            continue
                        }
                    }
                    break
                }

                // Anything other than 200 after the redirects yields no file, which the final
                // callback reports as a download failure.
                if (connection == null || connection.responseCode != HttpURLConnection.HTTP_OK) {
                    targetFile = null
                } else {
                    // contentLength is -1 when the server sends no length, so the catalog's
                    // fileSize text serves as an estimate. If that also fails to parse, totalBytes
                    // is 0 and no percent updates are sent.
                    val totalBytes = connection.contentLength.toLong().takeIf { it > 0 }
                        ?: parseEstimatedBytes(app.fileSize)

                    // The cache file name is the last path segment of the catalog URL without its
                    // query, e.g. /files/app.apk?v=2 gives app.apk. A URL without a slash falls
                    // back to <id>.apk, and a later download with the same name overwrites the
                    // earlier file.
                    val cacheFile = if (app.downloadUrl.contains("/")) {
                        app.downloadUrl.substringAfterLast("/").substringBefore("?")
                    } else {
                        "${app.id}.apk"
                    }
                    val destination = File(appCtx.cacheDir, cacheFile)
                    targetFile = destination

                    connection.inputStream.use { inputStream ->
                        FileOutputStream(destination).use { outputStream ->
                            val buffer = ByteArray(8192)
                            var downloadedBytes = 0L
                            var bytesRead: Int
                            var lastEmittedPercent = -1

                            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                                downloadedBytes += bytesRead
                                outputStream.write(buffer, 0, bytesRead)

                                if (totalBytes > 0) {
                                    // Example: 56,098,816 of 112,197,632 bytes gives 50. The clamp
                                    // keeps the value at 100 when the fileSize estimate is smaller
                                    // than the real file.
                                    val percent = (downloadedBytes * 100 / totalBytes).toInt().coerceIn(0, 100)
                                    // Throttle UI updates so we don't spam the main
                                    // thread on every 8KB chunk.
                                    if (percent != lastEmittedPercent) {
                                        // Percent takes at most 101 distinct values, so each
                                        // download posts at most 101 progress updates.
                                        lastEmittedPercent = percent
                                        ui.onUi { appAdapter?.notifyAppProgress(app.id, percent, true) }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A failure mid-stream drops the file reference, so a partly written file is not
                // passed to the installer.
                targetFile = null
            } finally {
                connection?.disconnect()
            }

            val resultFile = targetFile
            // Installation is also attempted on the worker thread, and only when the file exists;
            // null marks a failed download.
            val installerResult = if (resultFile != null && resultFile.exists()) {
                ApkInstaller.install(appCtx, resultFile)
            } else {
                null
            }

            // Clears the downloading flag and hides the progress before reporting, so the row can
            // be tapped again whether the install worked or not.
            ui.onUi {
                app.isDownloading = false
                app.downloadProgress = 0
                appAdapter?.notifyAppProgress(app.id, 0, false)

                when (installerResult) {
                    is ApkInstaller.Result.Installed -> {
                        toast(R.string.appstore_device_owner_install_success, JaecooToast.Kind.SUCCESS)
                        // Refresh so "Install" / "Update" updates without a
                        // fragment reload.
                        refreshInstalledStatus(allApps)
                        appAdapter?.submitList(allApps)
                    }
                    is ApkInstaller.Result.Launched -> {
                        toast(R.string.installing_apk)
                    }
                    is ApkInstaller.Result.Failed -> {
                        toast(getString(R.string.appstore_install_error, installerResult.message),
                            JaecooToast.Kind.ERROR, JaecooToast.Duration.LONG)
                    }
                    else -> {
                        // Null means the download itself failed.
                        toast(R.string.appstore_download_failed, JaecooToast.Kind.ERROR)
                    }
                }
            }
        }
    }

    /**
     * Expects a top-level JSON array of objects. JSONArray or getJSONObject throws on malformed
     * input or a non-object element, and the fetch loop treats that as a failed candidate. Missing
     * fields get defaults, with id falling back to the index, so a third element without an id
     * gets "2". The parsed isInstalled is overwritten later by refreshInstalledStatus.
     */
    private fun parseAppsJson(jsonString: String): List<AppItem> {
        val resultList = mutableListOf<AppItem>()
        val array = JSONArray(jsonString)
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            resultList.add(
                AppItem(
                    id = obj.optString("id", i.toString()),
                    name = obj.optString("name", "Unknown App"),
                    description = obj.optString("description", ""),
                    iconUrl = obj.optString("iconUrl", ""),
                    isInstalled = obj.optBoolean("isInstalled", false),
                    category = obj.optString("category", ""),
                    version = obj.optString("version", ""),
                    packageName = obj.optString("packageName", ""),
                    downloadUrl = obj.optString("downloadUrl", ""),
                    fileSize = obj.optString("fileSize", "")
                )
            )
        }
        return resultList
    }

    override fun onDestroyView() {
        try {
            // Undoes the registration made in onViewCreated, then the ui created there is closed.
            requireContext().unregisterReceiver(packageChangeReceiver)
        } catch (_: IllegalArgumentException) {
            // Already unregistered (or never registered).
        }
        ui.close()
        super.onDestroyView()
    }

    /**
     * The package data scheme is needed for these add, replace and remove broadcasts to match at
     * all. From Android 13 the exported flag is passed explicitly; older versions use the
     * two-argument call.
     */
    private fun registerPackageChangeReceiver() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED)
            addDataScheme("package")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(
                packageChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            requireContext().registerReceiver(packageChangeReceiver, filter)
        }
    }

    companion object {
        /**
         * Returns `true` iff [serverVer] is newer than [installedVer].
         * Alphanumeric segments are compared numerically when both are
         * numbers and case-insensitively otherwise. String equality is
         * treated as "not newer".
         */
        fun isVersionNewer(serverVer: String, installedVer: String): Boolean {
            // Both inputs are trimmed and lose a leading v or V. An empty side, or a match that
            // ignores case, returns false.
            val s = serverVer.trim().removePrefix("v").removePrefix("V")
            val i = installedVer.trim().removePrefix("v").removePrefix("V")
            if (s.isEmpty() || i.isEmpty()) return false
            if (s.equals(i, ignoreCase = true)) return false

            // Splitting on any run of non-alphanumeric characters gives the segments, e.g.
            // 21.07.247 becomes [21, 07, 247]. The shorter list is padded with "0" in the loop.
            val sParts = s.split(Regex("[^0-9a-zA-Z]+")).filter { it.isNotEmpty() }
            val iParts = i.split(Regex("[^0-9a-zA-Z]+")).filter { it.isNotEmpty() }

            val max = maxOf(sParts.size, iParts.size)
            // Compares segment by segment and returns at the first difference. v1.10 against 1.9
            // compares 10 > 9, true. 1.2 against 1.2.0 pads to 0 = 0, false. 1.2.1 against 1.2
            // gives 1 > 0, true. 2.0b against 2.0a compares 0b and 0a as text, true.
            for (k in 0 until max) {
                val a = sParts.getOrNull(k) ?: "0"
                val b = iParts.getOrNull(k) ?: "0"
                // Parsing as numbers ignores leading zeros, so 07 and 7 count as equal.
                val na = a.toLongOrNull()
                val nb = b.toLongOrNull()
                if (na != null && nb != null) {
                    if (na > nb) return true
                    if (na < nb) return false
                } else {
                    val cmp = a.compareTo(b, ignoreCase = true)
                    if (cmp > 0) return true
                    if (cmp < 0) return false
                }
            }
            return false
        }

        /**
         * Turns a size label into bytes with 1024-based units, keeping only digits and dots before
         * parsing. 107 MB gives 107 × 1,048,576 = 112,197,632, and 22.8 MB gives 23,907,532 after
         * truncation. Empty text, or a number with two dots, yields 0; a bare number counts as
         * megabytes.
         */
        fun parseEstimatedBytes(fileSizeStr: String): Long {
            val str = fileSizeStr.trim().uppercase()
            val numberStr = str.replace("[^0-9.]".toRegex(), "")
            val numberVal = numberStr.toDoubleOrNull() ?: return 0
            val multiplier = when {
                str.contains("GB") -> 1024 * 1024 * 1024
                str.contains("MB") -> 1024 * 1024
                str.contains("KB") -> 1024
                else -> 1024 * 1024 // Default assumed megabytes
            }
            return (numberVal * multiplier).toLong()
        }
    }
}
