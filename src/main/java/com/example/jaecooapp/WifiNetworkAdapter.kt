/*
 * Shows a list of Wi-Fi networks in a RecyclerView, one row per WifiNetworkItem, and reports row
 * taps through the callback given to the constructor. The adapter inflates each row and passes
 * that callback to the row's view holder. On every bind, the holder fills the row's text, badge
 * and icons from the item. The diff callback keys rows on SSID plus BSSID and compares everything
 * else with data-class equality, so submitting a new list rebinds only the rows whose values
 * changed.
 */
package com.example.jaecooapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class WifiNetworkAdapter(private val onWifiClick: (WifiNetworkItem) -> Unit) :
    ListAdapter<WifiNetworkItem, WifiNetworkAdapter.WifiViewHolder>(WifiDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wifi_network, parent, false)
        return WifiViewHolder(view, onWifiClick)
    }

    override fun onBindViewHolder(holder: WifiViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class WifiViewHolder(
        itemView: View,
        private val onWifiClick: (WifiNetworkItem) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val tvSsid: TextView = itemView.findViewById(R.id.tvWifiItemSsid)
        private val tvDetail: TextView = itemView.findViewById(R.id.tvWifiItemDetail)
        private val tvBadge: TextView = itemView.findViewById(R.id.tvWifiItemBadge)
        private val ivSignal: ImageView = itemView.findViewById(R.id.ivWifiSignal)
        private val ivLock: ImageView = itemView.findViewById(R.id.ivLock)
        private val ivChevron: ImageView = itemView.findViewById(R.id.ivWifiChevron)

        fun bind(item: WifiNetworkItem) {
            tvSsid.text = item.ssid
            
            // Detail
            val context = itemView.context
            val signalStrengthPercentage = item.signalStrengthPercentage
            // Lower bounds are checked from the highest down, so the first match wins: 80 gives
            // very strong, 60 strong, 30 fair and 29 weak.
            val signalStrength = when {
                signalStrengthPercentage >= 75 -> context.getString(R.string.wifi_signal_very_strong)
                signalStrengthPercentage >= 50 -> context.getString(R.string.wifi_signal_strong)
                signalStrengthPercentage >= 30 -> context.getString(R.string.wifi_signal_fair)
                else -> context.getString(R.string.wifi_signal_weak)
            }
            
            val localizedSecurity = item.getLocalizedSecurityType(context)
            // The format string receives, in order, the security label, the strength word and the
            // raw percentage.
            tvDetail.text = context.getString(R.string.wifi_signal_detail_format, localizedSecurity, signalStrength, signalStrengthPercentage)

            // Secure lock icon
            ivLock.visibility = if (item.isSecure) View.VISIBLE else View.GONE

            // Badge & colors
            if (item.isConnected) {
                // Both branches set badge visibility, signal tint and chevron visibility, because
                // a recycled holder keeps whatever the previous item left on it.
                tvBadge.visibility = View.VISIBLE
                tvBadge.text = itemView.context.getString(R.string.wifi_current_connected_badge)
                tvBadge.setBackgroundResource(R.drawable.bg_pill_badge_success)
                tvBadge.setTextColor(ContextCompat.getColor(itemView.context, R.color.status_success))
                
                ivSignal.setColorFilter(ContextCompat.getColor(itemView.context, R.color.status_success))
                ivChevron.visibility = View.GONE
            } else {
                tvBadge.visibility = View.GONE
                ivSignal.setColorFilter(ContextCompat.getColor(itemView.context, R.color.accent_icon))
                ivChevron.visibility = View.VISIBLE
            }

            // The listener is replaced on every bind, so a tap reports the item currently shown
            // rather than the one bound earlier to this holder.
            itemView.setOnClickListener {
                onWifiClick(item)
            }
        }
    }

    private class WifiDiffCallback : DiffUtil.ItemCallback<WifiNetworkItem>() {
        override fun areItemsTheSame(oldItem: WifiNetworkItem, newItem: WifiNetworkItem): Boolean {
            // Identity needs both values to match, so one SSID seen from two access points appears
            // as two separate rows.
            return oldItem.ssid == newItem.ssid && oldItem.bssid == newItem.bssid
        }

        override fun areContentsTheSame(oldItem: WifiNetworkItem, newItem: WifiNetworkItem): Boolean {
            // A change in any field, such as level or isConnected, counts as new content and
            // rebinds the row.
            return oldItem == newItem
        }
    }
}
