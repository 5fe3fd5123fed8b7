/*
 * Lists device images and, when allowed, videos from MediaStore as a grid of file names. The user
 * taps entries to build a selection of one media kind, within a limit for that kind, and the
 * selection is returned as a parcelable list. onCreate reads the intent extras, styles the title
 * bar, fills media and wires up the grid. toggle and updateDone keep selected and the done button
 * in step. finishWithSelection compresses picked videos on a worker thread and then sets the
 * result on the main thread. Colors come from optional string extras, with built-in fallbacks.
 */
package com.prironor.photopicker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.hw.videoprocessor.VideoProcessor;
import com.prironor.photopicker.beans.MediaEntity;
import com.prironor.photopicker.utils.VideoUtils;
import com.zalrevio.core.util.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择：列出相册（MediaStore）中的图片（以及视频），选中至多 imageMax 张图片或 videoMax 段视频后完成，
 * 结果为 "picker_result" 中的 MediaEntity 列表；指定了 destVideoPath 时选中的视频按 videoRatio 压缩到该路径
 */
public class PhotoPickerActivity extends Activity {

    public static final String RESULT = "picker_result";
    private static final String VIDEO_ONLY = "videoOnly";
    private static final String VIDEO_MAX = "videoMax";
    private static final String IMAGE_MAX = "imageMax";
    private static final String DEST_VIDEO_PATH = "destVideoPath";
    private static final String VIDEO_RATIO = "videoRatio";

    private final List<MediaEntity> media = new ArrayList<>();
    private final List<MediaEntity> selected = new ArrayList<>();
    private TextView done;

    /**
     * Builds the launch intent. The color extras read by color are not set here, so their
     * fallbacks apply unless the caller adds them.
     */
    public static Intent generateStarterIntent(Context context, boolean videoOnly, int videoMax, int imageMax,
                                               String destVideoPath, float videoRatio) {
        return new Intent(context, PhotoPickerActivity.class)
                .putExtra(VIDEO_ONLY, videoOnly)
                .putExtra(VIDEO_MAX, videoMax)
                .putExtra(IMAGE_MAX, imageMax)
                .putExtra(DEST_VIDEO_PATH, destVideoPath)
                .putExtra(VIDEO_RATIO, videoRatio);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.layout(this, "picker_activity"));
        Intent intent = getIntent();
        findViewById(ResourceUtils.id(this, "picker_title_bar")).setBackgroundColor(color("titleBarColor", "#464646"));
        TextView back = findViewById(ResourceUtils.id(this, "picker_back"));
        back.setTextColor(color("backColor", "#FFFFFF"));
        back.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        ((TextView) findViewById(ResourceUtils.id(this, "picker_title"))).setTextColor(color("titleColor", "#FFFFFF"));
        done = findViewById(ResourceUtils.id(this, "picker_done"));
        done.setTextColor(color("selectedNumColor", "#F08478"));
        done.setOnClickListener(v -> finishWithSelection());

        // Images are queried before videos and each query is ordered newest first, so the grid
        // shows all images and then all videos. videoOnly combined with videoMax 0 leaves the grid
        // empty.
        if (!intent.getBooleanExtra(VIDEO_ONLY, false)) {
            load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        }
        if (intent.getIntExtra(VIDEO_MAX, 0) > 0) {
            load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        }
        GridView grid = findViewById(ResourceUtils.id(this, "picker_grid"));
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return media.size();
            }

            @Override
            public MediaEntity getItem(int position) {
                return media.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each cell is a plain TextView. A recycled convertView is reused as it is, which
                // holds because getView never returns any other view type.
                TextView view = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
                MediaEntity entity = getItem(position);
                view.setText(new File(entity.getPath()).getName());
                // The color is worked out on every bind, which is why the click handler calls
                // notifyDataSetChanged after toggle.
                view.setTextColor(selected.contains(entity) ? color("selectedColor", "#7fff00") : color("unSelectedColor", "#808080"));
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            toggle(media.get(position));
            ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        });
        // Starts the button at 完成(0), disabled, before anything is picked.
        updateDone();
    }

    /**
     * Reads a color string extra by key and falls back when it is missing or empty.
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse.
     */
    private int color(String key, String fallback) {
        String value = getIntent().getStringExtra(key);
        return Color.parseColor(TextUtils.isEmpty(value) ? fallback : value);
    }

    /**
     * Adds one MediaEntity per row, holding the DATA column path. A null cursor adds nothing, and
     * try-with-resources closes the cursor.
     */
    private void load(Uri uri, boolean video) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                media.add(new MediaEntity(cursor.getString(0), video));
            }
        }
    }

    /**
     * 图片和视频不能同时选；超过上限时不再选中
     */
    private void toggle(MediaEntity entity) {
        // A tap on an entry that is already selected only removes it, so deselecting is never
        // blocked by the limit.
        if (selected.remove(entity)) {
            updateDone();
            return;
        }
        // The limit follows the kind of the tapped entry and defaults to 1 when the extra is
        // absent.
        int max = getIntent().getIntExtra(entity.isVideo() ? VIDEO_MAX : IMAGE_MAX, 1);
        // && binds tighter than ||, so the tap is ignored when it would mix kinds or when the
        // selection is already full. With imageMax 3 and three images picked, tapping a fourth
        // image does nothing.
        if (!selected.isEmpty() && selected.get(0).isVideo() != entity.isVideo() || selected.size() >= max) {
            return;
        }
        selected.add(entity);
        updateDone();
    }

    private void updateDone() {
        done.setText("完成(" + selected.size() + ")");
        done.setEnabled(!selected.isEmpty());
    }

    /**
     * 视频压缩耗时，在后台线程做；第二段起的视频压缩到 destVideoPath 加序号的文件，不互相覆盖
     */
    private void finishWithSelection() {
        // Disabling the button first keeps a second tap from starting another worker and a second
        // setResult while compression runs.
        done.setEnabled(false);
        new Thread(() -> {
            ArrayList<MediaEntity> result = new ArrayList<>();
            String destVideoPath = getIntent().getStringExtra(DEST_VIDEO_PATH);
            int videos = 0;
            for (MediaEntity entity : selected) {
                if (entity.isVideo() && !TextUtils.isEmpty(destVideoPath)) {
                    // The first video is written to destVideoPath and later ones get _n before the
                    // extension. "/sdcard/out.mp4" gives "/sdcard/out_1.mp4". "a.b.mp4" gives
                    // "a.b_1.mp4" because the extension group cannot contain a dot. "/dir.x/out"
                    // gives "/dir.x/out_1" because the group cannot contain a slash.
                    String output = videos == 0 ? destVideoPath : destVideoPath.replaceFirst("(\\.[^./]*)?$", "_" + videos + "$1");
                    // The counter grows before compression, so a failed video still uses up its
                    // suffix.
                    videos++;
                    try {
                        // values[0], values[1] and values[2] become the output width, height and
                        // bitrate. The ratio defaults to 0.5 when the extra is absent.
                        int[] values = VideoUtils.convertRatio(entity.getPath(), getIntent().getFloatExtra(VIDEO_RATIO, 0.5f));
                        VideoProcessor.processor(this).input(entity.getPath()).output(output)
                                .outWidth(values[0]).outHeight(values[1]).bitrate(values[2]).process();
                        // On success the result points at the compressed file instead of the
                        // picked one.
                        entity = new MediaEntity(output, true);
                    } catch (Exception e) {
                        // keep the picked video as it is
                    }
                }
                result.add(entity);
            }
            // setResult and finish run on the main thread after every entry has been handled.
            runOnUiThread(() -> {
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(RESULT, result));
                finish();
            });
        }).start();
    }
}
