/*
 * Records this class's canonical name with the registry on first call, so later calls return
 * early. It registers no plugins itself.
 */
package io.flutter.plugins

import io.flutter.plugin.common.PluginRegistry

object PlatformViewsPluginRegistrant {

    fun registerWith(registry: PluginRegistry) {
        if (alreadyRegisteredWith(registry)) {
            return
        }
    }

    private fun alreadyRegisteredWith(registry: PluginRegistry): Boolean {
        val key = PlatformViewsPluginRegistrant::class.java.canonicalName
        return if (registry.hasPlugin(key)) {
            true
        } else {
            // Asking for a registrar under the key is what makes hasPlugin true next time.
            registry.registrarFor(key)
            false
        }
    }

}
