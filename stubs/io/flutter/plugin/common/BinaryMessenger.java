// Stand-in for Flutter's Android embedding: the messenger between platform channels and Dart,
// carrying method calls as objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
