package com.example.jaecooapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import com.example.jaecooapp.shared.AppItem
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Shows an App Store row's icon: a bundled one at once, then the entry's iconUrl once loaded.
 */
object AppIconLoader {

    /** Loaded icons by full URL, so a rebind sets them without fetching again. */
    private val cache = LruCache<String, Bitmap>(64)

    /** Bundled icons for the apps of AppStoreFragment's fallback list, by app id. */
    private val bundled = mapOf(
        "microg-re" to R.drawable.ic_app_microg,
        "morphe-youtube" to R.drawable.ic_app_youtube,
        "google-maps" to R.drawable.ic_app_maps,
        "apkpure" to R.drawable.ic_app_apkpure,
        "vietmap-live" to R.drawable.ic_app_vietmap,
    )

    /**
     * Sets [app]'s bundled icon (the generic app icon for unknown apps) on [imageView], then loads
     * its iconUrl (absolute, or relative to [serverBaseUrl]) off the main thread. The loaded icon
     * is set only while the view's tag still names [app]; a failed load leaves the bundled icon.
     */
    fun loadAppIcon(imageView: ImageView, app: AppItem, serverBaseUrl: String) {
        imageView.tag = app.id
        val url = when {
            app.iconUrl.isEmpty() -> null
            app.iconUrl.startsWith("http") -> app.iconUrl
            else -> serverBaseUrl.trimEnd('/') + "/" + app.iconUrl.trimStart('/')
        }
        url?.let { cache.get(it) }?.let { imageView.setImageBitmap(it); return }
        imageView.setImageResource(bundled[app.id] ?: R.drawable.ic_app_logo)
        if (url == null) return
        thread {
            var conn: HttpURLConnection? = null
            val bmp = try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    conn.inputStream.use { BitmapFactory.decodeStream(it) }
                } else null
            } catch (_: Exception) {
                null
            } finally {
                conn?.disconnect()
            } ?: return@thread
            cache.put(url, bmp)
            imageView.post { if (imageView.tag == app.id) imageView.setImageBitmap(bmp) }
        }
    }
}
