package com.example.jaecooapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.EditText
import java.awt.GraphicsEnvironment
import java.awt.event.KeyAdapter
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.ImageIcon
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * Starts JaecooApp the way the head unit does, with Robolectric as its host: the launcher intent
 * for ShellActivity, on a 960x540 landscape screen shown in a window on the X display. A mouse
 * press is a tap (a drag scrolls), typed characters go to the focused field, Esc is Back. It runs
 * until the window is closed or the app is left.
 *
 * Options (README): --tab home|wifi|apps|system, --server URL (default http://127.0.0.1:4321),
 * --owner (the app is device owner), --radio FILE (default stubs/wifi-radio.properties).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [ApkParserShadow::class, SessionShadow::class, DevicePolicyShadow::class])
class ShellStart {

    private sealed class Input {
        class Touch(val action: Int, val x: Float, val y: Float) : Input()
        class Key(val char: Char, val code: Int) : Input()
    }

    private val inputs = ConcurrentLinkedQueue<Input>()

    @Test
    fun run() {
        val options = System.getProperty("start.args").orEmpty().split(" ").filter { it.isNotEmpty() }
        fun option(name: String) = options.indexOf(name).takeIf { it >= 0 }?.let { options.getOrNull(it + 1) }
        Host.pointAt(option("--server") ?: "http://127.0.0.1:4321")
        if ("--owner" in options) Host.makeDeviceOwner()
        Host.loadRadio(File(option("--radio") ?: "stubs/wifi-radio.properties").readText())
        Host.setStorage(64, 23)
        Host.signInstalledApp(File("stubs/signing-cert.pem"))
        Host.install("com.example.roadradio", "2.0.0", 200)
        Host.install("com.example.triplog", "1.0.0", 100)

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(Host.app, ShellActivity::class.java)
        option("--tab")?.let { launch.putExtra(ShellActivity.EXTRA_TAB, it) }
        val shell = Robolectric.buildActivity(ShellActivity::class.java, launch).setup()

        val screen = JLabel()
        val frame = JFrame("JaecooApp").apply {
            defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            contentPane.add(screen)
        }
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) { inputs += Input.Touch(MotionEvent.ACTION_DOWN, e.x.toFloat(), e.y.toFloat()) }
            override fun mouseDragged(e: MouseEvent) { inputs += Input.Touch(MotionEvent.ACTION_MOVE, e.x.toFloat(), e.y.toFloat()) }
            override fun mouseReleased(e: MouseEvent) { inputs += Input.Touch(MotionEvent.ACTION_UP, e.x.toFloat(), e.y.toFloat()) }
        }
        screen.addMouseListener(mouse)
        screen.addMouseMotionListener(mouse)
        frame.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: java.awt.event.KeyEvent) { inputs += Input.Key(e.keyChar, e.keyCode) }
        })
        var open = true
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) { open = false }
        })

        var downAt = 0L
        var last = System.currentTimeMillis()
        while (open) {
            val roots = windows()
            if (roots.isEmpty() || shell.get().isFinishing) break
            while (true) {
                val input = inputs.poll() ?: break
                val top = roots.last()
                when (input) {
                    is Input.Touch -> {
                        val at = origin(top, roots.first())
                        if (input.action == MotionEvent.ACTION_DOWN) downAt = SystemClock.uptimeMillis()
                        val event = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), input.action, input.x - at[0], input.y - at[1], 0)
                        top.dispatchTouchEvent(event)
                        event.recycle()
                    }
                    is Input.Key -> type(top, input)
                }
            }
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            Host.answerRadio()
            Host.answerInstaller()
            val image = render(windows())
            SwingUtilities.invokeLater {
                screen.icon = ImageIcon(image)
                if (!frame.isVisible) {
                    frame.pack()
                    frame.isVisible = true
                }
            }
            Thread.sleep(30)
        }
        SwingUtilities.invokeAndWait { frame.dispose() }
    }

    /** The shown windows' root views, bottom first: the activity, then dialogs and popups. */
    private fun windows(): List<View> =
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").filter { it.isShown }

    /** Esc is Back; a character or Backspace edits the focused field. */
    private fun type(top: View, key: Input.Key) {
        if (key.code == java.awt.event.KeyEvent.VK_ESCAPE) {
            top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            return
        }
        val field = top.findFocus() as? EditText ?: return
        val text = field.text
        val at = field.selectionStart.coerceAtLeast(0)
        when {
            key.char == '\b' -> if (at > 0) text.delete(at - 1, at)
            key.char.code >= 32 && key.char != java.awt.event.KeyEvent.CHAR_UNDEFINED -> text.insert(at, key.char.toString())
        }
    }

    /** Where a window sits on the screen: the host places dialogs and popups by their gravity and offsets. */
    private fun origin(root: View, screen: View): IntArray {
        if (root === screen) return intArrayOf(0, 0)
        val params = root.layoutParams as WindowManager.LayoutParams
        val frame = Rect()
        Gravity.apply(params.gravity.takeIf { it != 0 } ?: Gravity.CENTER, root.width, root.height,
            Rect(0, 0, screen.width, screen.height), params.x, params.y, frame)
        return intArrayOf(frame.left, frame.top)
    }

    private fun render(roots: List<View>): BufferedImage {
        val screen = roots.first()
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (root in roots) {
            val at = origin(root, screen)
            val params = root.layoutParams as WindowManager.LayoutParams
            if (root !== screen && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB).apply {
            setRGB(0, 0, width, height, pixels, 0, width)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Asked before Robolectric's runner loads, which would otherwise make AWT headless.
            if (GraphicsEnvironment.isHeadless()) error("No X display: set DISPLAY (e.g. Xvfb :99 and DISPLAY=:99)")
            System.setProperty("start.args", args.joinToString(" "))
            val result = JUnitCore.runClasses(ShellStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
