/*
 * Stand-in for Baidu trace SDK's OnStartTraceListener (com.baidu.trace), which is not served.
 */
package com.baidu.trace;

public interface OnStartTraceListener {

    void onTraceCallback(int code, String message);

    void onTracePushCallback(byte type, String message);
}
