package com.syvolin.yiplayer.ui

/**
 * Argument keys of the player screens.
 */
class PlayerIntentKeys {
    companion object {
        /** Whether a single player tile opens with its history shown. */
        val showHistoryKey = "showHistory"
    }
}
