/*
 * Downloads the update's APK in a coroutine and writes progress into shared state. It then clears
 * the downloading flag and passes a completed download to the installer.
 */
package com.eldatix.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import com.eldatix.vpn.update.ApkUpdater
import com.eldatix.vpn.update.UpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class StartUpdate(
	private val scope: CoroutineScope,
	private val context: Context,
	private val update: UpdateChecker.Update,
	private val progressState: MutableState<Int>,
	private val downloadingState: MutableState<Boolean>,
) : () -> Unit {
	override fun invoke() {
		scope.launch {
			// Negative progress values are dropped, so the last valid percentage stays shown.
			val apk = ApkUpdater.download(context, update.url, update.versionName) { pct ->
				if (pct >= 0) progressState.setUpdateProgress(pct)
			}
			// Runs even when the download returns null, so the UI always leaves its downloading
			// state.
			downloadingState.setUpdateDownloading(false)
			if (apk != null) ApkUpdater.install(context, apk)
		}
	}
}
