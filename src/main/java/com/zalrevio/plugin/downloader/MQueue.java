/*
 * Hands out a fixed list of items to worker threads and caps how many are in progress at once.
 * poll blocks while runningCount has reached the limit, and next counts one item as finished and
 * wakes waiters. quit either waits until next has been called size times or, when forced, drops
 * the remaining items at once. After quit, blocked and later poll calls return null, because the
 * bean list is cleared. Each non-null poll must be matched by exactly one next, or the running
 * count and completion check drift.
 */
package com.zalrevio.plugin.downloader;

import java.util.LinkedList;
import java.util.List;

public class MQueue<T> {

    private final static int RUNNING_LIMIT = 4;

    private LinkedList<T> beans = new LinkedList<T>();

    // 下载队列的size
    private volatile int size = 0;

    // 是否退出队列
    private boolean quit = false;

    private int current;

    private int runningCount;

    private int runningLimit = RUNNING_LIMIT;

    /**
     * The creation time in milliseconds, used as the key under which MQueueManager stores the
     * queue.
     */
    private final long queueId;

    public MQueue(List<T> urls, int runningLimit) {

        beans.addAll(urls);

        size = urls.size();

        this.runningLimit = runningLimit;

        queueId = System.currentTimeMillis();
    }

    public MQueue(List<T> urls) {
        this(urls, RUNNING_LIMIT);
    }

    public long getQueueId() {
        return queueId;
    }

    public int size () {
        return size;
    }

    public synchronized int current() {
        return current;
    }

    public synchronized T poll () {
        while (!quit && runningCount >= runningLimit) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        T bean = beans.pollFirst();

        if (bean != null) {
            runningCount++;
        }

        return bean;
    }

    public synchronized void next() {
        ++current;
        runningCount--;

        // 唤醒重新竞争下一个current
        notifyAll();
    }

    public synchronized void quit(boolean force) {
        if (quit) {
            return;
        }

        if (!force) {
            while (!quit && current < size) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        beans.clear();
        quit = true;
        notifyAll();
    }

    public synchronized boolean isQuited() {
        return quit;
    }
}// class MQueue
