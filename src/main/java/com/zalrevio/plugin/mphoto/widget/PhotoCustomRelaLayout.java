/*
 * A RelativeLayout that the user can drag with one finger and resize with two. onTouchEvent moves
 * the view with layout() during a one-finger drag, refusing any step that would push an edge more
 * than half the view's own size outside the padded parent area. A second finger switches to pinch
 * mode, which resizes the attached TextView by the ratio of successive finger distances. When a
 * drag ends, setLayoutMargin turns the position into margins, and a touch that never moved calls
 * the ClickListener instead. A pinch only resizes after setTextView has supplied the TextView.
 */
package com.zalrevio.plugin.mphoto.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PhotoCustomRelaLayout extends RelativeLayout {
    public static final int DRAG = 1; //拖拽模式
    public static final int SCALE = 2;    //放大缩小模式
    /**
     * Reset to DRAG on every ACTION_DOWN and set to SCALE when a second finger lands. It stays
     * SCALE until the next ACTION_DOWN, so the ACTION_UP that ends a pinch neither fires a click
     * nor saves margins.
     */
    private int mode = DRAG;
    /**
     * View-local down point, which is not updated during a move. Because layout() shifts the view
     * under the finger, the next event.getX() is again near startx, so hor and ver measure the
     * step since the last move, not the whole drag.
     */
    private float startx;
    private float starty;
    private float endx;
    private float endy;
    private int hor;
    private int ver;
    private int top;
    private int bottom;
    private int left;
    private int right;
    /**
     * Set on the first non-zero move step; it separates a tap from a drag when the finger lifts.
     */
    private boolean isMove = false;
    private Matrix mMatrix;
    /**
     * Finger distance at the start of the pinch, then at the last applied resize.
     */
    private float lengthOld;

    /**
     * Child whose LayoutParams a pinch rewrites; the layout itself is never scaled.
     */
    private TextView mTextView;
    private ClickListener mClickListener;
    //控件到父布局左侧的距离
    private int tuyaToParentLeftPadding;
    //控件到父布局顶部的距离
    private int tuyaToParentTopPadding;
    /**
     * 是否允许拖拽和缩放
     */
    private boolean isEnableTouch = true;

    public PhotoCustomRelaLayout(Context context) {
        super(context);
    }

    public PhotoCustomRelaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoCustomRelaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    //拖拽移动的主要逻辑
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Usable area is the parent size minus the inset on both sides, e.g. a 1080-wide parent
        // with inset 40 gives 1000.
        int parentWidth = ((View) this.getParent()).getWidth() - tuyaToParentLeftPadding * 2;
        int parentHeigh = ((View) this.getParent()).getHeight() - tuyaToParentTopPadding * 2;
        // ACTION_MASK strips the pointer-index bits so ACTION_POINTER_DOWN matches whichever
        // finger lands second.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                startx = event.getX();
                starty = event.getY();
                break;
            //设置多点触摸模式
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = SCALE;
                try {
                    // Any exception is swallowed, so lengthOld keeps its earlier value.
                    lengthOld = calculation(event);//计算两根手指正开始的距离
                } catch (Exception e) {

                }
                break;
            case MotionEvent.ACTION_UP:
                if (mode == DRAG) {
                    // A drag gesture with no movement step counts as a click.
                    if (!isMove && mClickListener != null) {
                        mClickListener.onClick();
                    }
                    isMove = false;
                    // layout() alone is undone by the next layout pass, so the current left/top
                    // are stored as margins in fresh WRAP_CONTENT params.
                    setLayoutMargin(getLeft(), getTop(), -1500, -1500);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    //计算手指移动了多少
                    endx = event.getX();
                    endy = event.getY();
                    //图形当前位置
                    left = getLeft() - tuyaToParentLeftPadding;
                    top = getTop() - tuyaToParentTopPadding;
                    right = getRight() - tuyaToParentLeftPadding;
                    bottom = getBottom() - tuyaToParentTopPadding;
                    //图形当前位置加上手指移动的位置
                    hor = (int) (endx - startx);
                    ver = (int) (endy - starty);

                    // Returning before isMove is set means a jitter that rounds to zero pixels
                    // does not cancel a tap.
                    if (hor == 0 && ver == 0) {
                        //说明没有移动
                        return true;
                    }
                    //超出父布局的部分大于自身宽高的一半时说明拖拽出界了，不让拖拽
                    isMove = true;
                    // Each edge may overshoot by at most half the view's size, and an
                    // out-of-bounds step is dropped, not clamped. For example, width 200, left -80
                    // and hor -30 give -110 < -100, so the step is rejected. isMove is already
                    // true, so the release is still no click.
                    if (left + hor >= -this.getWidth() / 2 && top + ver >= -this.getHeight() / 2 && right + hor <= this.getWidth() / 2 + parentWidth && bottom + ver <= this.getHeight() / 2 + parentHeigh) {
                        if (isEnableTouch) {
                            layout(left + hor + tuyaToParentLeftPadding, top + ver + tuyaToParentTopPadding, right + hor + tuyaToParentLeftPadding, bottom + ver + tuyaToParentTopPadding);
                        }
                    }
                } else {
                    try {
                        // With touch disabled, nothing moves or resizes, but drags still suppress
                        // the click.
                        if (isEnableTouch) {
                            //计算放大多少
                            float lengthNew = calculation(event);
                            //已经出界时不再继续向外缩放
                            if ((getLeft() - tuyaToParentLeftPadding < -this.getWidth() / 2 || getTop() - tuyaToParentTopPadding < -this.getHeight() / 2) && lengthNew < lengthOld || (getRight() - tuyaToParentLeftPadding > this.getWidth() / 2 + parentWidth || getBottom() - tuyaToParentTopPadding > this.getHeight() / 2 + parentHeigh) && lengthNew > lengthOld) {
                                return true;
                            }
                            //设置放大比例
                            float scale = lengthNew / lengthOld;
                            //设置宽高不断生成的新的图形，每次放大完后把新图形的宽高传到下一次，递归放大
                            int width = (int) (mTextView.getWidth() * scale);
                            int height = (int) (mTextView.getHeight() * scale);
                            // If the TextView's parent is not a RelativeLayout, this cast throws
                            // and the catch drops the resize.
                            RelativeLayout.LayoutParams newLp = (RelativeLayout.LayoutParams) mTextView.getLayoutParams();
                            newLp.width = width;
                            newLp.height = height;
                            mTextView.setLayoutParams(newLp);
                            // The size compounds move by move because each ratio is taken against
                            // the last applied distance.
                            lengthOld = lengthNew;
                        }
                    } catch (Exception e) {

                    }
                }
                break;
        }
        // Always consuming the event keeps the following MOVE and UP events coming to this view.
        return true;
    }

    public void setLayoutMargin(int left, int top, int right, int bottom) {
        // Replaces any earlier LayoutParams entirely, so rules set on the old params are lost.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.rightMargin = right;
        layoutParams.bottomMargin = bottom;
        setLayoutParams(layoutParams);
    }

    /**
     * 计算两根手指的距离
     */
    private float calculation(MotionEvent event) {
        // getX() without an index reads pointer 0, and getX(1) throws unless a second pointer
        // exists. For example, (0,0) and (30,40) give 50.
        float x0 = event.getX();
        float x1 = event.getX(1);
        float y0 = event.getY();
        float y1 = event.getY(1);
        return (float) Math.sqrt(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2));
    }

    /**
     * The inset is subtracted on both sides of the parent when computing the drag bounds.
     */
    public void setTuyaToParentLeftPadding(int tuyaToParentLeftPadding) {
        this.tuyaToParentLeftPadding = tuyaToParentLeftPadding;
    }

    public void setTuyaToParentTopPadding(int tuyaToParentTopPadding) {
        this.tuyaToParentTopPadding = tuyaToParentTopPadding;
    }

    /**
     * Disabling stops movement and resizing, but taps still reach the ClickListener.
     */
    public void setEnableTouch(boolean enableTouch) {
        isEnableTouch = enableTouch;
    }

    public interface ClickListener {

        void onClick();
    }

    public void setTextView(TextView textView) {
        this.mTextView = textView;
    }

    public void setClickListener(ClickListener clickListener) {
        this.mClickListener = clickListener;
    }
}
