/*
 * Serves a Flutter method channel through which Dart code asks the Android host for build
 * configuration values and device facts. It also formats phone numbers, records analytics events,
 * reads legacy call profiles, and launches external actions such as opening a URL, sharing text or
 * dialing a number. doInitialize registers a handler that routes each call by method name in
 * handleRequest, and each branch answers through the channel's result. Outward actions go through
 * performExternalAction, which first waits for keyguard dismissal on Android O and later. Dialing
 * also asks for CALL_PHONE first and keeps the number in pendingTelephonySequence until the
 * permission listener fires.
 */
package com.telvovia.sipphone.fcchd.channels

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.telvovia.commonlib.permissions.PermissionsController
import com.telvovia.commonlib.tracker.Tracker
import com.telvovia.commonlib.utils.Hardware
import com.telvovia.commonlib.utils.Log
import com.telvovia.commonlib.utils.PhoneNumberUtils
import com.telvovia.commonlib.utils.PlatformUtils
import com.telvovia.commonlib.utils.SerializableUtils
import com.telvovia.commonlib.utils.TelephonyUtils
import com.telvovia.commonlib.utils.Uuid
import com.telvovia.commonlib.utils.Version
import com.telvovia.sipphone.fcccommon.model.CallProfile
import com.telvovia.sipphone.fcccommon.model.LocalCallProfile
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2
import com.telvovia.sipphone.fcchd.app.Application
import com.telvovia.sipphone.fcchd.config.BuildConfiguration
import com.telvovia.sipphone.fcchd.ui.activities.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

/**
 * Request/response API
 *   - request with arguments/response with the result;
 *   - request without arguments/response with the result;
 */
class GeneralChannel(flutterActivity: FlutterActivity) : Channel(flutterActivity) {

    /**
     * Keeps the channel created in doInitialize referenced for the life of this object; doDestroy
     * sets it back to null.
     */
    private var methodChannel: MethodChannel? = null

    /**
     * One shared listener instance that removes itself on its first callback, whatever the request
     * id, so startTelephonyCall must add it again before every permission request.
     */
    private val permissionsControllerListener =
        object : PermissionsController.Listener {
            override fun onPermissionsReviewed(
                requestId: Int,
                args: Bundle?,
                permissions: Array<out String>?
            ) {
                PermissionsController.getInstance().removeListener(this)
                // Callbacks for other request ids only unregister the listener and start nothing.
                if (requestId == TELEPHONY_CALL_PERMISSION_REQUEST_ID) {
                    // With CALL_PHONE granted, ACTION_CALL places the call directly; without it,
                    // ACTION_DIAL only opens the dialer with the number filled in, which needs no
                    // permission.
                    val intentAction = (
                            if (ContextCompat.checkSelfPermission(flutterActivity, Manifest.permission.CALL_PHONE) ==
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                Intent.ACTION_CALL
                            } else {
                                Intent.ACTION_DIAL
                            }
                            )
                    // Reads the number stored by startTelephonyCall; a second request made before
                    // this callback overwrites it, so only the latest number is dialed.
                    doStartTelephonyCall(intentAction, pendingTelephonySequence)
                }
            }
        }
    /**
     * Carries the number from the permission request to the listener callback; while it is empty,
     * doStartTelephonyCall starts nothing.
     */
    internal var pendingTelephonySequence: String = ""

    override fun doInitialize(flutterEngine: FlutterEngine) {
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        )
        // An exception from any branch is logged with the method name and is not passed on through
        // the platform channel.
        channel.setMethodCallHandler { call, result ->
            try {
                handleRequest(call, result)
            } catch (ex: Exception) {
                LOGGER.e("Failed to process flutter request [" + (call.method ?: "") + "]: " + ex)
            }
        }
        methodChannel = channel
    }

    override fun doDestroy() {
        methodChannel = null
    }

    /**
     * Checks dev, then QA, then production, so the first matching flavor wins; if none matches,
     * Dart receives 0.
     */
    private fun getBuildFlavor(): Int {
        return when {
            BuildConfiguration.isDevFlavor() -> BUILD_FLAVOR_DEV
            BuildConfiguration.isQaFlavor() -> BUILD_FLAVOR_QA
            BuildConfiguration.isProductionFlavor() -> BUILD_FLAVOR_PROD
            else -> BUILD_FLAVOR_UNKNOWN
        }
    }

    /**
     * A null call is ignored, and a null method name becomes "" and falls to notImplemented; every
     * branch returns without replying when result is null.
     */
    private fun handleRequest(
        method: MethodCall?,
        result: MethodChannel.Result?
    ) {
        method ?: return
        when (method.method ?: "") {
            METHOD_GET_CONFIG_URL -> {
                result ?: return
                result.success(BuildConfiguration.configUrl)
            }
            METHOD_GET_STORE_URL -> {
                result ?: return
                result.success(BuildConfiguration.storeUrl)
            }
            METHOD_GET_WEB_SITE_URL -> {
                result ?: return
                result.success(BuildConfiguration.webSiteUrl)
            }
            METHOD_GET_FORGOT_PASSWORD_URL -> {
                result ?: return
                result.success(BuildConfiguration.forgotPasswordUrl)
            }
            METHOD_GET_TERMS_OF_SERVICE_URL -> {
                result ?: return
                result.success(BuildConfiguration.termsOfServiceUrl)
            }
            METHOD_GET_ISSUE_TRACKER_URL -> {
                result ?: return
                result.success(BuildConfiguration.issueTrackerUrl)
            }
            METHOD_RECORDING_PLAYER_URL -> {
                result ?: return
                result.success(BuildConfiguration.recordingPlayerUrl)
            }
            // Dart receives 1 for a tablet and 0 for any other device.
            METHOD_GET_FORM_FACTOR -> {
                result ?: return
                result.success(
                    when (Hardware.isTabletFormFactor(flutterActivity)) {
                        true -> FORM_FACTOR_TABLET
                        else -> FORM_FACTOR_HANDSET
                    }
                )
            }
            METHOD_GET_SERVER_API_CLIENT_ID -> {
                result ?: return
                result.success(BuildConfiguration.apiClientId)
            }
            METHOD_GET_SERVER_API_SECRET_KEY -> {
                result ?: return
                result.success(BuildConfiguration.apiSecretKey)
            }
            // Sends the three-letter ISO 639-2 language code of the default locale, for example
            // "eng" for an English locale, not a two-letter code.
            METHOD_GET_SERVER_API_LOCALE -> {
                result ?: return
                result.success(Locale.getDefault().isO3Language)
            }
            METHOD_GET_SERVER_API_PLATFORM -> {
                result ?: return
                result.success(PlatformUtils.getPlatformName())
            }
            // Replies before dialing, so the Dart future completes at once even though the call
            // may still wait on keyguard dismissal and the permission dialog; a missing sequence
            // becomes "" and dials nothing.
            METHOD_START_TELEPHONY_CALL -> {
                result ?: return
                result.success(null)
                val sequence: String = method.argument<String>(ATTR_SEQUENCE) ?: ""
                startTelephonyCall(sequence)
            }
            // Replies immediately; a missing url is passed on as null, and openExternalUrl then
            // launches nothing.
            METHOD_OPEN_EXTERNAL_URL -> {
                result ?: return
                result.success(null)
                val url: String? = method.argument(ATTR_URL)
                openExternalUrl(url)
            }
            // Same pattern as openExternalUrl: immediate reply, and a null text shares nothing.
            METHOD_SHARE_TEXT -> {
                result ?: return
                result.success(null)
                val text: String? = method.argument(ATTR_TEXT)
                shareText(text)
            }
            // A missing completeIntNumber flag is treated as false; the two string arguments may
            // be null when passed to PhoneNumberUtils.format.
            METHOD_FORMAT_PHONE_NUMBER -> {
                result ?: return
                val phoneNumber: String? = method.argument(ATTR_PHONE_NUMBER)
                val countryIsoCode: String? = method.argument(ATTR_COUNTRY_ISO_CODE)
                val completeIntNumber: Boolean? = method.argument(ATTR_COMPLETE_INT_NUMBER)
                result.success(
                    PhoneNumberUtils.format(
                        phoneNumber,
                        countryIsoCode,
                        completeIntNumber ?: false
                    )
                )
            }
            METHOD_GET_LEGACY_PROFILES -> {
                result ?: return
                result.success(getLegacyProfiles())
            }
            // Replies before tracking, so a failure inside Tracker never reaches the Dart caller.
            METHOD_TRACK_EVENT -> {
                result ?: return
                result.success(null)
                val event: String? = method.argument(ATTR_EVENT)
                val params: Map<String, String>? = method.argument(ATTR_PARAMS)
                trackEvent(event, params)
            }
            METHOD_GET_LOCALE_BY_LOCATION -> {
                result ?: return
                result.success("US")
            }
            // True only when the device has the telephony hardware feature and a telephony app is
            // installed; either one missing gives false.
            METHOD_GET_TELEPHONY_ACCESSIBILITY -> {
                result ?: return
                result.success(
                    Hardware.hasTelephonyFeature(flutterActivity) &&
                            PlatformUtils.isTelephonyAppInstalled(flutterActivity)
                )
            }
            METHOD_GET_TELEPHONY_MCC -> {
                result ?: return
                result.success(TelephonyUtils.getMCC(flutterActivity))
            }
            METHOD_GET_TELEPHONY_MNC -> {
                result ?: return
                result.success(TelephonyUtils.getMNC(flutterActivity))
            }
            METHOD_GET_DEBUG -> {
                result ?: return
                result.success(Application.getInstance().isDebug())
            }
            // Sends the integer codes from getBuildFlavor (0 to 3), not a name.
            METHOD_GET_FLAVOR -> {
                result ?: return
                result.success(getBuildFlavor())
            }
            METHOD_GET_APP_VERSION -> {
                result ?: return
                result.success(Version.getVersionName(flutterActivity))
            }
            else -> result?.notImplemented()
        }
    }

    /**
     * A null event is dropped; null or empty params use the single-argument trackEvent overload.
     */
    private fun trackEvent(event: String?, params: Map<String, String>?) {
        event ?: return
        when {
            params.isNullOrEmpty() -> Tracker.getInstance().trackEvent(event)
            else -> Tracker.getInstance().trackEvent(event, params)
        }
    }

    /**
     * The null check runs inside the action, so keyguard dismissal is still requested before a
     * null text is skipped; a failing startActivity, such as when no app handles ACTION_SEND, is
     * silently swallowed.
     */
    private fun shareText(text: String?) {
        performExternalAction {
            text ?: return@performExternalAction
            try {
                flutterActivity.startActivity(
                    Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, text)
                        .setType("text/plain")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (ignore: Exception) {
                // ignored
            }
        }
    }

    /**
     * Uri.parse accepts any string without checking it; a failing startActivity, such as when no
     * app handles the URI, is swallowed.
     */
    private fun openExternalUrl(url: String?) {
        performExternalAction {
            url ?: return@performExternalAction
            try {
                flutterActivity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (ignore: Exception) {
                // ignored
            }
        }
    }

    /**
     * Stores the sequence and adds the listener before requesting permissions, so the number is in
     * place whenever onPermissionsReviewed arrives.
     */
    private fun startTelephonyCall(sequence: String) {
        performExternalAction {
            pendingTelephonySequence = sequence
            PermissionsController.getInstance()
                .addListener(permissionsControllerListener)
            PermissionsController.getInstance()
                .requestPermissions(
                    flutterActivity,
                    TELEPHONY_CALL_PERMISSION_REQUEST_ID,
                    null,
                    arrayOf(Manifest.permission.CALL_PHONE)
                )
        }
    }

    /**
     * An empty sequence starts nothing; otherwise the sequence becomes the encoded scheme-specific
     * part of a tel: URI, and launch failures are logged, not thrown.
     */
    internal fun doStartTelephonyCall(intentAction: String, sequence: String) {
        when {
            sequence.isNotEmpty() -> {
                try {
                    val uri: Uri = Uri.fromParts("tel", sequence, null)
                    val intent = Intent(intentAction, uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    flutterActivity.startActivity(intent)
                } catch (ex: Exception) {
                    LOGGER.e("Failed to start telephony app", ex)
                }
            }
        }
    }

    /**
     * Turns each legacy profile into a string map for Dart. An OnlineCallProfileFCCType2 gives six
     * keys, a LocalCallProfile gives four (no id or token), and any other profile type is skipped.
     * Null fields become "".
     */
    private fun getLegacyProfiles(): List<Any> {
        val profiles = arrayListOf<Any>()
        LegacyProfilesProvider.getLegacyProfiles()
            .forEach { profile ->

                if (profile is OnlineCallProfileFCCType2) {
                    // The online type is tested first, so a profile matching both types is always
                    // reported with the six-key shape.
                    profiles.add(
                        mapOf(
                            Pair(ATTR_LEGACY_PROFILE_LABEL, profile.mDescription ?: ""),
                            Pair(
                                ATTR_LEGACY_PROFILE_ID,
                                profile.mOnlineId ?: ""
                            ),
                            Pair(
                                ATTR_LEGACY_PROFILE_TOKEN,
                                profile.mAccessToken ?: ""
                            ),
                            Pair(
                                ATTR_LEGACY_PROFILE_PHONE_NUMBER,
                                profile.getPhoneNumber() ?: ""
                            ),
                            Pair(
                                ATTR_LEGACY_PROFILE_ACCESS_CODE,
                                profile.mHostAccessCode ?: ""
                            ),
                            Pair(
                                ATTR_LEGACY_PROFILE_COUNTRY,
                                profile.getCountry() ?: ""
                            )
                        )
                    )
                } else if (profile is LocalCallProfile) {
                    // Local profiles report their dial-in number and guest access code under the
                    // same keys online profiles use for their phone number and host access code.
                    profiles.add(
                        mapOf(
                            Pair(ATTR_LEGACY_PROFILE_LABEL, profile.mDescription ?: ""),
                            Pair(
                                ATTR_LEGACY_PROFILE_PHONE_NUMBER,
                                profile.mDialInPhoneNumber ?: ""
                            ),
                            Pair(
                                ATTR_LEGACY_PROFILE_ACCESS_CODE,
                                profile.mGuestAccessCode ?: ""
                            ),
                            Pair(
                                ATTR_LEGACY_PROFILE_COUNTRY,
                                profile.getCountry() ?: ""
                            )
                        )
                    )
                }
            }
        return profiles
    }

    /**
     * Reads call profiles stored as serialized objects in the older app database, without creating
     * or migrating it.
     */
    internal object LegacyProfilesProvider {

        private const val TABLE_NAME_PROFILES = "call_profiles"
        private const val DATABASE_NAME = "fccinternational.db"
        private const val DATABASE_VERSION = 3

        /**
         * Returns an empty list when the database file is absent; checking existence first keeps
         * SQLiteOpenHelper from creating a new empty database.
         */
        fun getLegacyProfiles(): List<CallProfile> {
            val profiles = arrayListOf<CallProfile>()
            val dbFile = Application.getInstance().getDatabasePath(DATABASE_NAME)
            if (dbFile != null && dbFile.exists()) {
                try {
                    // Both callbacks only log, so no tables are created or migrated here; a stored
                    // version above 3 makes the default onDowngrade throw, which the outer catch
                    // turns into an empty result.
                    val openHelper = object : SQLiteOpenHelper(
                        Application.getInstance(), DATABASE_NAME, null, DATABASE_VERSION
                    ) {
                        override fun onCreate(db: SQLiteDatabase?) {
                            LOGGER.e("Legacy database creation requested - ignoring")
                        }

                        override fun onUpgrade(
                            db: SQLiteDatabase?,
                            oldVersion: Int,
                            newVersion: Int
                        ) {
                            LOGGER.e("Legacy database upgrade requested - ignoring")
                        }
                    }
                    val db = openHelper.readableDatabase ?: return profiles
                    val columns = arrayOf("profile")
                    val cursor: Cursor? =
                        db.query(TABLE_NAME_PROFILES, columns, null, null, null, null, null)
                    // use closes the cursor even on failure; each row is deserialized on its own,
                    // so a row that fails or is not a CallProfile is logged and skipped while
                    // later rows are still read.
                    cursor?.use { c ->
                        while (c.moveToNext()) {
                            try {
                                val profile =
                                    SerializableUtils.deserializeObject(c.getBlob(c.getColumnIndexOrThrow("profile"))) as CallProfile
                                profiles.add(profile)
                            } catch (ex: Exception) {
                                LOGGER.e("Failed to read legacy profile", ex)
                            }
                        }
                    }
                    openHelper.close()
                } catch (ex: Exception) {
                    // Any failure while opening or querying returns the profiles gathered up to
                    // that point, possibly none.
                    LOGGER.e("Failed to read legacy profiles", ex)
                }
            }
            return profiles
        }
    }

    // Dismisses the keyguard first when the device is locked, then runs the action
    private fun performExternalAction(action: () -> Unit) {
        // Below Android O the keyguard dismissal API is not available, so the action runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val keyguardManager =
                Application.getInstance().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
            if (keyguardManager != null && keyguardManager.isKeyguardLocked) {
                // The action runs only on dismissal success; if the user cancels or dismissal
                // fails, nothing is launched and any pending telephony sequence stays stored.
                keyguardManager.requestDismissKeyguard(
                    flutterActivity,
                    object : KeyguardManager.KeyguardDismissCallback() {
                        override fun onDismissSucceeded() {
                            action.invoke()
                        }
                    })
            } else {
                action.invoke()
            }
        } else {
            action.invoke()
        }
    }

    companion object {

        /**
         * Generated once per process and shared by all instances; the listener compares against it
         * to recognise its own CALL_PHONE request.
         */
        internal val TELEPHONY_CALL_PERMISSION_REQUEST_ID = Uuid.genAbsIntUuid()

        private val LOGGER = Log.Logger(GeneralChannel::class.java)

        /**
         * Must equal the channel name used on the Dart side, or no calls arrive at the handler.
         */
        private const val CHANNEL = "com.telvovia.sipphone.fcchd/generalChannel"
        /**
         * Method names are matched exactly against the Dart call; any unknown name gets
         * notImplemented.
         */
        private const val METHOD_GET_CONFIG_URL = "getConfigUrl"
        private const val METHOD_GET_STORE_URL = "getStoreUrl"
        private const val METHOD_GET_WEB_SITE_URL = "getWebSiteUrl"
        private const val METHOD_GET_FORGOT_PASSWORD_URL = "getForgotPasswordUrl"
        private const val METHOD_GET_TERMS_OF_SERVICE_URL = "getTermsOfServiceUrl"
        private const val METHOD_GET_ISSUE_TRACKER_URL = "getIssueTrackerUrl"
        private const val METHOD_RECORDING_PLAYER_URL = "getRecordingPlayerUrl"
        private const val METHOD_GET_FORM_FACTOR = "getFormFactor"
        private const val METHOD_OPEN_EXTERNAL_URL = "openExternalUrl"
        private const val METHOD_SHARE_TEXT = "shareText"
        private const val METHOD_GET_LEGACY_PROFILES = "getLegacyProfiles"
        private const val METHOD_GET_SERVER_API_CLIENT_ID = "getServerApiClientId"
        private const val METHOD_GET_SERVER_API_SECRET_KEY = "getServerApiSecretKey"
        private const val METHOD_GET_SERVER_API_LOCALE = "getServerApiLocale"
        private const val METHOD_GET_SERVER_API_PLATFORM = "getServerApiPlatform"
        private const val METHOD_TRACK_EVENT = "trackEvent"
        private const val METHOD_GET_LOCALE_BY_LOCATION = "getLocaleByLocation"
        private const val METHOD_START_TELEPHONY_CALL = "startTelephonyCall"
        private const val METHOD_FORMAT_PHONE_NUMBER = "formatPhoneNumber"
        private const val METHOD_GET_TELEPHONY_ACCESSIBILITY = "getTelephonyAccessibility"
        private const val METHOD_GET_TELEPHONY_MCC = "getTelephonyMcc"
        private const val METHOD_GET_TELEPHONY_MNC = "getTelephonyMnc"
        private const val METHOD_GET_DEBUG = "getDebug"
        private const val METHOD_GET_FLAVOR = "getFlavor"
        private const val METHOD_GET_APP_VERSION = "getAppVersion"

        // build flavors
        private const val BUILD_FLAVOR_UNKNOWN = 0
        /**
         * Integer codes sent to Dart by getFlavor; 0 means no flavor check matched.
         */
        private const val BUILD_FLAVOR_DEV = 1
        private const val BUILD_FLAVOR_QA = 2
        private const val BUILD_FLAVOR_PROD = 3

        // formFactors
        private const val FORM_FACTOR_HANDSET = 0
        /**
         * Values sent by getFormFactor; Dart must use the same numbering.
         */
        private const val FORM_FACTOR_TABLET = 1

        // request attributes
        private const val ATTR_SEQUENCE = "sequence"
        /**
         * Argument keys read from MethodCall; a missing key yields null, which each branch handles
         * as shown in handleRequest.
         */
        private const val ATTR_TEXT = "text"
        private const val ATTR_URL = "url"
        private const val ATTR_PHONE_NUMBER = "phoneNumber"
        private const val ATTR_COUNTRY_ISO_CODE = "countryIsoCode"
        private const val ATTR_COMPLETE_INT_NUMBER = "completeIntNumber"
        private const val ATTR_EVENT = "event"
        private const val ATTR_PARAMS = "params"

        // legacy profile attributes
        private const val ATTR_LEGACY_PROFILE_LABEL = "label"
        private const val ATTR_LEGACY_PROFILE_ID = "id"
        private const val ATTR_LEGACY_PROFILE_TOKEN = "token"
        private const val ATTR_LEGACY_PROFILE_PHONE_NUMBER = "phoneNumber"
        private const val ATTR_LEGACY_PROFILE_ACCESS_CODE = "accessCode"
        private const val ATTR_LEGACY_PROFILE_COUNTRY = "country"
    }
}
