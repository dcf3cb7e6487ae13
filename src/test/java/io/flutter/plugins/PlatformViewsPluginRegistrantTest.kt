/*
 * Calls registerWith twice on a ShimPluginRegistry subclass that records every key passed to
 * registrarFor before delegating to the real method. Only the first call asks for a registrar,
 * under the registrant's canonical class name; the second call finds the plugin already registered
 * and claims nothing.
 */
package io.flutter.plugins

import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry
import io.flutter.plugin.common.PluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlatformViewsPluginRegistrantTest {
    @Test
    fun registerWithClaimsItsKeyOnTheFirstCallOnly() {
        val claimed = mutableListOf<String>()
        val registry = object : ShimPluginRegistry() {
            override fun registrarFor(pluginKey: String): PluginRegistry.Registrar {
                claimed += pluginKey
                return super.registrarFor(pluginKey)
            }
        }
        PlatformViewsPluginRegistrant.registerWith(registry)
        PlatformViewsPluginRegistrant.registerWith(registry)
        val key = PlatformViewsPluginRegistrant::class.java.canonicalName
        assertEquals(listOf(key), claimed)
        assertTrue(registry.hasPlugin(key))
    }
}
