/*
 * A no-argument function object whose every call returns the fixed language code "en".
 */
package com.eldatix.vpn.i18n

internal object LocalAppLanguageLambda : () -> String {
    override fun invoke(): String = "en"
}
