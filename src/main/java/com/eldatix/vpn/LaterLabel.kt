/*
 * Row content that shows the updLater string from the given Strings as a single Text, for use
 * inside a button.
 */
package com.eldatix.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.eldatix.vpn.i18n.Strings

internal class LaterLabel(
	private val s: Strings,
) {
	@Composable
	operator fun RowScope.invoke() = Text(s.updLater)
}
