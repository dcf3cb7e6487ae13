// Stand-in for Flutter's Android embedding. There is no Dart VM: this messenger joins the
// platform's method channels to a Dart-side stand-in that the start example and the tests drive.
// Method calls pass as objects, with no codec.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /**
     * A call the platform pushed to the Dart side.
     */
    public static class PlatformCall {
        public final String channel;
        public final MethodCall call;

        PlatformCall(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return channel + " " + call.method + " " + call.arguments;
        }
    }

    /**
     * The platform's answer to a Dart call: success with a value, an error, or not implemented.
     * It stays unanswered while the platform hasn't replied.
     */
    public static class Reply implements MethodChannel.Result {
        public static final int UNANSWERED = 0;
        public static final int SUCCESS = 1;
        public static final int ERROR = 2;
        public static final int NOT_IMPLEMENTED = 3;

        public int kind = UNANSWERED;
        public Object value;
        public String errorCode;

        @Override
        public void success(Object result) {
            kind = SUCCESS;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = ERROR;
            this.errorCode = errorCode;
            value = errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = NOT_IMPLEMENTED;
        }

        @Override
        public String toString() {
            switch (kind) {
                case SUCCESS:
                    return "success " + value;
                case ERROR:
                    return "error " + errorCode + " " + value;
                case NOT_IMPLEMENTED:
                    return "notImplemented";
                default:
                    return "unanswered";
            }
        }
    }

    public interface PlatformCallListener {
        void onPlatformCall(PlatformCall platformCall);
    }

    private final Map<String, MethodChannel.MethodCallHandler> mHandlers = new HashMap<>();
    private final List<PlatformCall> mPlatformCalls = new ArrayList<>();
    private PlatformCallListener mPlatformCallListener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            mHandlers.remove(channel);
        } else {
            mHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        final PlatformCall platformCall = new PlatformCall(channel, call);
        mPlatformCalls.add(platformCall);
        if (mPlatformCallListener != null) {
            mPlatformCallListener.onPlatformCall(platformCall);
        }
    }

    // The Dart side

    /**
     * Sends a call from Dart on the named channel; a channel without a handler answers not
     * implemented, as Flutter's missing plugin does.
     */
    public Reply invokeFromDart(String channel, String method, Object arguments) {
        final Reply reply = new Reply();
        final MethodChannel.MethodCallHandler handler = mHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /**
     * Every call the platform pushed to Dart, oldest first.
     */
    public List<PlatformCall> getPlatformCalls() {
        return mPlatformCalls;
    }

    public void setPlatformCallListener(PlatformCallListener listener) {
        mPlatformCallListener = listener;
    }
}
