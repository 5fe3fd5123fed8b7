/*
 * Stand-in for Baidu trace SDK's Trace (com.baidu.trace), which is not served: the tracked entity.
 */
package com.baidu.trace;

import android.content.Context;

public class Trace {

    final long serviceId;
    final String entityName;
    final int operationMode;

    public Trace(Context context, long serviceId, String entityName, int operationMode) {
        this.serviceId = serviceId;
        this.entityName = entityName;
        this.operationMode = operationMode;
    }
}
