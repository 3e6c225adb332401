/*
 * Invokes a public no-argument method by name through reflection and returns its result; a missing
 * method or a failing call surfaces as a thrown exception.
 */
package com.cmcm.orion.picks.webview;

/**
 * Calls a method that the running API level does not declare publicly (WebView.onPause and
 * onResume below API 11).
 */
final class ReflectUtils {
    static Object invoke(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }
}
