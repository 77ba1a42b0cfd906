package com.eldatix.vpn.i18n

import kotlin.jvm.internal.Lambda

/**
 * Zero-argument provider; every call returns the fallback code "en".
 */
internal object LocalAppLanguageLambda : Lambda<String>(0), () -> String {
    override fun invoke(): String = "en"
}
