/*
 * Stand-in for the Flutter engine's method channel, which no registry here serves: the handler a
 * plug-in gives the host, and the reply the host hands to each call.
 */
package io.flutter.plugin.common;

public final class MethodChannel {
    private MethodChannel() {
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
