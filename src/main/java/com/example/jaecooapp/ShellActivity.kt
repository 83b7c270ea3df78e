package com.example.jaecooapp

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

/**
 * The single shell Activity. A sidebar switches, via show/hide fragment switching, between the
 * [SidebarNav.Destination] tabs (Home by default).
 *
 * Hiding inactive tabs (instead of replacing) keeps each tab's state, and with the
 * RESUMED/STARTED max-lifecycle only the visible tab is resumed.
 *
 * Handles its own BACK: if one of the other tabs is open, back returns to Home;
 * if Home is open, it lets the system handle the press.
 *
 * The user's own wallpaper renders behind the UI: [R.id.ivShellWallpaper] holds the current
 * wallpaper image or the gradient fallback, and [R.id.vShellWallpaperScrim] sits on top of it
 * while a wallpaper is shown. It is re-applied in [onResume].
 *
 * Also re-applies the user's **keep-screen-on** preference in [onResume] as
 * [android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON] (see [applyKeepScreenOn]).
 */
class ShellActivity : AppCompatActivity() {

    /**
     * HOME only until onCreate resolves the start tab from saved state or the intent.
     */
    private var current: SidebarNav.Destination = SidebarNav.Destination.HOME

    /** User's own wallpaper layer; shows the default gradient when no wallpaper is set. */
    private lateinit var wallpaper: ImageView

    /** Scrim over [wallpaper] so tab text stays legible against a busy photo. */
    private lateinit var scrim: View

    /**
     * Set by [openOtaUpdate], then read and cleared via [consumePendingOtaCheck].
     */
    private var pendingOtaCheck = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Apply the user's chosen language before inflating so every shell screen
        // resolves the matching strings.
        AppConfig.applyStoredLanguageMode(this)
        // Must follow applyStoredLanguageMode, or the inflated views would take strings from the
        // previous locale.
        setContentView(R.layout.activity_shell)

        wallpaper = findViewById(R.id.ivShellWallpaper)
        scrim = findViewById(R.id.vShellWallpaperScrim)

        // Restore the open tab across recreation, else use the tab from the intent.
        val start = savedInstanceState?.getString(STATE_TAB)
            ?.let { SidebarNav.Destination.fromTag(it) }
            ?: SidebarNav.Destination.fromTag(intent.getStringExtra(EXTRA_TAB))
        // The back callback reads current, so it must match the tab being shown from the first
        // frame.
        current = start
        // On recreation super.onCreate has already restored the added tab fragments, so showTab
        // finds them by tag instead of adding duplicates.
        showTab(start)

        // Own our BACK so a press from a tab returns to Home. From Home we hand the press
        // back to the system (disable ourselves, re-dispatch).
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (current != SidebarNav.Destination.HOME) {
                    showTab(SidebarNav.Destination.HOME)
                    return
                }
                // Disabled before re-dispatching; otherwise the dispatcher would hand the press
                // straight back to this callback. Enabled again after, for when the system only
                // sends the app to the background and the user comes back.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Pick up language / keep-screen-on / wallpaper changes.
        AppConfig.applyStoredLanguageMode(this)
        applyKeepScreenOn()
        applyWallpaper()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored as the tag string; fromTag turns null or an unknown value back into HOME.
        outState.putString(STATE_TAB, current.tag)
    }

    /** Let a tab fragment switch tabs. */
    fun openTab(destination: SidebarNav.Destination) = showTab(destination)

    /**
     * Jump to the System tab and flag a pending OTA check for it to pick up via
     * [consumePendingOtaCheck].
     */
    fun openOtaUpdate() {
        // Set before switching, so the flag is already true whenever the System tab reads it.
        pendingOtaCheck = true
        showTab(SidebarNav.Destination.SYSTEM)
    }

    /** Read-and-clear the pending OTA-check request (set by [openOtaUpdate]). */
    fun consumePendingOtaCheck(): Boolean {
        // Read-and-clear makes one openOtaUpdate yield exactly one true; a second call returns
        // false until the flag is set again.
        val pending = pendingOtaCheck
        pendingOtaCheck = false
        return pending
    }

    /**
     * Paint the current user wallpaper (or the default gradient when none is set) behind
     * the shell, and show/hide the scrim to match.
     */
    fun applyWallpaper() {
        // Null means no user wallpaper. The gradient is shown and the scrim is hidden, since it is
        // only needed over a photo.
        val bmp = AppConfig.getCurrentWallpaperBitmap(this)
        if (bmp != null) {
            wallpaper.setImageBitmap(bmp)
            scrim.visibility = View.VISIBLE
        } else {
            wallpaper.setImageResource(R.drawable.bg_app_gradient)
            scrim.visibility = View.GONE
        }
    }

    /**
     * Set or clear the [android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON] window flag
     * per the user's preference.
     */
    fun applyKeepScreenOn() {
        if (AppConfig.isKeepScreenOnEnabled(this)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun showTab(destination: SidebarNav.Destination) {
        // Show/hide switching, not replace(): tab fragments are added once (first visit)
        // and then only shown/hidden.
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        // Reuse the existing fragment when one is found, so each tab keeps its state. A new one is
        // created only on first visit.
        var target = fm.findFragmentByTag(destination.tag)
        if (target == null) {
            target = destination.newFragment()
            tx.add(R.id.shellContent, target, destination.tag)
        }
        // Show the target, hide the others; only the active tab is RESUMED, inactive tabs
        // are capped at STARTED.
        SidebarNav.Destination.values().forEach { dest ->
            val f = if (dest == destination) target else fm.findFragmentByTag(dest.tag) ?: return@forEach
            // Only the target may reach RESUMED. Every other added tab is hidden and capped at
            // STARTED, and tabs never added are skipped.
            if (dest == destination) {
                tx.show(f).setMaxLifecycle(f, Lifecycle.State.RESUMED)
            } else {
                tx.hide(f).setMaxLifecycle(f, Lifecycle.State.STARTED)
            }
        }
        // commit() runs asynchronously and throws IllegalStateException if called after
        // onSaveInstanceState, so tab switches must happen before state is saved.
        tx.commit()
        // Updated at once even though the transaction applies later, so back presses and saved
        // state see the new tab immediately.
        current = destination
        // Highlight the active sidebar tab.
        SidebarNav.bind(findViewById(R.id.sidebarNav), destination, ::showTab)
    }

    companion object {
        /** Pick the initially selected tab: "home" (default), "wifi", "apps", or "system". */
        const val EXTRA_TAB = "tab"
        /**
         * Key under which onSaveInstanceState stores the open tab's tag.
         */
        private const val STATE_TAB = "shell_tab"
    }
}
