/*
 * Shows a list of AppItem records as item_app rows in a RecyclerView. Each row gets an icon, text,
 * a status badge, a meta line, an action button and an optional uninstall button. A full bind goes
 * through the two-argument onBindViewHolder. notifyAppProgress changes the matching AppItem in
 * place and sends a payload, so only the download area and the buttons are redrawn. submitList and
 * a changed serverBaseUrl redraw every row, and button clicks go to onAppAction or onAppUninstall
 * unless the item is downloading.
 */
package com.example.jaecooapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.jaecooapp.shared.AppItem

class AppAdapter @JvmOverloads constructor(
    private var apps: List<AppItem>,
    serverBaseUrl: String = "https://server.example",
    private val onAppAction: (AppItem) -> Unit
) : RecyclerView.Adapter<AppAdapter.ViewHolder>() {

    /**
     * The setter compares before assigning, so setting the same URL causes no redraw. A new URL
     * rebinds all rows because icons are loaded against it.
     */
    var serverBaseUrl: String = serverBaseUrl
        set(value) {
            if (field != value) {
                field = value
                notifyDataSetChanged()
            }
        }

    /**
     * While this is null, every bind hides the uninstall button. Setting it does not rebind rows
     * by itself, so visible rows keep their old button state until their next bind.
     */
    var onAppUninstall: ((AppItem) -> Unit)? = null

    /**
     * The new list replaces the old reference and every row is redrawn, with no diffing between
     * the two lists.
     */
    fun submitList(newList: List<AppItem>) {
        apps = newList
        notifyDataSetChanged()
    }

    /**
     * This writes into the AppItem held by the current list, so anyone sharing that instance sees
     * the new values. Only the first item whose id matches is updated, and an unknown id is
     * ignored. The payload routes the rebind to the three-argument onBindViewHolder.
     */
    fun notifyAppProgress(appId: String, progress: Int, isDownloading: Boolean) {
        val index = apps.indexOfFirst { it.id == appId }
        if (index != -1) {
            val app = apps[index]
            app.downloadProgress = progress
            app.isDownloading = isDownloading
            notifyItemChanged(index, PAYLOAD_PROGRESS)
        }
    }

    /**
     * Child views are looked up once per inflated row and reused on every later bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.appIcon)
        val name: TextView = view.findViewById(R.id.appName)
        val statusBadge: TextView = view.findViewById(R.id.appStatusBadge)
        val meta: TextView = view.findViewById(R.id.appMeta)
        val description: TextView = view.findViewById(R.id.appDescription)
        val containerDownload: View = view.findViewById(R.id.containerDownloadProgress)
        val pbDownload: ProgressBar = view.findViewById(R.id.pbItemDownload)
        val tvDownloadProgress: TextView = view.findViewById(R.id.tvItemDownloadProgress)
        val installButton: Button = view.findViewById(R.id.installButton)
        val uninstallButton: Button = view.findViewById(R.id.uninstallButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_app, parent, false)
        return ViewHolder(view)
    }

    /**
     * If PAYLOAD_PROGRESS is among the payloads, only progress and button state are refreshed,
     * even if other payloads are present. Name, badge, meta and icon are left as they are. Without
     * it, super falls through to the full bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.contains(PAYLOAD_PROGRESS)) {
            bindProgressOnly(holder, apps[position])
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = apps[position]
        val context = holder.itemView.context
        holder.name.text = app.name
        holder.description.text = app.description
        bindAppIcon(holder, app)

        // The badge follows a fixed order: an available update wins over installed, and installed
        // wins over neither.
        if (app.hasUpdate) {
            holder.statusBadge.visibility = View.VISIBLE
            holder.statusBadge.text = context.getString(R.string.update_available)
            holder.statusBadge.setBackgroundResource(R.drawable.bg_pill_badge_amber)
            holder.statusBadge.setTextColor(ContextCompat.getColor(context, R.color.status_warning))
            // For example, installedVersion "1.2" and version "1.3" give "v1.2 → v1.3". Adding
            // category "Media" and fileSize "12 MB" makes the meta line "v1.2 → v1.3 • Media • 12
            // MB". Empty parts are dropped, so no stray separators appear.
            val inst = app.installedVersion?.let { "v$it" }.orEmpty()
            val avail = app.version.takeIf { it.isNotEmpty() }?.let { "v$it" }.orEmpty()
            val versionPair = when {
                inst.isNotEmpty() && avail.isNotEmpty() -> "$inst → $avail"
                avail.isNotEmpty() -> avail
                else -> ""
            }
            holder.meta.text = listOfNotNull(
                versionPair.ifEmpty { null },
                app.category.takeIf { it.isNotEmpty() },
                app.fileSize.takeIf { it.isNotEmpty() }
            ).joinToString(" • ")
        } else if (app.isInstalled) {
            holder.statusBadge.visibility = View.VISIBLE
            holder.statusBadge.text = context.getString(R.string.installed)
            holder.statusBadge.setBackgroundResource(R.drawable.bg_pill_badge_success)
            holder.statusBadge.setTextColor(ContextCompat.getColor(context, R.color.status_success))
            // The installed version is used first, with the catalog version as fallback. If the
            // chosen value is empty, no version label is shown.
            val installedLabel = (app.installedVersion ?: app.version).takeIf { it.isNotEmpty() }?.let { "v$it" }
            holder.meta.text = listOfNotNull(installedLabel, app.category.takeIf { it.isNotEmpty() })
                .joinToString(" • ")
        } else {
            // For an item that is neither installed nor updatable, the badge is removed from
            // layout and the meta line shows the catalog version, category and size.
            holder.statusBadge.visibility = View.GONE
            holder.meta.text = listOfNotNull(
                app.version.takeIf { it.isNotEmpty() }?.let { "v$it" },
                app.category.takeIf { it.isNotEmpty() },
                app.fileSize.takeIf { it.isNotEmpty() }
            ).joinToString(" • ")
        }

        bindProgressAndButton(holder, app)

        // Both listeners capture this AppItem instance. Because notifyAppProgress changes the same
        // object, the isDownloading check reads the current flag even between rebinds.
        holder.installButton.setOnClickListener {
            if (!app.isDownloading) onAppAction(app)
        }
        holder.uninstallButton.setOnClickListener {
            if (!app.isDownloading) onAppUninstall?.invoke(app)
        }
    }

    private fun bindAppIcon(holder: ViewHolder, app: AppItem) {
        AppIconLoader.loadAppIcon(holder.icon, app, serverBaseUrl)
    }

    /**
     * The downloading branch sets the progress, label and enabled state, but not the button
     * background or text colour. Those keep whatever the last full bind set. When the item is not
     * downloading, this defers to bindProgressAndButton to restore the idle button.
     */
    private fun bindProgressOnly(holder: ViewHolder, app: AppItem) {
        val context = holder.itemView.context
        if (app.isDownloading) {
            holder.containerDownload.visibility = View.VISIBLE
            holder.pbDownload.progress = app.downloadProgress
            holder.tvDownloadProgress.text =
                context.getString(R.string.downloading_percent, app.downloadProgress)
            holder.installButton.isEnabled = false
            holder.installButton.text = "${app.downloadProgress}%"
            holder.uninstallButton.visibility = View.GONE
        } else {
            holder.containerDownload.visibility = View.GONE
            bindProgressAndButton(holder, app)
        }
    }

    /**
     * While downloading, the button is disabled and shows the percentage: progress 42 gives "42%".
     * Otherwise the label follows the order update, then open, then install.
     */
    private fun bindProgressAndButton(holder: ViewHolder, app: AppItem) {
        val context = holder.itemView.context
        // The uninstall button is shown only for an installed item that is not downloading, and
        // only when a callback is set.
        holder.uninstallButton.visibility =
            if (app.isInstalled && !app.isDownloading && onAppUninstall != null) {
                View.VISIBLE
            } else {
                View.GONE
            }

        if (app.isDownloading) {
            holder.containerDownload.visibility = View.VISIBLE
            holder.pbDownload.progress = app.downloadProgress
            holder.tvDownloadProgress.text =
                context.getString(R.string.downloading_percent, app.downloadProgress)
            holder.installButton.isEnabled = false
            holder.installButton.text = "${app.downloadProgress}%"
            holder.installButton.setBackgroundResource(R.drawable.bg_button_accent)
            holder.installButton.setTextColor(ContextCompat.getColor(context, R.color.content_on_accent))
        } else {
            holder.containerDownload.visibility = View.GONE
            holder.installButton.isEnabled = true
            when {
                app.hasUpdate -> {
                    holder.installButton.text = context.getString(R.string.update_app)
                    holder.installButton.setBackgroundResource(R.drawable.bg_button_warning)
                    holder.installButton.setTextColor(ContextCompat.getColor(context, R.color.content_on_accent))
                }
                app.isInstalled -> {
                    holder.installButton.text = context.getString(R.string.open_app)
                    holder.installButton.setBackgroundResource(R.drawable.bg_button_secondary)
                    holder.installButton.setTextColor(ContextCompat.getColor(context, R.color.content_primary))
                }
                else -> {
                    holder.installButton.text = context.getString(R.string.install)
                    holder.installButton.setBackgroundResource(R.drawable.bg_button_accent)
                    holder.installButton.setTextColor(ContextCompat.getColor(context, R.color.content_on_accent))
                }
            }
        }
    }

    /**
     * The count is read from the current list reference, so it changes as soon as submitList
     * assigns a new list.
     */
    override fun getItemCount() = apps.size

    companion object {
        /**
         * This marker lets a progress-only rebind be told apart from a full rebind.
         */
        private const val PAYLOAD_PROGRESS = "payload_progress"
    }
}
