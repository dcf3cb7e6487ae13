package com.telvovia.sipphone.fcchd.config

import android.net.Uri

/**
 * What a deep link asks the app to do: the launch type from the Uri's `launchType` query
 * parameter, 0 when it has none and -1 when it is not a number.
 */
class LaunchConfiguration(uri: Uri) {
    val launchType: Int =
        if (uri.isHierarchical) uri.getQueryParameter(PARAM_LAUNCH_TYPE)?.let { it.toIntOrNull() ?: -1 } ?: 0 else 0

    companion object {
        private const val PARAM_LAUNCH_TYPE = "launchType"
    }
}
