/*
 * Robolectric WebView shadow whose static field holds the last flag passed to
 * setWebContentsDebuggingEnabled. It stays null until the first call.
 */
package com.prisalio;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Remembers whether remote debugging of WebViews was last switched on (a Kotlin shadow can't declare this static). */
@Implements(WebView.class)
public class DebuggingLog extends ShadowWebView {
    public static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean on) {
        debugging = on;
    }
}
