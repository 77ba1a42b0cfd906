package com.eldatix.vpn.i18n

/**
 * Every text the app shows, one table a language (see StringsKt.kt); the fields are the table
 * entries, and langCode names the language of the table.
 */
data class Strings(
    val cancel: String, val save: String, val delete: String, val back: String,
    val copy: String, val loading: String, val retry: String, val send: String,
    val clear: String, val reset: String, val paste: String, val tabVpn: String,
    val tabSub: String, val tabProf: String, val tabSet: String, val statusPreparing: String,
    val statusNoKey: String, val statusConnecting: String, val statusConnected: String, val statusError: String,
    val statusDiscon: String, val statusChecking: String, val statusCreating: String, val statusSetting: String,
    val statusAlmost: String, val noKeySelected: String, val labelSub: String, val labelKey: String,
    val addFirstKey: String, val tapToPick: String, val manage: String, val subNoted: String,
    val limitHit: String, val lowLeft: String, val dailyRefresh: String, val freeActive: String,
    val inactive: String, val labelTrialActive: String, val labelUntil: String, val unitGb: String,
    val unitMb: String, val unitMs: String, val subEmptyHint: String, val subMaxHint: String,
    val subTapHint: String, val tabSite: String, val tabBot: String, val addKeyTitle: String,
    val labelTraffic: String, val connections: String, val labelLastKey: String, val linkNoConn: String,
    val unitDays: String, val labelExpired: String, val labelUntil2: String, val addSub: String,
    val addSubHint: String, val addSubPh: String, val profTitle: String, val profYourId: String,
    val profCopied: String, val profActive: String, val profNone: String, val setTitle: String,
    val setKillSwitch: String, val setKillSwitchSub: String, val setAutoStart: String, val setAutoStartSub: String,
    val setBypassApp: String, val setBypassAll: String, val setTheme: String, val themeDark: String,
    val themeLight: String, val themeSystem: String, val setAccent: String, val setAccentColor: String,
    val setLang: String, val accentBlue: String, val accentPurple: String, val accentGreen: String,
    val accentOrange: String, val accentPink: String, val accentCyan: String, val setLogs: String,
    val setLogsCopied: String, val setLogsSend: String, val setLogsEmpty: String, val setPrivacy: String,
    val setPrivacyBody: String, val setPrivacyData: String, val setPrivacyDataValue: String, val setPrivacyWhy: String,
    val setPrivacyWhyValue: String, val setPrivacyWhere: String, val setPrivacyWhereValue: String, val setPrivacyTrafic: String,
    val setPrivacyTraficValue: String, val setPrivacyLinkText: String, val onbAccept: String, val onbDecline: String,
    val splitSearch: String, val splitWait: String, val splitEmpty: String, val splitNoMatches: String,
    val splitResetTitle: String, val splitResetBody: String, val splitHint: String, val splitCountFmt: String,
    val splitSelectedFmt: String, val updBody: String, val updLater: String, val updUpdate: String,
    val updDownloading: String, val maxKeysErrorFmt: String, val subFailFmt: String, val subNoServers: String,
    val untilFmt: String, val expiredFmt: String, val btnConnecting: String, val btnConnected: String,
    val btnDisconnect: String, val errKeyNotSet: String, val errKeyInvalid: String, val errKeyNoReality: String,
    val errAlreadyConnected: String, val subBad: String, val subServer: String, val subIntegrity: String,
    val subRateGlobal: String, val subRateIp: String, val subRejected: String, val subErrFmt: String,
    val trialLabel: String, val trialRemaining: String, val trialCrossFmt: String, val trialCross25: String,
    val trialCross100: String, val trialExhausted: String, val trialExhaustedHint: String,
) {
    /** The code of the language whose table this is ("en" for an unlisted one). */
    val langCode: String
        get() = APP_LANGUAGES.firstOrNull { stringsFor(it.code) === this }?.code ?: "en"
}
