package com.eldatix.vpn.i18n

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Определение языка приложения: по локали устройства (`Locale.getDefault()`)
 * либо по стране, определённой через Cloudflare trace.
 */
object LanguageDetector {
    private const val TRACE_URL = "https://www.cloudflare.com/cdn-cgi/trace"

    /**
     * Built once on first use of the object; codes must be lowercase, since deviceGuess compares a
     * lowercased value.
     */
    private val SUPPORTED = APP_LANGUAGES.map { it.code }.toSet()

    /**
     * Возвращает ISO-код языка устройства, если он поддержан приложением,
     * иначе "en". Мгновенно, без сетевых запросов.
     */
    fun deviceGuess(): String {
        // Only the language subtag counts: "pt-BR" gives "pt", and "zh-TW" and "zh-CN" both give
        // "zh".
        val lang = Locale.getDefault().language.lowercase()
        return if (lang in SUPPORTED) lang else "en"
    }

    /**
     * Определить страну через Cloudflare trace и вернуть для неё предпочитаемый
     * язык. Возвращает null, если страну определить не удалось за 6 секунд.
     */
    suspend fun detectByIp(): String? = withContext(Dispatchers.IO) {
        // Null comes only from a timeout or failed lookup; any country code then yields a
        // language.
        val cc = withTimeoutOrNull(6_000L) { fetchCountry() } ?: return@withContext null
        countryToLanguage(cc)
    }

    /** Возвращает код страны (ISO 3166-1 alpha-2, uppercase) или null при ошибке. */
    internal fun fetchCountry(): String? {
        // Declared outside try so finally can disconnect after a non-200 return or an exception.
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(TRACE_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 5_000
                requestMethod = "GET"
            }
            if (conn.responseCode != 200) return null
            // First "loc=" line wins: "loc=de" gives "DE"; a value not two characters long gives
            // null.
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { reader ->
                reader.lineSequence()
                    .firstOrNull { it.startsWith("loc=") }
                    ?.substringAfter("loc=")
                    ?.trim()
                    ?.uppercase()
                    ?.takeIf { it.length == 2 }
            }
        } catch (_: Exception) { null } finally { conn?.disconnect() }
    }

    /** Страна → предпочитаемый язык (только поддержанные; иначе "en"). */
    internal fun countryToLanguage(cc: String): String = when (cc) {
        "RU", "BY", "KZ", "AM", "AZ", "GE", "KG", "TJ", "UZ", "TM", "MD" -> "ru"
        "DE", "AT", "CH", "LI"                                      -> "de"
        "FR", "BE", "LU", "MC", "CI", "SN", "CM"                    -> "fr"
        "CN", "TW", "HK", "SG", "MO"                                -> "zh"
        "JP"                                                        -> "ja"
        "KR", "KP"                                                  -> "ko"
        "IN"                                                        -> "hi"
        "VN"                                                        -> "vi"
        else                                                        -> "en"
    }
}
