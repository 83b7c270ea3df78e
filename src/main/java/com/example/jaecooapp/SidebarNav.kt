package com.example.jaecooapp

import android.view.View
import androidx.fragment.app.Fragment

/**
 * Reusable control for the shell sidebar: keeps the active tab marked (selected state
 * plus a visible leading indicator) and makes the other tabs pressable (tapping a
 * different tab selects it; the active tab is not clickable).
 */
object SidebarNav {

    /** The sidebar destinations mapped to their row and indicator views. */
    private val rowIds: Map<Destination, Pair<Int, Int>> = mapOf(
        Destination.HOME to (R.id.navHome to R.id.navHomeIndicator),
        Destination.WIFI to (R.id.navWifi to R.id.navWifiIndicator),
        Destination.APP_STORE to (R.id.navAppStore to R.id.navAppStoreIndicator),
        Destination.SYSTEM to (R.id.navSystem to R.id.navSystemIndicator),
    )

    /**
     * Highlight [current]'s row and wire the other rows for switching.
     *
     * The active row is selected, shows its leading indicator, is not clickable, and
     * has no click action. Every other row is clickable and wired to [onSelect].
     *
     * @param current the tab the shell is showing now.
     * @param onSelect invoked with the tapped destination for the non-active rows.
     */
    fun bind(root: View, current: Destination, onSelect: (Destination) -> Unit) {
        // Map order decides binding order. A row id missing from root skips that destination, and
        // a missing indicator is simply not toggled.
        for ((dest, ids) in rowIds) {
            val (rowId, indicatorId) = ids
            val row = root.findViewById<View>(rowId) ?: continue
            val isActive = dest == current
            row.isSelected = isActive
            // The leading indicator marks the active tab; invisible but space-keeping
            // on the inactive rows so the rows keep their layout.
            root.findViewById<View>(indicatorId)?.visibility =
                if (isActive) View.VISIBLE else View.INVISIBLE
            // Only the inactive rows do anything on tap.
            row.setOnClickListener(if (isActive) null else View.OnClickListener { onSelect(dest) })
            // The active tab is already open, so re-tapping it is an inert no-op. Set after the
            // listener, since setOnClickListener makes a row clickable again.
            row.isClickable = !isActive
        }
    }

    /** The shared sidebar tab destinations. */
    enum class Destination(val tag: String) {
        /**
         * Each tag doubles as the fragment tag, the saved-state value and the EXTRA_TAB value.
         * Renaming one stops restored fragments and old saved tabs from matching.
         */
        HOME("home"),
        WIFI("wifi"),
        APP_STORE("apps"),
        SYSTEM("system");

        /**
         * Returns a fresh instance on every call; the shell calls it only when no fragment with
         * this tag exists yet.
         */
        fun newFragment(): Fragment = when (this) {
            HOME -> HomeFragment()
            WIFI -> WifiFragment()
            APP_STORE -> AppStoreFragment()
            SYSTEM -> SystemFragment()
        }

        companion object {
            /**
             * Null or unknown tags fall back to HOME, e.g. fromTag("settings") and fromTag(null)
             * both give HOME.
             */
            fun fromTag(tag: String?): Destination = values().firstOrNull { it.tag == tag } ?: HOME
        }
    }
}
