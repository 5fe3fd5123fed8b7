/*
 * A process-wide pool of PositionPreview records plus a two-slot history of the last preview.
 * get() takes an object from the pool, or creates one if the pool is empty. An object goes back to
 * the pool only through getLastPreview, which resets and repools the preview that setLastPreview
 * displaced. Resetting recycles the object's bitmap, so a displaced preview must no longer be
 * drawn by then.
 */
package com.zalrevio.plugin.mphoto.widget;

import android.graphics.Bitmap;

import com.zalrevio.core.util.MBitmapUtils;

import java.util.LinkedList;

/**
 * 位置预览对象池
 * 单例
 */

public class PositionPreviewFactory {

    /**
     * Created eagerly when the class loads.
     */
    private static final PositionPreviewFactory _instance = new PositionPreviewFactory();

    private Object _lock = new Object();

    private LinkedList<PositionPreview> objectPool;

    /**
     * Preview displaced by the last setLastPreview, waiting to be repooled.
     */
    private PositionPreview _recoveredObj; // 上次位置复原

    private PositionPreview _lastObj; // 上次位置

    private PositionPreviewFactory() {
        objectPool = new LinkedList<>();
    }

    public static PositionPreviewFactory getInstance() {
        return _instance;
    }

    /**
     * push and pollFirst both work at the head, so a newly created object is the one returned.
     */
    public synchronized PositionPreview get() {
        if (objectPool.isEmpty()) {
            objectPool.push(create());
        }
        return objectPool.pollFirst();
    }

    private void repush(PositionPreview object) {
        // Reset before pooling, so pooled objects hold no bitmap.
        object.reset();
        objectPool.push(object);
    }

    public PositionPreview getLastPreview() {
        if (null != _recoveredObj) {
            repush(_recoveredObj);
            _recoveredObj = null;
        }
        return _lastObj;
    }

    public void setLastPreview(PositionPreview obj) {
        // Shifts the history: the old last preview becomes the one getLastPreview will repool.
        _recoveredObj = _lastObj;
        _lastObj = obj;
    }

    private PositionPreview create() {
        return new PositionPreview(0, 0);
    }

    public class PositionPreview {

        private float x;

        private float y;

        private boolean save;

        /**
         * Default for new objects; reset() leaves ratio and sharpen as they were.
         */
        private float ratio = 0.45f;

        private float sharpen;

        private Bitmap bitmap;

        private PositionPreview(float x, float y) {
            set(x, y);
        }

        public void set(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public boolean isSave() {
            return save;
        }

        public void setSave(boolean save) {
            this.save = save;
        }

        public void recycle() {
            MBitmapUtils.recycle(bitmap);
        }

        public void setSharpen(float sharpen) {
            this.sharpen = sharpen;
        }

        public void setRatio(float ratio) {
            this.ratio = ratio;
        }

        public float getSharpen() {
            return sharpen;
        }

        public float getRatio() {
            return ratio;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public PositionPreview copy() {
            // The copy shares the same Bitmap reference, so recycling through either one affects
            // both.
            PositionPreview positionPreview = new PositionPreview(x, y);
            positionPreview.setSave(save);
            positionPreview.setRatio(ratio);
            positionPreview.setBitmap(bitmap);
            positionPreview.setSharpen(sharpen);
            return positionPreview;
        }

        public void reset() {
            x = 0;
            y = 0;
            save = false;
            MBitmapUtils.recycle(bitmap);
            bitmap = null;
        }
    }
}
