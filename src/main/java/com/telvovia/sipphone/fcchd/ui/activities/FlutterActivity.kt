/*
 * Flutter host screen that attaches a GeneralChannel and a SessionChannel to the engine once it is
 * configured, and tears both down when the activity is destroyed.
 */
package com.telvovia.sipphone.fcchd.ui.activities

import com.telvovia.sipphone.fcchd.channels.GeneralChannel
import com.telvovia.sipphone.fcchd.channels.SessionChannel
import io.flutter.embedding.engine.FlutterEngine

class FlutterActivity: FlutterBaseActivity() {
    /**
     * These stay null until configureFlutterEngine runs, so destroyChannels uses safe calls and
     * does nothing for a channel that was never created.
     */
    private var generalChannel: GeneralChannel? = null
    private var sessionChannel: SessionChannel? = null

    //***********************************************************************************************
    //region Override methods
    //***********************************************************************************************

    override fun onDestroy() {
        super.onDestroy()
        // The channels are destroyed after the superclass's own teardown has run.
        destroyChannels()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The base engine configuration runs first, and the channels are created on the engine
        // afterwards.
        createChannels(flutterEngine)
    }

    //endregion================================================================================

    //***********************************************************************************************
    //region Channels methods
    //***********************************************************************************************

    private fun createChannels(flutterEngine: FlutterEngine) {
        generalChannel = GeneralChannel(this).apply { initialize(flutterEngine) }
        sessionChannel = SessionChannel(this).apply { initialize(flutterEngine) }
    }

    private fun destroyChannels() {
        generalChannel?.destroy()
        sessionChannel?.destroy()
    }

    //endregion================================================================================
}
