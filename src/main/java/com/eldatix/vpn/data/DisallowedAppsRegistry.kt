/*
 * Holds a fixed label and a fixed set of Android package names meant to be excluded from the VPN
 * tunnel under split tunnelling. The object has no methods or mutable state, so consumers read
 * both values directly. Matching against the set is by exact package-name string.
 */
package com.eldatix.vpn.data

/**
 * Список РФ-сервисов для VPN split tunneling («исключить из туннеля»).
 */
object DisallowedAppsRegistry {
    /**
     * Text for display only; it is not derived from DEFAULT_PACKAGES, so changing the set does not
     * update this description.
     */
    const val DEFAULT_LABEL = "Рекомендуемый список (банки, Яндекс, VK, госуслуги, маркетплейсы)"

    /**
     * Because this is a Set, a duplicate entry collapses into one and lookups are exact,
     * case-sensitive membership checks. Some services appear under several package names, such as
     * the separate release, beta and alpha builds of one browser, so each variant must be listed
     * on its own to be matched.
     */
    val DEFAULT_PACKAGES: Set<String> = setOf(
        "ru.sberbankmobile",
        "ru.sberbank.android",
        "ru.sberbank.sbbol",
        "com.idamob.tinkoff.android",
        "com.tinkoff.android",
        "ru.vtb24.mobilebanking.android",
        "ru.alfabank.mobile.android",
        "ru.alfabank.oavdo.amc",
        "ru.gazprombank.android.mobilebank.app",
        "com.openbank",
        "logo.com.mbanking",
        "ru.psbank.mobile",
        "ru.raiffeisennews",
        "ru.raiffeisen.rmobile_xx",
        "ru.rosbank.android",
        "com.akbars.mobile",
        "ru.mkb.mobile",
        "ru.unicreditbank.mobile",
        "ru.bspb",
        "ru.sovcombank.halva",
        "ru.qiwi.mobile",
        "com.fakecompany.mts.bank",
        "ru.mts.money",
        "ru.sportmaster.app",
        "com.yandex.browser",
        "com.yandex.browser.beta",
        "com.yandex.browser.alpha",
        "ru.yandex.searchplugin",
        "ru.yandex.yandexmaps",
        "ru.yandex.taxi",
        "ru.yandex.kinopoisk",
        "ru.kinopoisk.lite",
        "ru.yandex.music",
        "ru.beru.android",
        "ru.foodfox.client",
        "com.yandex.payment.sdk",
        "ru.yandex.disk",
        "ru.yandex.mail",
        "com.yandex.messenger",
        "com.yandex.shell",
        "com.vkontakte.android",
        "com.vk.video",
        "com.vk.tv",
        "com.vk.music",
        "com.vk.im",
        "ru.vk.store",
        "com.icq.mobile.client",
        "com.wildberries.ru",
        "com.ozon.android.app",
        "ru.ozon.app.android",
        "ru.avito",
        "com.avito.android",
        "com.samokat.client",
        "ru.cian.app",
        "ru.dns.shop.android",
        "ru.dodopizza.app",
        "com.deliveryclub",
        "ru.lenta.lentochka",
        "ru.perekrestok.app",
        "ru.magnit.client",
        "com.aliexpress.android",
        "ru.mts.mymts",
        "ru.beeline.services",
        "com.beeline.client",
        "ru.megafon.mlk",
        "ru.tele2.mytele2",
        "ru.rostelecom.gosuslugi",
        "ru.gosuslugi.app",
        "ru.gibdd.app",
        "ru.nalog.nl",
        "ru.fns.fl",
        "ru.minzdrav.emias",
        "ru.mos.app",
        "com.gosuslugi.dom"
    )

}
