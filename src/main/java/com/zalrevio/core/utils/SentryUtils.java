/*
 * Sends one Sentry event per plugin call outcome, at ERROR or INFO level. The method name is the
 * message, and the callback id, data and params are extras. Both public methods go through report,
 * which does nothing until a Sentry client has been stored.
 */
package com.zalrevio.core.utils;

import io.sentry.Sentry;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;

/**
 * 插件调用结果上报Sentry；未初始化Sentry时不上报
 */
public final class SentryUtils {

    private SentryUtils() {
    }

    public static void reportError(String method, String callbackId, String data, String params) {
        report(Event.Level.ERROR, method, callbackId, data, params);
    }

    public static void reportInfo(String method, String callbackId, String data, String params) {
        report(Event.Level.INFO, method, callbackId, data, params);
    }

    private static void report(Event.Level level, String method, String callbackId, String data, String params) {
        // Returning here makes reporting a no-op before Sentry is set up.
        if (Sentry.getStoredClient() == null) {
            return;
        }
        Sentry.capture(new EventBuilder()
                .withMessage(method)
                .withLevel(level)
                .withExtra("callbackId", callbackId)
                .withExtra("data", data)
                .withExtra("params", params));
    }
}
