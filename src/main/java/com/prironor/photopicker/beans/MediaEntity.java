/*
 * Immutable value for one picked media path plus a video flag, made Parcelable so it can be passed
 * through Intents or Bundles, with CREATOR rebuilding it through the Parcel constructor.
 */
package com.prironor.photopicker.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选中的一张图片或一段视频
 */
public class MediaEntity implements Parcelable {

    private final String path;
    private final boolean video;

    public MediaEntity(String path, boolean video) {
        this.path = path;
        this.video = video;
    }

    /**
     * Reads in the same order writeToParcel writes: the path string first, then one byte in which
     * any non-zero value means video.
     */
    protected MediaEntity(Parcel in) {
        path = in.readString();
        video = in.readByte() != 0;
    }

    public String getPath() {
        return path;
    }

    public boolean isVideo() {
        return video;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeByte((byte) (video ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaEntity> CREATOR = new Creator<MediaEntity>() {
        @Override
        public MediaEntity createFromParcel(Parcel in) {
            return new MediaEntity(in);
        }

        @Override
        public MediaEntity[] newArray(int size) {
            return new MediaEntity[size];
        }
    };
}
