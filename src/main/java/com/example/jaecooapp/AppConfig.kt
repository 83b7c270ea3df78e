package com.example.jaecooapp

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.ParcelFileDescriptor
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.pm.PackageInfoCompat
import java.util.Locale

/**
 * The app's stored settings, all in one SharedPreferences file ([PREFS_NAME]), and the small
 * helpers the screens share.
 */
object AppConfig {

    const val PREFS_NAME = "jaecoo_prefs"
    /** Catalog server base URL; unset means [DEFAULT_SERVER_URL]. */
    const val KEY_SERVER_URL = "server_url"
    private const val KEY_THEME = "theme_mode"
    private const val KEY_LANGUAGE = "language_mode"
    private const val KEY_KEEP_SCREEN_ON = "keep_screen_on"
    private const val KEY_AUTO_CHECK_OTA = "auto_check_ota"
    /** The emulator's host address, the fallback AppStoreFragment also uses. */
    private const val DEFAULT_SERVER_URL = "http://10.0.2.2:4321"

    enum class ThemeMode { SYSTEM, LIGHT, DARK }

    /** Each language's locale; SYSTEM has none and follows the device. */
    enum class LanguageMode(val tag: String?) {
        SYSTEM(null), VIETNAMESE("vi"), ENGLISH("en"), INDONESIAN("in"), THAI("th"), PORTUGUESE("pt")
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getThemeMode(context: Context): ThemeMode =
        ThemeMode.values().firstOrNull { it.name == prefs(context).getString(KEY_THEME, null) } ?: ThemeMode.SYSTEM

    /** Stores [mode] and applies it at once (AppCompat recreates the open activities). */
    fun setThemeMode(context: Context, mode: ThemeMode) {
        prefs(context).edit().putString(KEY_THEME, mode.name).apply()
        applyStoredThemeMode(context)
    }

    fun applyStoredThemeMode(context: Context) {
        AppCompatDelegate.setDefaultNightMode(
            when (getThemeMode(context)) {
                ThemeMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
            }
        )
    }

    fun getLanguageMode(context: Context): LanguageMode =
        LanguageMode.values().firstOrNull { it.name == prefs(context).getString(KEY_LANGUAGE, null) } ?: LanguageMode.SYSTEM

    /** Stores [mode]; when [context] is an activity, it switches to the language at once. */
    fun setLanguageMode(context: Context, mode: LanguageMode) {
        prefs(context).edit().putString(KEY_LANGUAGE, mode.name).apply()
        (context as? Activity)?.let { applyStoredLanguageMode(it) }
    }

    /**
     * Makes [activity]'s resources use the stored language (SYSTEM: the device's own). Before
     * setContentView the new configuration is all that is needed; an activity that already shows
     * its views in another language is recreated.
     */
    fun applyStoredLanguageMode(activity: Activity) {
        val wanted = getLanguageMode(activity).tag?.let { Locale(it) }
            ?: Resources.getSystem().configuration.locales[0]
        val res = activity.resources
        if (res.configuration.locales[0] == wanted) return
        val config = Configuration(res.configuration)
        config.setLocale(wanted)
        @Suppress("DEPRECATION")
        res.updateConfiguration(config, res.displayMetrics)
        if (activity.window?.peekDecorView() != null) activity.recreate()
    }

    fun isKeepScreenOnEnabled(context: Context) = prefs(context).getBoolean(KEY_KEEP_SCREEN_ON, false)

    fun setKeepScreenOnEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_KEEP_SCREEN_ON, enabled).apply()

    fun isAutoCheckOtaEnabled(context: Context) = prefs(context).getBoolean(KEY_AUTO_CHECK_OTA, true)

    fun setAutoCheckOtaEnabled(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_AUTO_CHECK_OTA, enabled).apply()

    @Suppress("DEPRECATION")
    private fun packageInfo(context: Context) = context.packageManager.getPackageInfo(context.packageName, 0)

    fun getAppVersionName(context: Context): String = packageInfo(context).versionName ?: ""

    fun getAppVersionCode(context: Context): Long = PackageInfoCompat.getLongVersionCode(packageInfo(context))

    /** The catalog server base URLs to try in order, without a trailing slash. */
    fun getCandidateUrls(context: Context): List<String> =
        listOf(prefs(context).getString(KEY_SERVER_URL, null)?.trimEnd('/')?.ifBlank { null } ?: DEFAULT_SERVER_URL)

    /** The device's home-screen wallpaper, or null when none is set or it can't be read. */
    fun getCurrentWallpaperBitmap(context: Context): Bitmap? = try {
        WallpaperManager.getInstance(context).getWallpaperFile(WallpaperManager.FLAG_SYSTEM)
            ?.let { pfd -> ParcelFileDescriptor.AutoCloseInputStream(pfd).use { BitmapFactory.decodeStream(it) } }
    } catch (_: Exception) {
        null
    }

    private fun cacheDirs(context: Context) = listOfNotNull(context.cacheDir, context.externalCacheDir)

    /** Bytes of every file under the app's cache folders. */
    fun calculateCacheSizeBytes(context: Context): Long =
        cacheDirs(context).sumOf { dir -> dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } }

    /** Empties the app's cache folders; true when nothing is left in them. */
    fun clearAppCache(context: Context): Boolean = cacheDirs(context).all { dir ->
        dir.listFiles()?.forEach { it.deleteRecursively() }
        dir.listFiles().isNullOrEmpty()
    }

    /** e.g. 512 → "512 B", 1536 → "1.5 KB"; one decimal above bytes, in B, KB, MB or GB. */
    fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < 2) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, listOf("KB", "MB", "GB")[unit])
    }
}
