package com.example.jaecooapp

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Small, themed, auto-dismissing message toast shown at the bottom of an activity's
 * content view.
 *
 * Any screen can raise it (a Fragment via the [toast] extension, or an Activity
 * directly). The message view is a polite accessibility live region, so a screen
 * reader announces it.
 *
 * Motion is a quick alpha + slight lift.
 */
object JaecooToast {

    /** Severity drives the leading icon and its tint. */
    enum class Kind { INFO, SUCCESS, ERROR }

    /** How long the toast lingers before it fades out. */
    enum class Duration(val millis: Long) {
        /**
         * Time from show until the fade-out starts. The 140 ms fade comes after it, so SHORT stays
         * visible for about 2340 ms in total.
         */
        SHORT(2200L),
        LONG(4000L),
    }

    private const val TAG_TOAST = "jaecoo_toast"

    /**
     * One main-thread handler is shared by every toast this object shows, so clearing its queue
     * cancels all pending auto-dismisses, not just one.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Show [message] as a single bottom toast over [activity]. Replaces any toast
     * already on screen. No-ops if [activity] is null or already finishing/destroyed.
     */
    fun show(
        activity: Activity?,
        message: CharSequence,
        kind: Kind = Kind.INFO,
        duration: Duration = Duration.SHORT,
    ) {
        // A null activity or a missing content view ends the call before any view work.
        val root = activity?.findViewById<ViewGroup>(android.R.id.content) ?: return
        if (activity.isFinishing || activity.isDestroyed) return

        // One toast at a time, so a burst of callbacks does not stack copies.
        dismissExisting(root)

        val toast = LayoutInflater.from(activity).inflate(R.layout.view_toast, root, false)
        // The tag is the only way dismissExisting recognises a toast among the content view's
        // children.
        toast.tag = TAG_TOAST

        val icon = toast.findViewById<ImageView>(R.id.ivToastIcon)
        val messageView = toast.findViewById<TextView>(R.id.tvToastMessage)
        messageView.maxWidth = activity.resources.getDimensionPixelSize(R.dimen.toast_max_width)
        // Announce as a polite live region so accessibility services speak the message.
        messageView.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE

        val (iconRes, tintRes) = when (kind) {
            Kind.INFO -> R.drawable.ic_info to R.color.accent_primary
            Kind.SUCCESS -> R.drawable.ic_check_circle to R.color.status_success
            Kind.ERROR -> R.drawable.ic_warning to R.color.status_danger
        }
        icon.setImageResource(iconRes)
        icon.imageTintList = ContextCompat.getColorStateList(activity, tintRes)

        // Float at the bottom, centered.
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ).apply {
            bottomMargin = activity.resources.getDimensionPixelSize(R.dimen.toast_margin_bottom)
            val side = activity.resources.getDimensionPixelSize(R.dimen.space_xl)
            leftMargin = side
            rightMargin = side
        }
        // Added as the last child, so it draws above the activity's content.
        root.addView(toast, params)

        messageView.text = message
        toast.alpha = 0f
        // Starts space_lg lower and transparent, then rises into place over 160 ms.
        toast.translationY = toast.resources.getDimension(R.dimen.space_lg)
        toast.animate().alpha(1f).translationY(0f).setDuration(160L).start()

        // If a newer toast replaces this one first, this post is removed, and hide also returns
        // once the view has no parent.
        handler.postDelayed({ hide(toast) }, duration.millis)
    }

    /** Remove any previously shown toast from [root] (and its pending auto-dismiss). */
    private fun dismissExisting(root: ViewGroup) {
        // Walks backwards so removing a child does not shift the indices still to be visited.
        for (i in root.childCount - 1 downTo 0) {
            val child = root.getChildAt(i)
            if (child.tag == TAG_TOAST) {
                handler.removeCallbacksAndMessages(null)
                root.removeView(child)
            }
        }
    }

    /** Fade the toast out, then detach it. */
    private fun hide(toast: View) {
        // Already detached (replaced, or its root torn down): there is nothing to fade.
        val parent = toast.parent as? ViewGroup ?: return
        // The view is removed only after the 140 ms fade ends, lifting by space_sm as it fades.
        toast.animate()
            .alpha(0f)
            .translationY(toast.resources.getDimension(R.dimen.space_sm))
            .setDuration(140L)
            .withEndAction { parent.removeView(toast) }
            .start()
    }
}

/**
 * Raise a Jaecoo-styled toast from any [Fragment] / [Context]. See [JaecooToast.show]
 * for the themed, accessibility-friendly rendering.
 */
fun Fragment.toast(
    message: CharSequence,
    kind: JaecooToast.Kind = JaecooToast.Kind.INFO,
    duration: JaecooToast.Duration = JaecooToast.Duration.SHORT,
) = JaecooToast.show(activity, message, kind, duration)

/**
 * Resource-id convenience for popping a toast with a string resource. The string is read through
 * the activity, so a detached fragment's call no-ops like the [CharSequence] form.
 */
fun Fragment.toast(
    @StringRes message: Int,
    kind: JaecooToast.Kind = JaecooToast.Kind.INFO,
    duration: JaecooToast.Duration = JaecooToast.Duration.SHORT,
) = JaecooToast.show(activity, activity?.getString(message).orEmpty(), kind, duration)

/** Raise a Jaecoo-styled toast from any activity-backed [Context]. */
fun Context.toast(
    message: CharSequence,
    kind: JaecooToast.Kind = JaecooToast.Kind.INFO,
    duration: JaecooToast.Duration = JaecooToast.Duration.SHORT,
) = JaecooToast.show(this as? Activity, message, kind, duration)
