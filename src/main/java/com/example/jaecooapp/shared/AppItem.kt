package com.example.jaecooapp.shared

/**
 * One App Store catalog entry, from /api/apps.json or the built-in fallback list. The screen and
 * the adapter change the `var` fields in place as the installed state and downloads move on.
 */
data class AppItem(
    val id: String,
    val name: String,
    val description: String,
    /** Absolute, or relative to the catalog server's base URL; empty for none. */
    val iconUrl: String,
    var isInstalled: Boolean,
    val category: String,
    val version: String,
    val packageName: String,
    /** Absolute, or relative to the catalog server's base URL. */
    val downloadUrl: String,
    /** Display size such as "22.8 MB". */
    val fileSize: String,
    /** versionName of the installed package; null when not installed. */
    var installedVersion: String? = null,
    var hasUpdate: Boolean = false,
    var isDownloading: Boolean = false,
    /** 0..100 while [isDownloading]. */
    var downloadProgress: Int = 0,
)
