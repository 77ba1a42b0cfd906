package com.eldatix.vpn.ui

private fun VpnViewModel.onTrafficLimitReached() {
    disconnect()
    // Only status and message change; other state fields keep their values.
    _state.value = _state.value.copy(
        status = VpnStatus.ERROR,
        message = "Дневной лимит трафика исчерпан. Обновится завтра или оформите подписку в Telegram-боте."
    )
}
