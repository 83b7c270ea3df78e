/*
 * Shows the settings screen for theme, language, keep-screen-on, cache, device-owner status and
 * over-the-air updates, and persists every choice through AppConfig. onViewCreated binds the
 * views, fills them from stored values and only then attaches listeners; onResume re-syncs the
 * switches and may start an update check the shell has queued. The update path runs in two steps:
 * checkOtaUpdate fetches version metadata on a worker thread and stores latestApkUrl, and the
 * download button then feeds that URL to downloadAndInstallOtaApk. That method streams the file to
 * the cache directory, verifies package name and signatures, and hands it to ApkInstaller. Worker
 * results reach the views only through the ui helper, which is closed in onDestroyView.
 */
package com.example.jaecooapp

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/** Phần Hệ thống (Cài đặt chung, OTA Update & Bộ nhớ đệm). */
class SystemFragment : Fragment() {

    /**
     * Worker threads post view updates through this helper. It is replaced in onViewCreated so
     * each view lifetime gets its own instance, and onDestroyView closes it.
     */
    private var ui = UiWork()

    /**
     * The cast throws ClassCastException if the fragment is hosted by any other activity, so this
     * fragment must live inside ShellActivity.
     */
    private fun getShell(): ShellActivity = requireActivity() as ShellActivity

    // UI Components
    private lateinit var tvCurrentVersion: TextView
    private lateinit var btnCheckOta: Button
    private lateinit var progressBarOta: ProgressBar
    private lateinit var tvOtaStatus: TextView
    private lateinit var containerUpdateAvailable: View
    private lateinit var tvNewVersionTitle: TextView
    private lateinit var tvOtaFileSize: TextView
    private lateinit var tvOtaReleaseDate: TextView
    private lateinit var tvOtaChangelog: TextView
    private lateinit var btnDownloadInstallOta: Button
    private lateinit var containerDownloadProgress: View
    private lateinit var pbDownloadProgress: ProgressBar
    private lateinit var tvDownloadPercent: TextView
    private lateinit var switchAutoCheckOta: SwitchCompat

    private lateinit var tvCacheSize: TextView
    private lateinit var btnClearCache: Button

    private lateinit var segThemeSystem: TextView
    private lateinit var segThemeLight: TextView
    private lateinit var segThemeDark: TextView

    private lateinit var spinnerLanguage: androidx.appcompat.widget.AppCompatSpinner
    /**
     * One spinner row: the stored language mode plus the localized title and subtitle shown for
     * it.
     */
    data class LanguageOption(val mode: AppConfig.LanguageMode, val title: String, val subtitle: String)
    /**
     * Renders the spinner in two layouts: the collapsed view shows only the title, and the
     * dropdown rows show title, subtitle and a check mark.
     */
    private class LanguageSpinnerAdapter(
        context: android.content.Context,
        private val items: List<LanguageOption>,
        var currentMode: AppConfig.LanguageMode
    ) : ArrayAdapter<LanguageOption>(context, 0, items) {
        /**
         * Reuses convertView when the spinner recycles a row and inflates the compact layout only
         * when no view is supplied.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_spinner_language_selected, parent, false)
            val item = getItem(position) ?: return view
            view.findViewById<TextView>(R.id.tvSelectedLanguage).text = item.title
            return view
        }

        /**
         * The check mark is visible only on the row whose mode equals currentMode. INVISIBLE
         * rather than GONE keeps its space, so every row lines up the same.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_spinner_language_dropdown, parent, false)
            val item = getItem(position) ?: return view
            view.findViewById<TextView>(R.id.tvDropdownTitle).text = item.title
            view.findViewById<TextView>(R.id.tvDropdownSubtitle).text = item.subtitle
            view.findViewById<ImageView>(R.id.ivDropdownCheck).visibility = if (item.mode == currentMode) View.VISIBLE else View.INVISIBLE
            return view
        }
    }

    private lateinit var switchKeepScreenOn: SwitchCompat

    private lateinit var tvSystemOs: TextView
    private lateinit var tvSystemDevice: TextView
    private lateinit var tvSystemPackage: TextView

    private lateinit var tvDeviceOwnerStatus: TextView
    private lateinit var btnClearDeviceOwner: Button

    /**
     * Guards against a second download while one is running. It is set and cleared only on the
     * main thread: here at the start, and in the ui.onUi block at the end.
     */
    private var isDownloading = false
    /**
     * Absolute APK URL from the last successful check, or null after a failed check; the download
     * button does nothing while it is null.
     */
    private var latestApkUrl: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_system, container, false)
    }

    /**
     * Order matters: initViews assigns the lateinit fields that the other two need. setupListeners
     * runs last, so the isChecked writes in loadInitialData do not fire the change listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ui = UiWork()

        initViews()
        loadInitialData()
        setupListeners()
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        // Setting isChecked fires the change listener only when the value actually differs. If
        // AppConfig changed elsewhere, the listener then writes the same value back and, for
        // keep-screen-on, reapplies the window flag.
        switchAutoCheckOta.isChecked = AppConfig.isAutoCheckOtaEnabled(requireContext())
        switchKeepScreenOn.isChecked = AppConfig.isKeepScreenOnEnabled(requireContext())
        updateDeviceOwnerStatus()

        // A check the shell has queued, for example before switching to this tab, runs when the
        // fragment becomes visible.
        if (getShell().consumePendingOtaCheck()) {
            checkOtaUpdate()
        }
    }

    /**
     * Looks up every view once and caches it in the lateinit fields. Theme and language setup run
     * here because they need their views bound first.
     */
    @SuppressLint("SetTextI18n")
    private fun initViews() {
        requireView().findViewById<View>(R.id.btnSettingsBack).setOnClickListener {
            getShell().openTab(SidebarNav.Destination.HOME)
        }

        tvCurrentVersion = requireView().findViewById(R.id.tvCurrentVersion)
        btnCheckOta = requireView().findViewById(R.id.btnCheckOta)
        progressBarOta = requireView().findViewById(R.id.progressBarOta)
        tvOtaStatus = requireView().findViewById(R.id.tvOtaStatus)
        containerUpdateAvailable = requireView().findViewById(R.id.containerUpdateAvailable)
        tvNewVersionTitle = requireView().findViewById(R.id.tvNewVersionTitle)
        tvOtaFileSize = requireView().findViewById(R.id.tvOtaFileSize)
        tvOtaReleaseDate = requireView().findViewById(R.id.tvOtaReleaseDate)
        tvOtaChangelog = requireView().findViewById(R.id.tvOtaChangelog)
        btnDownloadInstallOta = requireView().findViewById(R.id.btnDownloadInstallOta)
        containerDownloadProgress = requireView().findViewById(R.id.containerDownloadProgress)
        pbDownloadProgress = requireView().findViewById(R.id.pbDownloadProgress)
        tvDownloadPercent = requireView().findViewById(R.id.tvDownloadPercent)
        switchAutoCheckOta = requireView().findViewById(R.id.switchAutoCheckOta)

        tvCacheSize = requireView().findViewById(R.id.tvCacheSize)
        btnClearCache = requireView().findViewById(R.id.btnClearCache)

        // Theme
        segThemeSystem = requireView().findViewById(R.id.segThemeSystem)
        segThemeLight = requireView().findViewById(R.id.segThemeLight)
        segThemeDark = requireView().findViewById(R.id.segThemeDark)
        setupThemeSelector()

        // Language
        spinnerLanguage = requireView().findViewById(R.id.spinnerLanguage)
        setupLanguageSelector()

        // Display
        switchKeepScreenOn = requireView().findViewById(R.id.switchKeepScreenOn)

        tvSystemOs = requireView().findViewById(R.id.tvSystemOs)
        tvSystemDevice = requireView().findViewById(R.id.tvSystemDevice)
        tvSystemPackage = requireView().findViewById(R.id.tvSystemPackage)

        tvDeviceOwnerStatus = requireView().findViewById(R.id.tvDeviceOwnerStatus)
        btnClearDeviceOwner = requireView().findViewById(R.id.btnClearDeviceOwner)
    }

    /**
     * The clear button is shown only while the app is device owner, so it cannot be pressed when
     * there is nothing to clear.
     */
    @SuppressLint("SetTextI18n")
    private fun updateDeviceOwnerStatus() {
        val isOwner = DeviceOwnerManager.isDeviceOwner(requireContext())
        if (isOwner) {
            tvDeviceOwnerStatus.text = getString(R.string.device_owner_enabled)
            tvDeviceOwnerStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_emerald))
            btnClearDeviceOwner.visibility = View.VISIBLE
        } else {
            tvDeviceOwnerStatus.text = getString(R.string.device_owner_not_granted)
            tvDeviceOwnerStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary))
            btnClearDeviceOwner.visibility = View.GONE
        }
    }

    /**
     * Fills the static info: version, stored switch states, cache size, OS, device and package.
     * The keep-screen-on flag is applied to the window immediately so the stored setting takes
     * effect on open.
     */
    @SuppressLint("SetTextI18n")
    private fun loadInitialData() {
        val vName = AppConfig.getAppVersionName(requireContext())
        val vCode = AppConfig.getAppVersionCode(requireContext())
        tvCurrentVersion.text = getString(R.string.current_version_format, vName, vCode)

        switchAutoCheckOta.isChecked = AppConfig.isAutoCheckOtaEnabled(requireContext())
        val keepOn = AppConfig.isKeepScreenOnEnabled(requireContext())
        switchKeepScreenOn.isChecked = keepOn
        applyKeepScreenOn(keepOn)

        updateCacheSizeDisplay()

        // The label is built from the release string and SDK level; for example release 13 on API
        // 33 gives "Android 13 (API 33)" followed by the fixed suffix.
        tvSystemOs.text = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) • Jaecoo Cockpit OS"
        tvSystemDevice.text = "${Build.MANUFACTURER.uppercase()} ${Build.MODEL} (${Build.PRODUCT})"
        tvSystemPackage.text = requireContext().packageName

        updateDeviceOwnerStatus()
    }

    private fun setupListeners() {
        btnCheckOta.setOnClickListener { checkOtaUpdate() }
        // The button only acts once a check has stored latestApkUrl; before that, or after a
        // failed check, a click does nothing.
        btnDownloadInstallOta.setOnClickListener { latestApkUrl?.let { downloadAndInstallOtaApk(it) } }

        switchAutoCheckOta.setOnCheckedChangeListener { _, isChecked ->
            AppConfig.setAutoCheckOtaEnabled(requireContext(), isChecked)
        }

        switchKeepScreenOn.setOnCheckedChangeListener { _, isChecked ->
            AppConfig.setKeepScreenOnEnabled(requireContext(), isChecked)
            applyKeepScreenOn(isChecked)
        }

        // The size label is refreshed even when clearing reports false, so it always shows
        // whatever actually remains on disk.
        btnClearCache.setOnClickListener {
            val cleared = AppConfig.clearAppCache(requireContext())
            updateCacheSizeDisplay()
            if (cleared) toast(R.string.cache_cleared_success, JaecooToast.Kind.SUCCESS)
        }

        // The status view and button visibility are re-read from DeviceOwnerManager after the
        // attempt, so the UI matches the real state whether or not clearing succeeded.
        btnClearDeviceOwner.setOnClickListener {
            val cleared = DeviceOwnerManager.clearDeviceOwner(requireContext())
            updateDeviceOwnerStatus()
            if (cleared) {
                toast(R.string.device_owner_cleared_toast, JaecooToast.Kind.SUCCESS, JaecooToast.Duration.LONG)
            } else {
                toast(R.string.device_owner_clear_failed_toast, JaecooToast.Kind.ERROR, JaecooToast.Duration.LONG)
            }
        }
    }

    // ====== THEME SEGMENTED ======

    private fun setupThemeSelector() {
        // Highlights the stored mode before the click handlers are attached, so the first frame
        // already shows the right segment.
        highlightThemeSegment(AppConfig.getThemeMode(requireContext()))
        segThemeSystem.setOnClickListener { chooseTheme(AppConfig.ThemeMode.SYSTEM) }
        segThemeLight.setOnClickListener { chooseTheme(AppConfig.ThemeMode.LIGHT) }
        segThemeDark.setOnClickListener { chooseTheme(AppConfig.ThemeMode.DARK) }
    }

    /**
     * A repeated tap on the active segment returns early, so neither the highlight nor the stored
     * theme is written again.
     */
    private fun chooseTheme(mode: AppConfig.ThemeMode) {
        if (AppConfig.getThemeMode(requireContext()) == mode) return
        highlightThemeSegment(mode)
        AppConfig.setThemeMode(requireContext(), mode)
    }

    /**
     * Exactly one of the three segments matches the mode and gets the accent background and text
     * color; the other two are reset to transparent with secondary text.
     */
    private fun highlightThemeSegment(mode: AppConfig.ThemeMode) {
        mapOf(
            AppConfig.ThemeMode.SYSTEM to segThemeSystem,
            AppConfig.ThemeMode.LIGHT to segThemeLight,
            AppConfig.ThemeMode.DARK to segThemeDark,
        ).forEach { (m, tv) ->
            val active = m == mode
            tv.isSelected = active
            tv.setBackgroundResource(if (active) R.drawable.bg_button_accent else android.R.color.transparent)
            tv.setTextColor(ContextCompat.getColor(requireContext(), if (active) R.color.content_on_accent else R.color.content_secondary))
        }
    }

    // ====== LANGUAGE DROPDOWN ======
    private fun setupLanguageSelector() {
        // The selection and the adapter's check mark both start from the stored language.
        val currentMode = AppConfig.getLanguageMode(requireContext())
        val items = listOf(
            LanguageOption(AppConfig.LanguageMode.SYSTEM, getString(R.string.language_system), getString(R.string.language_system_sub)),
            LanguageOption(AppConfig.LanguageMode.VIETNAMESE, getString(R.string.language_vi), getString(R.string.language_vi_sub)),
            LanguageOption(AppConfig.LanguageMode.ENGLISH, getString(R.string.language_en), getString(R.string.language_en_sub)),
            LanguageOption(AppConfig.LanguageMode.INDONESIAN, getString(R.string.language_id), getString(R.string.language_id_sub)),
            LanguageOption(AppConfig.LanguageMode.THAI, getString(R.string.language_th), getString(R.string.language_th_sub)),
            LanguageOption(AppConfig.LanguageMode.PORTUGUESE, getString(R.string.language_pt), getString(R.string.language_pt_sub))
        )

        val adapter = LanguageSpinnerAdapter(requireContext(), items, currentMode)
        spinnerLanguage.adapter = adapter

        // indexOfFirst returns -1 if the stored mode is not in the list, and coerceAtLeast turns
        // that into row 0, the system option.
        val currentIdx = items.indexOfFirst { it.mode == currentMode }.coerceAtLeast(0)
        spinnerLanguage.setSelection(currentIdx, false)

        // The spinner delivers an onItemSelected for the initial selection after the listener is
        // attached. This flag swallows that first callback so opening the screen never counts as a
        // language change.
        var isFirstInit = true
        spinnerLanguage.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (isFirstInit) {
                    isFirstInit = false
                    return
                }
                val selected = items[position]
                // A callback for the language already stored is ignored, so re-selecting the
                // current row does not call setLanguageMode.
                if (selected.mode != AppConfig.getLanguageMode(requireContext())) {
                    chooseLanguage(selected.mode)
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
    }

    /**
     * Public entry point that writes the mode only when it differs from the stored one.
     */
    fun chooseLanguage(mode: AppConfig.LanguageMode) {
        if (AppConfig.getLanguageMode(requireContext()) == mode) return
        AppConfig.setLanguageMode(requireContext(), mode)
    }

    // ====== DISPLAY ======

    private fun applyKeepScreenOn(keepOn: Boolean) {
        // FLAG_KEEP_SCREEN_ON applies to the host activity's window, so the screen stays awake for
        // every screen in that activity, not just this one.
        if (keepOn) requireActivity().window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else requireActivity().window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // ====== STORAGE & OTA ======

    @SuppressLint("SetTextI18n")
    private fun updateCacheSizeDisplay() {
        // Reads the cache size on the calling thread and formats it through
        // AppConfig.formatFileSize.
        val bytes = AppConfig.calculateCacheSizeBytes(requireContext())
        tvCacheSize.text = getString(R.string.cache_size_format, AppConfig.formatFileSize(bytes))
    }

    /**
     * The progress bar is shown and the button disabled on the main thread before the worker
     * starts; both are restored in the ui.onUi block whatever the outcome.
     */
    @SuppressLint("SetTextI18n")
    private fun checkOtaUpdate() {
        progressBarOta.visibility = View.VISIBLE
        btnCheckOta.isEnabled = false
        tvOtaStatus.text = getString(R.string.checking_ota_update)
        tvOtaStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_cyan))
        // Version values and candidate URLs are read on the main thread, before the worker starts,
        // because the worker must not call requireContext.
        val currentVersionCode = AppConfig.getAppVersionCode(requireContext())
        val currentVersionName = AppConfig.getAppVersionName(requireContext())
        val candidates = AppConfig.getCandidateUrls(requireContext())

        thread {
            var latestVersion: JSONObject? = null
            var workingUrl: String? = null

            // Candidates are tried in order and the first one answering HTTP 200 with parseable
            // JSON wins. A non-200 status, a timeout or a JSON parse error moves on to the next
            // base URL.
            for (baseUrl in candidates) {
                var connection: HttpURLConnection? = null
                try {
                    val url = URL("$baseUrl/api/version.json")
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    // Each candidate waits at most 3 s to connect and 3 s between reads, so an
                    // unreachable host costs about 3 s before the next is tried.
                    connection.connectTimeout = 3000
                    connection.readTimeout = 3000
                    connection.setRequestProperty("Accept", "application/json")

                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                        latestVersion = JSONObject(responseText)
                        workingUrl = baseUrl
                        break
                    }
                } catch (e: Exception) {
                    // Fallback to next
                } finally {
                    // Runs after both success and failure, so the connection is released before
                    // the loop moves on or breaks.
                    connection?.disconnect()
                }
            }

            ui.onUi {
                progressBarOta.visibility = View.GONE
                btnCheckOta.isEnabled = true

                if (latestVersion != null) {
                    // Any missing field falls back to the fixed default given here. A missing
                    // versionCode becomes 1, so it counts as newer only if the installed code is 0
                    // or below.
                    val remoteVersionCode = latestVersion.optLong("versionCode", 1L)
                    val remoteVersionName = latestVersion.optString("versionName", "1.0.0")
                    val changelog = latestVersion.optString("releaseNotes", getString(R.string.ota_default_release_notes))
                    val releaseDate = latestVersion.optString("releaseDate", "2026-08-29")
                    val fileSize = latestVersion.optString("fileSize", "12.5 MB")
                    val apkUrl = latestVersion.optString("apkUrl", "/apks/jaecoo-app.apk")

                    // A value starting with "http" is used as is; anything else is treated as a
                    // path on the server that answered. For example, base B with "/apks/a.apk"
                    // gives "B/apks/a.apk".
                    latestApkUrl = if (apkUrl.startsWith("http")) apkUrl else "$workingUrl$apkUrl"

                    // Only versionCode decides: remote 12 against installed 11 shows the update
                    // card, and remote 11 or lower reports up to date. The version names are shown
                    // but never compared.
                    if (remoteVersionCode > currentVersionCode) {
                        tvOtaStatus.text = getString(R.string.ota_detected_new, workingUrl)
                        tvOtaStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_emerald))

                        tvNewVersionTitle.text = "JaecooApp v$remoteVersionName (Build $remoteVersionCode)"
                        tvOtaFileSize.text = getString(R.string.ota_file_size_format, fileSize)
                        tvOtaReleaseDate.text = getString(R.string.ota_release_date_format, releaseDate)
                        tvOtaChangelog.text = changelog

                        containerUpdateAvailable.visibility = View.VISIBLE
                    } else {
                        containerUpdateAvailable.visibility = View.GONE
                        tvOtaStatus.text = "● " + getString(R.string.ota_up_to_date, "v$currentVersionName")
                        tvOtaStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent_emerald))
                    }
                } else {
                    // Reached when every candidate failed. latestApkUrl is cleared so a later
                    // download click does nothing.
                    containerUpdateAvailable.visibility = View.GONE
                    latestApkUrl = null
                    tvOtaStatus.text = getString(R.string.ota_check_failed)
                    tvOtaStatus.setTextColor(ContextCompat.getColor(requireContext(), R.color.status_warning))
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun downloadAndInstallOtaApk(fullDownloadUrl: String) {
        // Runs on the main thread, so this check and the assignment below cannot race with another
        // click.
        if (isDownloading) return
        isDownloading = true
        btnDownloadInstallOta.isEnabled = false
        btnDownloadInstallOta.text = getString(R.string.ota_downloading_apk)
        containerDownloadProgress.visibility = View.VISIBLE
        pbDownloadProgress.progress = 0
        tvDownloadPercent.text = "0%"
        toast(R.string.ota_download_toast)

        // The worker uses the application context, since the fragment may be detached before the
        // download ends.
        val appCtx = requireContext().applicationContext
        // The worker writes the file, verifies it and calls the installer off the main thread;
        // only view updates go through ui.onUi.
        thread {
            var downloadedFile: File? = null
            var connection: HttpURLConnection? = null

            try {
                val url = URL(fullDownloadUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 8000
                connection.readTimeout = 15000

                // Always writes to the same name in the cache directory, so each download
                // overwrites the previous one.
                val outputFile = File(appCtx.cacheDir, "jaecoo-update.apk")

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // contentLength is -1 when the server sends no length. In that case no
                    // percentages are posted and the completeness check below is skipped.
                    val fileLength = connection.contentLength
                    var total: Long = 0L
                    connection.inputStream.use { input ->
                        FileOutputStream(outputFile).use { output ->
                            val data = ByteArray(4096)
                            var count: Int
                            var lastProgress = -1

                            while (input.read(data).also { count = it } != -1) {
                                total += count
                                output.write(data, 0, count)

                                if (fileLength > 0) {
                                    // Percent of bytes received: 2048 of 8192 gives 25. The Long
                                    // multiply avoids Int overflow before the division.
                                    val progress = (total * 100L / fileLength).toInt()
                                    // Posts to the UI only when the whole percent changes, so at
                                    // most 101 updates are queued however many 4 KB chunks arrive.
                                    if (progress != lastProgress) {
                                        lastProgress = progress
                                        ui.onUi {
                                            pbDownloadProgress.progress = progress
                                            tvDownloadPercent.text = "$progress%"
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With a known length, a short read (for example 8000 of 8192 bytes) leaves
                    // downloadedFile null and the download counts as failed.
                    if (fileLength <= 0 || total == fileLength.toLong()) {
                        downloadedFile = outputFile
                    }
                }
            } catch (e: Exception) {
                // Any network or file error leaves downloadedFile null, which leads to the failure
                // toast below.
                e.printStackTrace()
            } finally {
                connection?.disconnect()
            }

            // Network off the UI thread; install result drives the toast below.
            val result = downloadedFile
                ?.takeIf { f -> f.exists() && f.length() > 0L && isSignedAsInstalledApp(appCtx, f) }
                ?.let { ApkInstaller.install(appCtx, it) }

            // Resets the button and flag whatever the outcome. The bar is set to 100 even on
            // failure, and the cache label is refreshed because the APK now sits in the cache
            // directory.
            ui.onUi {
                isDownloading = false
                btnDownloadInstallOta.isEnabled = true
                btnDownloadInstallOta.text = getString(R.string.ota_btn_download_install)
                pbDownloadProgress.progress = 100
                tvDownloadPercent.text = "100%"
                updateCacheSizeDisplay()

                // A null result covers four cases: a non-200 response, an incomplete or empty
                // file, a signature mismatch and a thrown exception.
                when (result) {
                    is ApkInstaller.Result.Installed ->
                        toast(R.string.ota_silent_install_success, JaecooToast.Kind.SUCCESS)
                    is ApkInstaller.Result.Launched ->
                        toast(R.string.ota_download_success, JaecooToast.Kind.SUCCESS)
                    is ApkInstaller.Result.Failed ->
                        toast(getString(R.string.ota_install_failed, result.message), JaecooToast.Kind.ERROR, JaecooToast.Duration.LONG)
                    null ->
                        toast(R.string.ota_download_failed, JaecooToast.Kind.ERROR, JaecooToast.Duration.LONG)
                }
            }
        }
    }

    /** The downloaded package must be this app, signed with the same certificates as the installed build. */
    private fun isSignedAsInstalledApp(context: android.content.Context, apk: File): Boolean {
        // Any exception, such as an unreadable archive or a missing package, is treated as a
        // mismatch and returns false.
        return try {
            val pm = context.packageManager
            @Suppress("DEPRECATION")
            val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
            // An archive for a different package is rejected before its signatures are read.
            if (archive.packageName != context.packageName) return false
            @Suppress("DEPRECATION")
            val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val archiveSigs = archive.signatures?.toSet().orEmpty()
            @Suppress("DEPRECATION")
            val installedSigs = installed.signatures?.toSet().orEmpty()
            // Both certificate sets must be non-empty and identical, so an archive with no
            // signatures never passes, even against an installed build with none.
            archiveSigs.isNotEmpty() && archiveSigs == installedSigs
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The ui helper is closed before the view is torn down; a thread still running keeps posting
     * through this closed instance.
     */
    override fun onDestroyView() {
        ui.close()
        super.onDestroyView()
    }
}
