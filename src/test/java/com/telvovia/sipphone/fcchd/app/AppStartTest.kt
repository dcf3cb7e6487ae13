package com.telvovia.sipphone.fcchd.app

import com.telvovia.sipphone.fcchd.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Test

class AppStartTest : AppTestBase() {

    @Test
    fun generalChannelSettingsComeFromTheSettingsResource() {
        val settings = mapOf(
            "getConfigUrl" to "http://localhost:8080/config",
            "getStoreUrl" to "http://localhost:8080/store",
            "getWebSiteUrl" to "http://localhost:8080/",
            "getForgotPasswordUrl" to "http://localhost:8080/forgot-password",
            "getTermsOfServiceUrl" to "http://localhost:8080/terms-of-service",
            "getIssueTrackerUrl" to "http://localhost:8080/issues",
            "getRecordingPlayerUrl" to "http://localhost:8080/recordings",
            "getServerApiClientId" to "fcchd-dev",
            "getServerApiSecretKey" to "fcchd-dev-secret",
            "getFlavor" to 1,
            "getDebug" to false,
            "getAppVersion" to "1.0.0"
        )
        settings.forEach { (method, expected) -> assertEquals(method, expected, general(method).value) }
    }
}
