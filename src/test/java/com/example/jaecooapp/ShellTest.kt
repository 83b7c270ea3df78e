package com.example.jaecooapp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * What the job tests share: the head unit set up by [Host] (the stubs' radio, 64 GB with 23 free,
 * the catalog setting on a closed local port until a test serves its own), ShellActivity started
 * from the launcher, and time passing for the main thread, the host and the app's workers.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [ApkParserShadow::class, SessionShadow::class, DevicePolicyShadow::class])
abstract class ShellTest {
    private var server: HttpServer? = null
    /** Closed by a test, it holds the served answers back, as a slow server does, until counted down. */
    var gate = CountDownLatch(0)
    lateinit var controller: ActivityController<ShellActivity>
    val activity: ShellActivity get() = controller.get()

    @Before
    fun setUpHost() {
        Host.reset()
        Host.pointAt("http://127.0.0.1:9")
        Host.loadRadio(File("stubs/wifi-radio.properties").readText())
        Host.setStorage(64, 23)
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** Starts ShellActivity as the launcher does, with the `tab` extra when given. */
    fun launch(tab: String? = null): ShellActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(Host.app, ShellActivity::class.java)
        tab?.let { intent.putExtra(ShellActivity.EXTRA_TAB, it) }
        controller = Robolectric.buildActivity(ShellActivity::class.java, intent).setup()
        waitFor { true }
        return activity
    }

    /** Serves [files] (path to body) on 127.0.0.1 and points the app's catalog setting at it. */
    fun serve(vararg files: Pair<String, ByteArray>) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            for ((path, body) in files) {
                createContext(path) { exchange ->
                    gate.await(10, TimeUnit.SECONDS)
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
            }
            start()
        }
        Host.pointAt("http://127.0.0.1:${server!!.address.port}")
    }

    /** Runs the main thread, the radio and the installer until [done] holds, for 10 s at most. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            Host.answerRadio()
            Host.answerInstaller()
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The view [id] in the tab on screen, else anywhere in the activity (the sidebar, a toast). */
    fun <T : View> view(id: Int): T =
        activity.supportFragmentManager.fragments.firstOrNull { it.isVisible }?.view?.findViewById(id)
            ?: activity.findViewById(id)

    fun text(id: Int): String = view<TextView>(id).text.toString()

    /** The text of the view [id] inside this view, such as a list row. */
    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The tag of the tab on screen. */
    fun shownTab(): String? = activity.supportFragmentManager.fragments.single { it.isVisible }.tag

    fun click(id: Int) {
        view<View>(id).performClick()
        waitFor { true }
    }

    /** The message of the toast on screen, or null. */
    val toast: String? get() = activity.findViewById<TextView>(R.id.tvToastMessage)?.text?.toString()

    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)
}
