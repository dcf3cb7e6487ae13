// Stand-in for Flutter's Android embedding: the registry plugins claim their keys in.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface Registrar {
    }

    boolean hasPlugin(String key);

    Registrar registrarFor(String pluginKey);
}
