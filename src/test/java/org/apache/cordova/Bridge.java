/*
 * Gives a test the web view's message queue, already switched to bridge mode 0.
 */
package org.apache.cordova;

/**
 * Opens a web view's native-to-JS queue the way the page's cordova.js does (polling mode), so a
 * test can read the plugin results it would receive.
 */
public class Bridge {

    public static NativeToJsMessageQueue open(CordovaWebView webView) {
        NativeToJsMessageQueue queue = webView.bridge.getMessageQueue();
        queue.setBridgeMode(0);
        return queue;
    }
}
