package com.eldatix.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.eldatix.vpn.i18n.Strings

private class LaterLabel(
	private val s: Strings,
) : @Composable RowScope.() -> Unit {
	/**
	 * Row content that shows the localized "later" text.
	 */
	@Composable
	override fun RowScope.invoke() = Text(s.later)
}
