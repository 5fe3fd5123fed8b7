/*
 * Stand-in for Baidu trace SDK's OnEntityListener (com.baidu.trace), which is not served.
 */
package com.baidu.trace;

public abstract class OnEntityListener {

    public abstract void onRequestFailedCallback(String message);

    public void onQueryEntityListCallback(String message) {
    }
}
