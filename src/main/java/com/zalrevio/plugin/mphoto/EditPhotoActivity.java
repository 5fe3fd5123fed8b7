/*
 * Lets the user draw over a local photo in a TuyaView and place resizable text labels, then save
 * the result. onCreate reads the image path and PhotoOptions from the intent, and initView wires
 * the canvas, color buttons, undo, save, back and re-operate controls. Text comes back from
 * EditTextPhotoActivity in onActivityResult and becomes a label view, stored in mViewHashMap under
 * an increasing index; hideAllText and drawTextToTuyaView walk that map. On save the labels are
 * drawn into the TuyaView before it writes the image, and the path is returned with RESULT_OK. The
 * TuyaView's undo state decides whether the undo or the re-operate control is shown.
 */
package com.zalrevio.plugin.mphoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.RequiresApi;
import androidx.core.widget.TextViewCompat;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevio.core.MicCore;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.mphoto.widget.PhotoCustomRelaLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class EditPhotoActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the photo and the strokes; its canUndo and undo drive the back key and the cancel
     * control.
     */
    private TuyaView tuyaView;
    private String imageUrl;
    /**
     * Read from the photoOption extra and dereferenced in initView without a null check, so
     * callers must supply it.
     */
    private PhotoOptions mOptions;

    private LinearLayout llColor;
    private ImageView ivRedColor;
    private ImageView ivYellowColor;
    private ImageView ivWhiteColor;
    private ImageView ivPaint;

    private ImageView ivText;

    private TextView tv_save;
    private TextView tv_cancel;
    private View back;

    /**
     * Its text depends on the options; empty text keeps it hidden in updateTV.
     */
    private TextView mReOperateText;

    /**
     * Used both for new text and for re-editing a label. onActivityResult handles every result the
     * same way, without checking the request code.
     */
    private final int REQUEST_EDIT_CODE = 11101;
    private RelativeLayout relaLayout;

    /**
     * Keys are the viewIndex at creation time and match each view's tag, which lets delete and
     * re-edit find their entry.
     */
    private HashMap<Integer, View> mViewHashMap = new HashMap<>();
    /**
     * Only ever grows, so keys are not reused after a delete: add 0 and 1, delete 0, and the next
     * label gets 2.
     */
    private int viewIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passed to setImageLocalPath and returned unchanged in the save result.
        imageUrl = getIntent().getStringExtra("imageUrl");
        mOptions = getIntent().getParcelableExtra("photoOption");

        int resId = ResourceUtils.layout(this, "photo_activity_edit");
        setContentView(resId);
        initView();
    }

    private void initView() {
        back = findViewById(ResourceUtils.id(this, "btn_back"));
        TextView title = findViewById(ResourceUtils.id(this, "tv_title"));
        title.setText("编辑照片");
        mReOperateText = findViewById(ResourceUtils.id(this, "reoperate"));
        // The re-operate label is set only when showReOperation is true and reOperation names the
        // camera or the photo picker; every other case leaves it empty.
        if (mOptions.showReOperation && mOptions.reOperation == PhotoOptions.ACTION_FROM_CAMERA) {
            mReOperateText.setText("重拍");
        } else if (mOptions.showReOperation && mOptions.reOperation == PhotoOptions.ACTION_FROM_PHOTO) {
            mReOperateText.setText("重选");
        } else {
            mReOperateText.setText("");
        }
        mReOperateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK with no data intent, unlike save, which attaches imageUrl.
                EditPhotoActivity.this.setResult(Activity.RESULT_OK);
                EditPhotoActivity.this.finish();
            }
        });
        relaLayout = findViewById(ResourceUtils.id(this, "rela_image"));
        tuyaView = findViewById(ResourceUtils.id(this, "tuya"));
        // If the image cannot be loaded, the activity finishes before any listener is attached.
        // onDestroy still sees a non-null tuyaView.
        if (!tuyaView.setImageLocalPath(imageUrl)) {
            finish();
            return;
        }
        // These options configure the watermark and text that the TuyaView draws.
        tuyaView.showWaterMarkDrawing(mOptions.showWaterMarkDrawing);
        tuyaView.setTextInfo(mOptions.text);
        tuyaView.setTextColor(mOptions.textColor);
        tuyaView.setTextRectColor(mOptions.textBackground);
        tuyaView.setTextHorizontalOrientation(mOptions.text_horizontal_orient);
        tuyaView.setTextVerticalOrientation(mOptions.text_vertical_orient);

        llColor = findViewById(ResourceUtils.id(this, "ll_color"));
        ivRedColor = findViewById(ResourceUtils.id(this, "img_red_color"));
        ivYellowColor = findViewById(ResourceUtils.id(this, "img_yellow_color"));
        ivWhiteColor = findViewById(ResourceUtils.id(this, "img_white_color"));
        ivPaint = findViewById(ResourceUtils.id(this, "img_paint"));

        ivText = findViewById(ResourceUtils.id(this, "img_text"));

        tv_save = findViewById(ResourceUtils.id(this, "save"));
        tv_cancel = findViewById(ResourceUtils.id(this, "cancel"));

        // Nothing can be undone yet; INVISIBLE keeps the control's space so the layout does not
        // shift when it appears.
        tv_cancel.setVisibility(View.INVISIBLE);

        tuyaView.registerOnDrawListener(new TuyaView.OnDrawListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onDrawPathFinish(TuyaView view) {
                // Each finished stroke deselects all labels, refreshes the undo and re-operate
                // controls, then reports code 105.
                hideAllText();
                updateTV();
                MicCore.callback(105);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_save.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                try {
                    // Guards against a second tap saving twice while the activity is finishing.
                    if (!isClickSave) {
                        isClickSave = true;
                        // Must come before saveToSDCard so the text labels become part of the
                        // saved image.
                        drawTextToTuyaView();
                        tuyaView.saveToSDCard(mOptions);
                        Intent intent = new Intent();
                        intent.putExtra("imageUrl", imageUrl);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                // Removes one step, then updateTV may hide cancel and bring re-operate back once
                // nothing is left to undo.
                tuyaView.undo();
                updateTV();
                MicCore.callback(106);
            }
        });
        ivRedColor.setOnClickListener(this);
        ivYellowColor.setOnClickListener(this);
        ivWhiteColor.setOnClickListener(this);

        // Without canTextEdit the paint and text buttons get no listener, and the text button is
        // not made visible here.
        if (mOptions.canTextEdit) {
            ivPaint.setOnClickListener(this);
            ivText.setOnClickListener(this);
            ivText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undo and re-operate never show together. With undo available, cancel is VISIBLE and
     * re-operate GONE; otherwise cancel is INVISIBLE and re-operate shows only if it has text.
     */
    private void updateTV() {
        if (tuyaView.canUndo()) {
            tv_cancel.setVisibility(View.VISIBLE);
            mReOperateText.setVisibility(View.GONE);
        } else {
            tv_cancel.setVisibility(View.INVISIBLE);
            if(mReOperateText.length() > 0)
                mReOperateText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back undoes strokes one at a time and only falls through to the default handling when
        // nothing is left. Two strokes therefore take three presses to leave.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tuyaView.canUndo()) {
                tuyaView.undo();
                updateTV();
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tuyaView != null) {
            // Detaches the stroke listener and lets the view free its resources once the activity
            // is gone.
            tuyaView.unRegisterOnDrawListener();
            tuyaView.release();
        }
    }

    /**
     * The last chosen paint color, starting at red. showColor reapplies it.
     */
    private int color = TuyaView.RED_COLOR;
    private boolean isClickSave = false;

    /**
     * Exactly one button shows its selected icon; an unknown color changes no icon but is still
     * passed to the TuyaView.
     */
    private void setColor(int color) {
        if (color == TuyaView.RED_COLOR) {
            ivRedColor.setImageResource(ResourceUtils.drawable("icon_red_selected"));
            ivYellowColor.setImageResource(ResourceUtils.drawable("icon_yellow_unselected"));
            ivWhiteColor.setImageResource(ResourceUtils.drawable("icon_white_unselected"));
        } else if (color == TuyaView.YELLOW_COLOR) {
            ivYellowColor.setImageResource(ResourceUtils.drawable("icon_yellow_selected"));
            ivRedColor.setImageResource(ResourceUtils.drawable("icon_red_unselected"));
            ivWhiteColor.setImageResource(ResourceUtils.drawable("icon_white_unselected"));
        } else if (color == TuyaView.WHITE_COLOR) {
            ivWhiteColor.setImageResource(ResourceUtils.drawable("icon_white_selected"));
            ivYellowColor.setImageResource(ResourceUtils.drawable("icon_yellow_unselected"));
            ivRedColor.setImageResource(ResourceUtils.drawable("icon_red_unselected"));
        }
        tuyaView.changePaintColor(color);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids are compared one by one. The red, yellow and white buttons report code 104 with 1, 2
        // and 3.
        if (id == ResourceUtils.id("img_red_color")) {
            color = TuyaView.RED_COLOR;
            setColor(color);
            MicCore.callback(104, 1);
        } else if (id == ResourceUtils.id("img_yellow_color")) {
            color = TuyaView.YELLOW_COLOR;
            setColor(color);
            MicCore.callback(104, 2);
        } else if (id == ResourceUtils.id("img_white_color")) {
            color = TuyaView.WHITE_COLOR;
            setColor(color);
            MicCore.callback(104, 3);
        } else if (id != ResourceUtils.id("img_paint") && id == ResourceUtils.id("img_text")) {
            try {
                // Clears label selection and hides the color bar, then opens the text editor
                // without extras. Its result then carries no index, which onActivityResult treats
                // as a new label.
                hideAllText();
                llColor.setVisibility(View.INVISIBLE);
                Intent inputTextIntent = new Intent(this, EditTextPhotoActivity.class);
                startActivityForResult(inputTextIntent,REQUEST_EDIT_CODE);
                MicCore.callback(108);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any result, restoring the color bar that was hidden when the editor opened.
        llColor.setVisibility(View.VISIBLE);
        if (resultCode == Activity.RESULT_OK) {
            int index = data.getIntExtra("index",-1);
            String txt = data.getStringExtra("txt");
            // This local shadows the color field; a missing extra defaults to red.
            int color = data.getIntExtra("color", TuyaView.RED_COLOR);
            View view = null;
            // Index -1 with non-empty text creates a new label. Any other result looks up an
            // existing one, so -1 with empty text finds nothing and returns at the null check.
            if(index == -1 &&  !TextUtils.isEmpty(txt)){
                // The layout's root must be a PhotoCustomRelaLayout, since the view is cast to it
                // here and below.
                view = LayoutInflater.from(this).inflate(ResourceUtils.layout("photo_custom_tv"),null);
                mViewHashMap.put(viewIndex,view);
                view.setTag(viewIndex);
                viewIndex = viewIndex + 1;
                ((PhotoCustomRelaLayout)view).setTuyaToParentLeftPadding(tuyaView.getLeft());
                ((PhotoCustomRelaLayout)view).setTuyaToParentTopPadding(tuyaView.getTop());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                // A new label starts centred in the image area.
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                view.setLayoutParams(layoutParams);
                relaLayout.addView(view);
            }else{
                view = mViewHashMap.get(index);
            }
            if(view == null)
                return;
            AppCompatTextView tv_view = view.findViewById(ResourceUtils.id("tv"));
            // The width limit is the container width minus three times 13dp rounded. At density 2
            // that is 26.5 × 3 = 79.5, so a 1080-pixel width gives (int) 1000.5 = 1000.
            tv_view.setMaxWidth((int) (relaLayout.getWidth() - (13 * getResources().getDisplayMetrics().density + 0.5f) * 3));
            tv_view.setMaxHeight(relaLayout.getHeight());
            // Uniform auto-size scales the text to fit within these limits.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(tv_view,TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            ((PhotoCustomRelaLayout) view).setTextView(tv_view);
            final ImageView iv_del = view.findViewById(ResourceUtils.id("img_delete"));
            final ImageView iv_change = view.findViewById(ResourceUtils.id("img_change"));
            final View finalView = view;
            // The resize handle grows the text view by the finger offset from the ACTION_DOWN
            // point, measured in the handle's own coordinates. Returning true for every event
            // keeps the rest of the gesture coming to this handle.
            iv_change.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startx = event.getX();
                            starty = event.getY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            endx = event.getX();
                            endy = event.getY();
                            hor = (int) (endx - startx);
                            ver = (int) (endy - starty);

                            // No movement, shrinking while the handle is under 50 pixels from the
                            // label's left or top edge, or growing past the container's right or
                            // bottom edge all leave the size unchanged.
                            if(hor == 0 &&  ver == 0){
                                return true;
                            }

                            if(hor < 0 && v.getX() < 50){
                                return true;
                            }else if(ver < 0 && v.getY() < 50){
                                return true;
                            }
                            //处理右和底边越界
                            if(finalView.getRight() + hor > relaLayout.getWidth()){
                                return true;
                            }else if(finalView.getBottom() + ver > relaLayout.getHeight()){
                                return true;
                            }

                            ViewGroup.LayoutParams layoutParams = tv_view.getLayoutParams();
                            layoutParams.width = tv_view.getWidth()+hor;
                            layoutParams.height = tv_view.getHeight()+ver;
                            tv_view.setLayoutParams(layoutParams);
                            ((PhotoCustomRelaLayout) finalView).setLayoutMargin(finalView.getLeft(),finalView.getTop(),0,0);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
            iv_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    relaLayout.removeView(finalView);
                    // The tag set at creation is the map key, so removing by tag drops exactly
                    // this label.
                    mViewHashMap.remove(finalView.getTag());
                }
            });
            ((PhotoCustomRelaLayout) view).setClickListener(new PhotoCustomRelaLayout.ClickListener() {
                @Override
                public void onClick() {
                    // A click on a label that is already selected, shown by its visible delete
                    // icon, reopens the editor with its text, color and index so that the result
                    // updates this label. A first click only selects it.
                    if(iv_del.getVisibility() == View.VISIBLE){
                        llColor.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent(EditPhotoActivity.this, EditTextPhotoActivity.class);
                        intent.putExtra("txt",txt);
                        intent.putExtra("color",color);
                        intent.putExtra("index",(Integer)finalView.getTag());
                        startActivityForResult(intent,REQUEST_EDIT_CODE);
                        return;
                    }
                    // Selection is exclusive: clear every label, then enable touch, show the
                    // handles and add the background on this one.
                    hideAllText();//clear others flag
                    ((PhotoCustomRelaLayout) finalView).setEnableTouch(true);
                    iv_del.setVisibility(View.VISIBLE);
                    iv_change.setVisibility(View.VISIBLE);
                    tv_view.setBackgroundResource(ResourceUtils.drawable("photo_text_bg"));
                }
            });
            // Tapping empty space in the container deselects all labels; each result sets this
            // same listener again.
            relaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideAllText();//clear others flag
                }
            });
            tv_view.setText(txt);
            // Only the three known colors change the text color; any other value keeps the
            // layout's default.
            if (color == TuyaView.RED_COLOR) {
                tv_view.setTextColor(Color.RED);
            } else if (color == TuyaView.YELLOW_COLOR) {
                tv_view.setTextColor(Color.YELLOW);
            } else if (color == TuyaView.WHITE_COLOR) {
                tv_view.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Drag state shared by every label's resize handle; each ACTION_DOWN resets the start point.
     */
    private float startx;
    private float starty;
    private float endx;
    private float endy;
    private int hor;
    private int ver;


    private void hideColor() {
        // Switches the pen icon to unselected and hides the color bar along with the paint change.
        tuyaView.changePaintColor(-1);
        ivPaint.setImageResource(ResourceUtils.drawable("icon_pen_unselected"));
        llColor.setVisibility(View.INVISIBLE);
    }

    private void showColor() {
        // Reapplies the remembered color before showing the bar and deselecting labels.
        setColor(color);
        ivPaint.setImageResource(ResourceUtils.drawable("icon_pen_selected"));
        llColor.setVisibility(View.VISIBLE);
        hideAllText();//clear others flag
    }


    /**
     * Deselects every label: clears its text background, hides both handles and disables its touch
     * handling.
     */
    private void hideAllText(){
        Iterator<View> iterator = mViewHashMap.values().iterator();
        while (iterator.hasNext()){
            View view = iterator.next();
            AppCompatTextView tv_view = view.findViewById(ResourceUtils.id("tv"));
            tv_view.setBackgroundDrawable(null);
            final ImageView iv_del = view.findViewById(ResourceUtils.id("img_delete"));
            final ImageView iv_change = view.findViewById(ResourceUtils.id("img_change"));
            iv_del.setVisibility(View.INVISIBLE);
            iv_change.setVisibility(View.INVISIBLE);
            ((PhotoCustomRelaLayout) view).setEnableTouch(false);
        }
    }

    /**
     * 图层 -> 画笔
     */
    private void drawTextToTuyaView(){
        // Runs first so that the selection background is not captured in the label snapshots
        // below.
        hideAllText();

        Iterator<View> iterator = mViewHashMap.values().iterator();
        while (iterator.hasNext()){
            View relaView = iterator.next();
            AppCompatTextView tv_view = relaView.findViewById(ResourceUtils.id("tv"));
            tv_view.setDrawingCacheEnabled(true);
            // The snapshot is taken before the drawing cache is destroyed on the next line.
            Bitmap bitmap = Bitmap.createBitmap(tv_view.getDrawingCache());
            tv_view.destroyDrawingCache();
            float tuya_left = tuyaView.getLeft();
            float tuya_top = tuyaView.getTop();
            // Converts the label position from container to TuyaView coordinates and adds the 13dp
            // offset. At density 2, x 300 and a TuyaView left of 40 give 300 − 40 + 26.5 = 286.5.
            // x uses getX while y uses getTop.
            tuyaView.drawBitmap(bitmap,relaView.getX() - tuya_left + (13 * getResources().getDisplayMetrics().density + 0.5f),relaView.getTop() - tuya_top + (13 * getResources().getDisplayMetrics().density + 0.5f));
            // Once drawn into the TuyaView, the label view leaves the layout.
            relaLayout.removeView(relaView);
        }


    }
}
