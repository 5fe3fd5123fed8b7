/*
 * Keeps a process-wide registry of MQueue instances keyed by queue id. Every access is
 * synchronized on the class, and put with an existing id replaces the earlier queue.
 */
package com.zalrevio.plugin.downloader;

import java.util.HashMap;
import java.util.Map;

public class MQueueManager {

    private static Map<Long, MQueue> sQueueMap = new HashMap<Long, MQueue>();


    public synchronized static void put(long queueId , MQueue queue) {
        sQueueMap.put(queueId, queue);
    }

    public synchronized static MQueue getQueue(long queueId) {
        return sQueueMap.get(queueId);
    }

    public synchronized static void removeQueue(long queueId) {
        sQueueMap.remove(queueId);
    }

    public synchronized static void clear() {
        sQueueMap.clear();
    }
}
