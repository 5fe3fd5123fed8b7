/*
 * An immutable set of capture and edit settings, built through the nested Builder and carried
 * between components as a Parcelable. Builder setters store values and return the builder for
 * chaining. build() copies every field into a new PhotoOptions. Parceling writes each field in a
 * fixed order, and the Parcel constructor reads them back in that same order. The two sequences
 * must therefore be edited together. Unlike the other fields, reOperation, saveSourceVideo,
 * destVideoPath and videoRatio are not final and can be changed after build.
 */
package com.zalrevio.plugin.mphoto;

import android.os.Parcel;
import android.os.Parcelable;

public class PhotoOptions implements Parcelable {
    /**
     * ACTION_FROM_CAMERA and ACTION_FROM_PHOTO are integer codes. ACTION_FROM is a string key,
     * presumably used with them as an extra.
     */
    public static final int ACTION_FROM_CAMERA = 1;
    public static final int ACTION_FROM_PHOTO = 2;
    public static final String ACTION_FROM = "action_from";
    /**
     * TuyaView.saveToSDCard passes this to MPhotoUtils.bitmapSaveToFile when writing the edited
     * image.
     */
    public final int ratio;
    public final int reqWidth;
    public final int reqHeight;
    public final String mode;
    public final boolean rotateEnable;

    public final String text;
    public final String textColor;
    public final String textBackground;

    public final int text_horizontal_orient;
    public final int text_vertical_orient;

    public final int saveToAlbum;

    public final boolean showWaterMarkDrawing;

    public final boolean isAnim;

    public final boolean customCamera;

    public final boolean displayResult;

    public final boolean showReOperation;
    /**
     * Not final, so a holder of the built options may overwrite it. The other fields keep their
     * builder values.
     */
    public int reOperation;

    public final boolean showAlbumInCustomCamera;

    public final String videoPath;
    public final int videoRecordMaxTime;

    public final boolean keepOriginSize;
    public final boolean canTextEdit;

    public final String customWatermark;

    /**
     * Like reOperation, this field and the two after it are left mutable after construction.
     */
    public boolean saveSourceVideo;
    public String destVideoPath;
    public float videoRatio;


    /**
     * Copies every builder field once. Later changes to the builder do not affect an instance that
     * has already been built.
     */
    private PhotoOptions(final Builder builder) {
        ratio = builder.ratio;

        reqWidth = builder.reqWidth;
        reqHeight = builder.reqHeight;

        mode = builder.mode;
        rotateEnable = builder.rotateEnable;
        text = builder.text;
        textColor = builder.textColor;
        textBackground = builder.textBackground;

        text_horizontal_orient = builder.text_horizontal_orient;
        text_vertical_orient = builder.text_vertical_orient;

        saveToAlbum = builder.saveToAlbum;

        showWaterMarkDrawing = builder.showWaterMarkDrawing;

        isAnim = builder.isAnim;

        customCamera = builder.customCamera;

        displayResult = builder.displayResult;

        showReOperation = builder.showReOperation;

        reOperation = builder.reOperation;

        showAlbumInCustomCamera = builder.showAlbumInCustomCamera;

        videoPath = builder.videoPath;
        videoRecordMaxTime = builder.videoRecordMaxTime;

        keepOriginSize = builder.keepOriginSize;
        canTextEdit = builder.canTextEdit;
        customWatermark = builder.customWatermark;

        saveSourceVideo = builder.saveSourceVideo;

        destVideoPath = builder.destVideoPath;
        videoRatio = builder.videoRatio;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Inserting, removing or
     * reordering a field on only one side shifts every later read and silently mixes up values.
     * Booleans come back true only when the stored int is 1.
     */
    private PhotoOptions(final Parcel parcel) {
        ratio = parcel.readInt();

        reqWidth = parcel.readInt();
        reqHeight = parcel.readInt();

        mode = parcel.readString();

        rotateEnable = (parcel.readInt() == 1);

        text = parcel.readString();
        textColor = parcel.readString();
        textBackground = parcel.readString();

        text_horizontal_orient = parcel.readInt();
        text_vertical_orient = parcel.readInt();

        saveToAlbum = parcel.readInt();

        showWaterMarkDrawing = (parcel.readInt() == 1);
        isAnim = (parcel.readInt() == 1);
        customCamera = (parcel.readInt() == 1);
        displayResult = (parcel.readInt() == 1);
        showReOperation = (parcel.readInt() == 1);
        reOperation = parcel.readInt();

        showAlbumInCustomCamera = (parcel.readInt() == 1);

        videoPath = parcel.readString();
        videoRecordMaxTime = parcel.readInt();
        keepOriginSize = (parcel.readInt() == 1);
        canTextEdit = (parcel.readInt() == 1);
        customWatermark = parcel.readString();
        saveSourceVideo = (parcel.readInt() == 1);
        destVideoPath = parcel.readString();
        videoRatio = parcel.readFloat();
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every boolean is stored as 1 or 0, since Parcel has no plain boolean write used here. String
     * fields may be null, and Parcel.writeString and readString carry null through. A new field
     * must be added at the same position here and in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ratio);
        dest.writeInt(reqWidth);
        dest.writeInt(reqHeight);
        dest.writeString(mode);

        dest.writeInt(rotateEnable ? 1 : 0);
        dest.writeString(text);
        dest.writeString(textColor);
        dest.writeString(textBackground);

        dest.writeInt(text_horizontal_orient);
        dest.writeInt(text_vertical_orient);

        dest.writeInt(saveToAlbum);
        dest.writeInt(showWaterMarkDrawing ? 1 : 0);
        dest.writeInt(isAnim ? 1 : 0);
        dest.writeInt(customCamera ? 1 : 0);
        dest.writeInt(displayResult ? 1 : 0);
        dest.writeInt(showReOperation ? 1 : 0);
        dest.writeInt(reOperation);
        dest.writeInt(showAlbumInCustomCamera ? 1 : 0);

        dest.writeString(videoPath);
        dest.writeInt(videoRecordMaxTime);
        dest.writeInt(keepOriginSize ? 1 : 0);
        dest.writeInt(canTextEdit ? 1 : 0);
        dest.writeString(customWatermark);
        dest.writeInt(saveSourceVideo ? 1 : 0);
        dest.writeString(destVideoPath);
        dest.writeFloat(videoRatio);
    }

    /**
     * Android uses this to rebuild instances from a parcel, delegating to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PhotoOptions> CREATOR = new Creator<PhotoOptions>() {
        @Override
        public PhotoOptions createFromParcel(Parcel source) {
            return new PhotoOptions(source);
        }

        @Override
        public PhotoOptions[] newArray(int size) {
            return new PhotoOptions[size];
        }
    };

    /**
     * Fields left unset keep Java defaults: 0, null, false or 0f. rotateEnable is explicitly
     * false. Setters do no validation, so any int or string passes through unchanged.
     */
    public static class Builder {
        private int ratio;
        private int reqWidth;
        private int reqHeight;
        private String mode;
        private boolean rotateEnable = false;
        private String text;
        private String textColor;
        private String textBackground;

        private int text_horizontal_orient;
        private int text_vertical_orient;
        private int saveToAlbum;
        private boolean showWaterMarkDrawing;
        private boolean isAnim;
        private boolean customCamera;
        private boolean displayResult;
        private boolean showReOperation;
        private int reOperation;

        private boolean showAlbumInCustomCamera;

        /**
         * Unlike the other builder fields, these two are public and can also be assigned directly
         * rather than through their setters.
         */
        public String videoPath;
        public int videoRecordMaxTime;

        private boolean keepOriginSize;
        private boolean canTextEdit;
        private String customWatermark;

        private boolean saveSourceVideo;
        private String destVideoPath;
        private float videoRatio;


        /**
         * The parameter is stored as text_vertical_orient.
         */
        public Builder setTextVerticalOrient(final int vertical_orient) {
            this.text_vertical_orient = vertical_orient;
            return this;
        }

        public Builder setTextHorizontalOrient(final int text_horizontal_orient) {
            this.text_horizontal_orient = text_horizontal_orient;
            return this;
        }

        /**
         * Stored as the options' textBackground field.
         */
        public Builder setTextBackgroundColor(final String bgColor) {
            this.textBackground = bgColor;
            return this;
        }

        public Builder setTextColor(final String color) {
            this.textColor = color;
            return this;
        }

        /**
         * The value is copied to PhotoOptions.ratio unchanged.
         */
        public Builder setRatio(final int ratio) {
            this.ratio = ratio;
            return this;
        }

        public Builder setWidth(final int width) {
            this.reqWidth = width;
            return this;
        }

        public Builder setHeight(final int height) {
            this.reqHeight = height;
            return this;
        }

        public Builder setMode(final String mode) {
            this.mode = mode;
            return this;
        }

        public Builder setRotateEnable(final boolean rotateEnable) {
            this.rotateEnable = rotateEnable;
            return this;
        }

        public Builder setText(final String text) {
            this.text = text;
            return this;
        }

        public Builder setSaveToAlbum(final int saveToAlbum) {
            this.saveToAlbum = saveToAlbum;
            return this;
        }

        public Builder setShowWaterMarkDrawing(final boolean showWaterMarkDrawing) {
            this.showWaterMarkDrawing = showWaterMarkDrawing;
            return this;
        }

        public Builder setIsAnim(final boolean isAnim) {
            this.isAnim = isAnim;
            return this;
        }

        public Builder setCustomCamera(final boolean customCamera) {
            this.customCamera = customCamera;
            return this;
        }

        public Builder setDisplayResult(final boolean displayResult) {
            this.displayResult = displayResult;
            return this;
        }

        public Builder setShowReOperation(final boolean showReOperation) {
            this.showReOperation = showReOperation;
            return this;
        }

        public Builder setReOperation(final int reOperation) {
            this.reOperation = reOperation;
            return this;
        }

        public Builder setShowAlbumInCustomCamera(final boolean showAlbumInCustomCamera) {
            this.showAlbumInCustomCamera = showAlbumInCustomCamera;
            return this;
        }

        public Builder setVideoPath(final String videoPath) {
            this.videoPath = videoPath;
            return this;
        }

        public Builder setVideoRecordMaxTime(int videoRecordMaxTime) {
            this.videoRecordMaxTime = videoRecordMaxTime;
            return this;
        }

        public Builder setKeepOriginSize(boolean keepOriginSize) {
            this.keepOriginSize = keepOriginSize;
            return this;
        }

        public Builder setCanTextEdit(boolean canTextEdit) {
            this.canTextEdit = canTextEdit;
            return this;
        }

        public Builder setCustomWatermark(final String customWatermark) {
            this.customWatermark = customWatermark;
            return this;
        }

        public Builder setSaveSourceVideo(boolean saveSourceVideo) {
            this.saveSourceVideo = saveSourceVideo;
            return this;
        }

        public Builder setDestVideoPath(String destVideoPath) {
            this.destVideoPath = destVideoPath;
            return this;
        }

        public Builder setVideoRatio(float videoRatio){
            this.videoRatio = videoRatio;
            return this;
        }

        /**
         * The same builder can be reused, so each call produces an independent snapshot of its
         * current values.
         */
        public PhotoOptions build() {
            return new PhotoOptions(this);
        }
    }
}
