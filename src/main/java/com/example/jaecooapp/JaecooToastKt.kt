@file:JvmName("JaecooToastKt")

package com.example.jaecooapp

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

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
