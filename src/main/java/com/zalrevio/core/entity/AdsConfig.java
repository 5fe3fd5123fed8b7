/*
 * Parcelable ad-page settings: a display duration, skip and countdown flags, a params string, and
 * three colour strings with defaults in #AARRGGBB or #RRGGBB form.
 */
package com.zalrevio.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 广告页配置，来自网页保存的广告JSON
 */
public class AdsConfig implements Parcelable {

    private long duration;
    private boolean skippable;
    private boolean showDuration;
    private String params;
    /**
     * These defaults hold only for the no-arg constructor; the Parcel constructor overwrites them,
     * with null if null was written.
     */
    private String skipBtnBgColor = "#66000000";
    private String skipTextColor = "#FFFFFF";
    private String countDownTextColor = "#FF0000";

    public AdsConfig() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: the long, then two flag
     * bytes, then four strings; any change must be made in both places.
     */
    protected AdsConfig(Parcel in) {
        duration = in.readLong();
        skippable = in.readByte() != 0;
        showDuration = in.readByte() != 0;
        params = in.readString();
        skipBtnBgColor = in.readString();
        skipTextColor = in.readString();
        countDownTextColor = in.readString();
    }

    /**
     * 有展示时长时才展示广告页
     */
    public boolean asInterval() {
        // Zero or negative values such as 0 or -1 give false, and any positive value such as 3000
        // gives true.
        return duration > 0;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public boolean isShowDuration() {
        return showDuration;
    }

    public String getParams() {
        return params;
    }

    public String getSkipBtnBgColor() {
        return skipBtnBgColor;
    }

    public String getSkipTextColor() {
        return skipTextColor;
    }

    public String getCountDownTextColor() {
        return countDownTextColor;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(duration);
        // Each boolean is written as one byte, 1 or 0, and read back as true for any non-zero
        // byte.
        dest.writeByte((byte) (skippable ? 1 : 0));
        dest.writeByte((byte) (showDuration ? 1 : 0));
        dest.writeString(params);
        dest.writeString(skipBtnBgColor);
        dest.writeString(skipTextColor);
        dest.writeString(countDownTextColor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdsConfig> CREATOR = new Creator<AdsConfig>() {
        @Override
        public AdsConfig createFromParcel(Parcel in) {
            return new AdsConfig(in);
        }

        @Override
        public AdsConfig[] newArray(int size) {
            return new AdsConfig[size];
        }
    };
}
