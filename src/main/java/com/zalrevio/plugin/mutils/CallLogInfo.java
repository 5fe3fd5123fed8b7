/*
 * Value object for one call log row. CallLogReader fills it in the order of its query columns, and
 * it is read only through getters.
 */
package com.zalrevio.plugin.mutils;

/**
 * 一条通话记录
 */
public class CallLogInfo {

    /**
     * The number as stored in the call log. name is the cached contact name and may be null when
     * no contact was matched.
     */
    private String number;
    private String name;
    /** CallLog.Calls.TYPE：1 呼入，2 呼出，3 未接 */
    private int type;
    /** 通话开始时间，毫秒 */
    private long date;
    /** 通话时长，秒 */
    private long duration;

    public CallLogInfo(String number, String name, int type, long date, long duration) {
        this.number = number;
        this.name = name;
        this.type = type;
        this.date = date;
        this.duration = duration;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public long getDuration() {
        return duration;
    }
}
