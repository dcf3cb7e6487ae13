// Stand-in for Flutter's Android embedding: a named channel of method calls between the platform
// and Dart, over a BinaryMessenger.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger mMessenger;
    private final String mName;

    public MethodChannel(BinaryMessenger messenger, String name) {
        mMessenger = messenger;
        mName = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        mMessenger.setMessageHandler(mName, handler);
    }

    /**
     * Pushes a call to the Dart side, which gives no answer back here.
     */
    public void invokeMethod(String method, Object arguments) {
        mMessenger.send(mName, new MethodCall(method, arguments));
    }
}
