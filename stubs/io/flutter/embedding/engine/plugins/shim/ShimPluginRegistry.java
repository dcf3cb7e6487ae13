// Stand-in for Flutter's Android embedding: the plugin registry the engine hands to old-style
// plugin registrants; it keeps the keys claimed through registrarFor.
package io.flutter.embedding.engine.plugins.shim;

import java.util.HashSet;
import java.util.Set;

import io.flutter.plugin.common.PluginRegistry;

public class ShimPluginRegistry implements PluginRegistry {
    private final Set<String> mKeys = new HashSet<>();

    @Override
    public boolean hasPlugin(String key) {
        return mKeys.contains(key);
    }

    @Override
    public Registrar registrarFor(String pluginKey) {
        mKeys.add(pluginKey);
        return new Registrar() {
        };
    }
}
