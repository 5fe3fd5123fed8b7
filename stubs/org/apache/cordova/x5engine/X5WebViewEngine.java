/*
 * Stand-in for the Cordova X5 engine plugin (org.apache.cordova.x5engine), which is not served. A browser
 * engine is not rebuilt: only the engine's type, which the X5 clients are built with; Cordova would load the real
 * engine by the "webview" preference, which the app only sets to it when X5 is installed and in use.
 */
package org.apache.cordova.x5engine;

public class X5WebViewEngine {
}
