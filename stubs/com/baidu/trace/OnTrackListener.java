/*
 * Stand-in for Baidu trace SDK's OnTrackListener (com.baidu.trace), which is not served.
 */
package com.baidu.trace;

import java.util.Map;

public abstract class OnTrackListener {

    public abstract void onRequestFailedCallback(String message);

    /** Custom attributes stored with each recorded position; none by default. */
    public Map onTrackAttrCallback() {
        return null;
    }

    public void onQueryHistoryTrackCallback(String message) {
    }
}
