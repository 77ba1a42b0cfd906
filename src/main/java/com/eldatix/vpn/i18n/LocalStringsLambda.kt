/*
 * A no-argument function object whose every call returns StringsEn as its Strings value.
 */
package com.eldatix.vpn.i18n

internal object LocalStringsLambda : () -> Strings {
    override fun invoke(): Strings = StringsEn
}
