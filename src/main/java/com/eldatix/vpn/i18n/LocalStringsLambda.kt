package com.eldatix.vpn.i18n

import kotlin.jvm.internal.Lambda

/**
 * Zero-argument provider; every call returns StringsEn as the default strings.
 */
internal object LocalStringsLambda : Lambda<Strings>(0), () -> com.eldatix.vpn.i18n.Strings {
    override fun invoke(): com.eldatix.vpn.i18n.Strings = StringsEn
}
