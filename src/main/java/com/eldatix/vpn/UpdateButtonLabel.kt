/*
 * Button row content whose text follows the downloading state: s.loading while isUpdateDownloading
 * returns true, otherwise s.updUpdate, re-read on each composition.
 */
package com.eldatix.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eldatix.vpn.i18n.Strings

internal class UpdateButtonLabel(
	private val s: Strings,
	private val downloadingState: MutableState<Boolean>,
) {
	@Composable
	operator fun RowScope.invoke() = Text(
		if (isUpdateDownloading(downloadingState)) s.loading else s.updUpdate
	)
}
