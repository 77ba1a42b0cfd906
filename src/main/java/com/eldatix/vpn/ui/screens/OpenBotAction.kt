/*
 * Wraps openBot as a no-argument callback, keeping the Context until it is invoked.
 */
package com.eldatix.vpn.ui.screens

import android.content.Context

internal class OpenBotAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openBot(context)
    }
}
