/*
 * Applies the stored theme mode once at process start, before any activity is created.
 */
package com.example.jaecooapp

import android.app.Application

class JaecooApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppConfig.applyStoredThemeMode(this)
    }
}
