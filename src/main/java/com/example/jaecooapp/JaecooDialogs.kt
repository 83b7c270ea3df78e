package com.example.jaecooapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/** Consistent, reusable Jaecoo-styled dialogs. */
object JaecooDialogs {

    /**
     * Wrap [content] in a Jaecoo-themed dialog panel.
     */
    fun panel(context: Context, content: View, cancelable: Boolean = true): AlertDialog =
        AlertDialog.Builder(context, R.style.Theme_JaecooApp_Dialog)
            .setView(content)
            .setCancelable(cancelable)
            .create()

    /**
     * A standard **two-button** confirmation dialog with a title, a message body, a label icon,
     * and Cancel + Confirm buttons. Pass an already-rendered [message] (plain text, or text
     * carrying spans). Set [destructive] for an irreversible operation to tint the label icon
     * and the confirm button red.
     *
     * @param title title text.
     * @param positive confirm-button label.
     * @param negative cancel-button label.
     * @param icon label icon (defaults to info).
     * @param destructive tint the icon + confirm button red.
     * @param onConfirm invoked only when the user taps the confirm button.
     */
    fun confirm(
        context: Context,
        title: Int,
        message: CharSequence,
        positive: Int,
        negative: Int,
        icon: Int = R.drawable.ic_info,
        destructive: Boolean = false,
        onConfirm: () -> Unit,
    ): AlertDialog {
        // Inflating with a null parent means the root's own layout params are ignored; the dialog
        // supplies the frame the content sits in.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null, false)
        val iconTile: FrameLayout = view.findViewById(R.id.confirmIconTile)
        val iconView: ImageView = view.findViewById(R.id.ivConfirmIcon)
        val btnPositive: TextView = view.findViewById(R.id.btnConfirmPositive)
        val btnNegative: TextView = view.findViewById(R.id.btnConfirmNegative)
        view.findViewById<TextView>(R.id.tvConfirmTitle).setText(title)
        view.findViewById<TextView>(R.id.tvConfirmMessage).setText(message)
        btnPositive.setText(positive)
        btnNegative.setText(negative)
        iconView.setImageResource(icon)
        // Only destructive dialogs restyle the icon tile and confirm button; otherwise the
        // layout's own backgrounds and colors are kept.
        if (destructive) {
            iconTile.setBackgroundResource(R.drawable.bg_icon_tile_danger)
            iconView.imageTintList = ContextCompat.getColorStateList(context, R.color.status_danger)
            btnPositive.setBackgroundResource(R.drawable.bg_button_danger)
            btnPositive.setTextColor(ContextCompat.getColor(context, R.color.content_on_danger))
        }
        // Built before the listeners because both click handlers capture this dialog. It is always
        // cancelable here, so back or an outside tap closes it without running onConfirm.
        val dialog = panel(context, view)
        btnNegative.setOnClickListener { dialog.dismiss() }
        btnPositive.setOnClickListener {
            // Dismiss runs first, so onConfirm always sees this dialog already closed.
            dialog.dismiss()
            onConfirm()
        }
        return dialog
    }
}
