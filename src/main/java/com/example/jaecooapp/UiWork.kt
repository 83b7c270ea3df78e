package com.example.jaecooapp

import android.os.Handler
import android.os.Looper

/**
 * Hands UI work from background code back to the main thread, gated on liveness:
 *
 *  - UI mutation lives inside the closure passed to [onUi], which is posted onto the
 *    main thread and skipped once [close] has been called.
 *  - Background code can check [isOpen] between steps to stop early.
 *
 * ```
 * private val ui = UiWork()
 * override fun onDestroyView() { …; ui.close(); super.onDestroyView() }
 * worker = Worker { status -> ui.onUi { tvStatus?.text = status } }.apply { start() }
 * ```
 *
 * The flag is `@Volatile` so a background read after [close] sees it flip.
 */
class UiWork {
    /**
     * Bound to the main looper, so posted blocks run on the UI thread whatever thread calls onUi.
     */
    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    private var open = true

    /** True until [close] is called; background code checks this to stop. */
    fun isOpen(): Boolean = open

    /**
     * Post [block] (UI mutation only) to the main thread, skipping it if closed since.
     */
    fun onUi(block: () -> Unit) {
        // Open is checked when the block runs, not when posted, so a post racing close is still
        // dropped.
        handler.post { if (open) block() }
    }

    /**
     * Mark closed and drop any queued UI posts.
     */
    fun close() {
        open = false
        // Clears only this instance's own handler queue; other UiWork instances keep their posts.
        handler.removeCallbacksAndMessages(null)
    }
}
