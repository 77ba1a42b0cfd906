package com.eldatix.vpn.i18n

/**
 * Its code is what LanguageDetector matches against and returns.
 */
data class AppLanguage(
    val code: String,         // BCP-47 код: "en", "ru", "de", "zh", "hi" ...
    val nativeName: String,   // название на родном языке языка
    val flag: String,         // флаг страны-носителя (emoji)
)
