package com.example.jaecooapp

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1 and 2: the start, the sidebar and Back. */
class ShellActivityTest : ShellTest() {

    @Test
    fun startsOnTheTabExtraKeepsItOnRecreationAndShowsTheWallpaper() {
        launch("system")
        assertEquals("system", shownTab())
        controller.recreate()
        waitFor { true }
        assertEquals("system", shownTab())
        assertEquals(View.GONE, view<View>(R.id.vShellWallpaperScrim).visibility)

        WallpaperManager.getInstance(Host.app).setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        launch("settings")
        assertEquals("home", shownTab())
        assertTrue(view<ImageView>(R.id.ivShellWallpaper).drawable is BitmapDrawable)
        assertEquals(View.VISIBLE, view<View>(R.id.vShellWallpaperScrim).visibility)
    }

    @Test
    fun sidebarSwitchesTabsAndBackReturnsHomeThenLeaves() {
        launch()
        click(R.id.navWifi)
        assertEquals("wifi", shownTab())
        val home = activity.supportFragmentManager.findFragmentByTag("home")!!
        val wifi = activity.supportFragmentManager.findFragmentByTag("wifi")!!
        assertEquals(Lifecycle.State.STARTED, home.lifecycle.currentState)
        assertEquals(Lifecycle.State.RESUMED, wifi.lifecycle.currentState)
        assertTrue(view<View>(R.id.navWifi).isSelected)
        assertFalse(view<View>(R.id.navWifi).isClickable)
        assertEquals(View.VISIBLE, view<View>(R.id.navWifiIndicator).visibility)

        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { true }
        assertEquals("home", shownTab())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        // Back on Home may only send the app to the background; back in it, Back still returns Home.
        click(R.id.navWifi)
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { true }
        assertEquals("home", shownTab())
    }
}
