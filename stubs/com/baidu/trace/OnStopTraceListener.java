/*
 * Stand-in for Baidu trace SDK's OnStopTraceListener (com.baidu.trace), which is not served.
 */
package com.baidu.trace;

public interface OnStopTraceListener {

    void onStopTraceSuccess();

    void onStopTraceFailed(int code, String message);
}
