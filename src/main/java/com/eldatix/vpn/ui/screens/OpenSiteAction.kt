/*
 * Wraps opening a fixed site address through openUrl as a no-argument callback that uses the held
 * Context.
 */
package com.eldatix.vpn.ui.screens

import android.content.Context

internal class OpenSiteAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openUrl(context, "https://vpn-site.example")
    }
}
