/*
 * Build settings read as string resources through the app singleton: the flavor, which three
 * checks compare to known names, plus service URLs and API credentials. Nothing is cached, so each
 * property read goes back to the resources.
 */
package com.telvovia.sipphone.fcchd.config

import com.telvovia.sipphone.fcchd.R
import com.telvovia.sipphone.fcchd.app.Application

/**
 * The build's flavor, server URLs and API credentials, read from the settings resource.
 */
object BuildConfiguration {
    private const val FLAVOR_DEV = "dev"
    private const val FLAVOR_QA = "qa"
    private const val FLAVOR_PRODUCTION = "production"

    /**
     * Re-read on every access, like each public property below.
     */
    private val flavor: String
        get() = setting(R.string.settings_flavor)

    val configUrl: String
        get() = setting(R.string.settings_config_url)
    val storeUrl: String
        get() = setting(R.string.settings_store_url)
    val webSiteUrl: String
        get() = setting(R.string.settings_web_site_url)
    val forgotPasswordUrl: String
        get() = setting(R.string.settings_forgot_password_url)
    val termsOfServiceUrl: String
        get() = setting(R.string.settings_terms_of_service_url)
    val issueTrackerUrl: String
        get() = setting(R.string.settings_issue_tracker_url)
    val recordingPlayerUrl: String
        get() = setting(R.string.settings_recording_player_url)
    val apiClientId: String
        get() = setting(R.string.settings_api_client_id)
    val apiSecretKey: String
        get() = setting(R.string.settings_api_secret_key)

    /**
     * Exact, case-sensitive match; a flavor string other than the three known ones makes all three
     * checks false.
     */
    fun isDevFlavor(): Boolean = flavor == FLAVOR_DEV

    fun isQaFlavor(): Boolean = flavor == FLAVOR_QA

    fun isProductionFlavor(): Boolean = flavor == FLAVOR_PRODUCTION

    /**
     * Depends on Application.getInstance(), so it only works once this app's Application exists.
     */
    private fun setting(resId: Int): String = Application.getInstance().getString(resId)
}
