package com.zalrevio.plugin;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.prironor.photopicker.activity.PhotoPickerActivity;
import com.prironor.photopicker.beans.MediaEntity;
import com.zalrevio.plugin.mphoto.CustomCameraActivity;
import com.zalrevio.plugin.mphoto.EditPhotoActivity;
import com.zalrevio.plugin.mphoto.EditTextPhotoActivity;
import com.zalrevio.plugin.mphoto.PhotoOptions;
import com.zalrevio.plugin.mphoto.utils.PanaromaStitchUtils;
import com.zalrevio.plugin.mphoto.widget.PanoramaPreview;
import com.zalrevio.start.AppHost;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MPhotoTest {

    private AppHost host;
    private File files;

    @Before
    public void setUp() {
        host = new AppHost(System.out);
        // the splash screen's timers do not come due: it stays under the screens under test, whatever the machine's speed
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
        files = host.start().getFilesDir();
        // the camera is allowed for every test; the permission test denies it again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        host.close();
        RxJavaPlugins.reset();
    }

    private String path(String name) {
        return new File(files, name).getPath();
    }

    private List<PluginResult> call(String action, Object... args) {
        return host.call("MPhoto", action, new JSONArray(java.util.Arrays.asList(args)).toString());
    }

    private static String only(List<PluginResult> results) {
        assertEquals(1, results.size());
        return results.get(0).getMessage();
    }

    private static String quoted(String path) {
        // the plugin answers a path as a JSON string, and quote escapes it the same way
        return JSONObject.quote(path);
    }

    private String picture(String name, int width, int height) throws Exception {
        File file = new File(path(name));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // a blank JPEG; only its width and height matter to the tests
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // down and up at the same point, 50 ms apart, so the view sees a tap and not a drag
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 30, 20, 0));
        host.step();
    }

    private int width(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // only the bounds are decoded, so outWidth is filled without loading the pixels
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth;
    }

    @Test
    public void takePhotoWithTheCameraAppAndItsCancel() throws Exception {
        List<PluginResult> photo = call("takePhoto", "photos/p1.jpg");
        // true answers the camera app with success; false, as below, with a cancel
        host.answer(true);
        assertEquals(quoted(path("photos/p1.jpg")), only(photo));
        assertTrue(new File(path("photos/p1.jpg")).length() > 0);

        photo = call("takePhoto", "photos/p2.jpg");
        host.answer(false);
        // a cancel is errCode 999, and bad arguments are errCode -1
        assertEquals("{\"errCode\":999,\"errMsg\":\"取消操作\"}", only(photo));

        assertEquals("{\"errCode\":-1,\"errMsg\":\"路径不能为空\"}", only(call("takePhoto", "")));
    }

    @Test
    public void takePhotoWithoutTheCameraPermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        List<PluginResult> photo = call("takePhoto", "photos/p1.jpg");
        host.answerPermissions(false);
        assertEquals("{\"errCode\":1100,\"errMsg\":\"请求相机权限失败\"}", only(photo));
    }

    @Test
    public void albumPickThenCropAndWatermark() throws Exception {
        List<PluginResult> album = call("photoAlbum", "photos/a.jpg");
        host.answer(true);
        assertEquals(quoted(path("photos/a.jpg")), only(album));

        picture("photos/wide.jpg", 80, 40);
        // the "fix" mode with 20 by 20 writes the 80 by 40 picture back to the same file, now 20
        // wide
        List<PluginResult> crop = call("crop", "photos/wide.jpg", new JSONObject().put("mode", "fix").put("reqWidth", 20).put("reqHeight", 20));
        assertEquals(quoted(path("photos/wide.jpg")), only(crop));
        assertEquals(20, width(path("photos/wide.jpg")));

        // the watermark is written over the source, and its own path is the answer
        assertEquals(quoted(path("photos/wide.jpg")), only(call("imageProcessing", "photos/wide.jpg", new JSONObject().put("text", "mark"))));
        assertEquals("{\"errCode\":-1,\"errMsg\":\"处理的图片文件不存在\"}", only(call("imageProcessing", "photos/none.jpg")));
    }

    @Test
    public void graffitiDrawsAndSaves() throws Exception {
        picture("photos/g.jpg", 64, 48);
        List<PluginResult> graffiti = call("graffiti", "photos/g.jpg", new JSONObject().put("canTextEdit", true));
        // the graffiti editor is the activity on top after the call
        EditPhotoActivity editor = (EditPhotoActivity) host.top();
        host.click("img_red_color");
        host.click("img_text");
        assertTrue(host.top() instanceof EditTextPhotoActivity);
        ((EditText) host.top().findViewById(host.top().getResources().getIdentifier("et", "id", editor.getPackageName()))).setText("note");
        host.click("ok");
        // confirming the text closes its editor and returns to the same graffiti editor
        assertTrue(host.top() == editor);
        ViewGroup image = editor.findViewById(editor.getResources().getIdentifier("rela_image", "id", editor.getPackageName()));
        // the picture view and the new text make two children
        assertEquals(2, image.getChildCount());
        // the new text is not chosen: a first tap chooses it, a second opens it for editing
        View text = image.getChildAt(1);
        View delete = text.findViewById(editor.getResources().getIdentifier("img_delete", "id", editor.getPackageName()));
        assertEquals(View.INVISIBLE, delete.getVisibility());
        tap(text);
        assertEquals(View.VISIBLE, delete.getVisibility());
        tap(text);
        assertTrue(host.top() instanceof EditTextPhotoActivity);
        host.click("cancel");
        host.click("save");
        // saving answers later, so the answer is awaited for up to 10 seconds
        long end = System.currentTimeMillis() + 10000;
        while (graffiti.isEmpty() && System.currentTimeMillis() < end) {
            host.waitMs(20);
        }
        assertEquals(quoted(path("photos/g.jpg")), only(graffiti));
        assertEquals("{\"errCode\":-1,\"errMsg\":\"指定文件不存在\"}", only(call("graffiti", "photos/none.jpg")));

        // a tall picture keeps its proportions when its height is limited
        picture("photos/tall.jpg", 40, 200);
        call("graffiti", "photos/tall.jpg");
        View tall = host.top().findViewById(host.top().getResources().getIdentifier("tuya", "id", editor.getPackageName()));
        // 40 by 200 is 0.2, and the measured view must stay within 0.02 of it
        assertEquals(40f / 200, (float) tall.getMeasuredWidth() / tall.getMeasuredHeight(), 0.02);
    }

    /** Native graphics, as on a device: a file that is no picture does not decode. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void graffitiOfAFileThatIsNoPictureClosesTheEditor() throws Exception {
        File notes = new File(path("photos/notes.jpg"));
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"errCode\":999,\"errMsg\":\"取消操作\"}", only(call("graffiti", "photos/notes.jpg")));
    }

    @Test
    public void photoOptionsCarryTheVideoSettingsThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new PhotoOptions.Builder().setSaveSourceVideo(true).setDestVideoPath("/v.mp4").setVideoRatio(0.25f).build().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PhotoOptions options = PhotoOptions.CREATOR.createFromParcel(parcel);
        assertTrue(options.saveSourceVideo);
        assertEquals("/v.mp4", options.destVideoPath);
        assertEquals(0.25f, options.videoRatio, 0);
    }

    @Test
    public void panoramaPreviewCreatedHiddenWorksOnceShown() {
        // made gone through its XML attributes and only then shown; the test passes if reset
        // throws nothing
        PanoramaPreview preview = new PanoramaPreview(host.top(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.visibility, "gone").build());
        preview.setVisibility(View.VISIBLE);
        preview.reset();
    }

    @Test
    public void panoramaFinalCopyThatFailsIsReported() throws Exception {
        PanaromaStitchUtils stitch = new PanaromaStitchUtils();
        stitch.init(RuntimeEnvironment.getApplication());
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        stitch.registerPanaromaCallback(codes::add);
        // nothing was stitched, so there is no picture to copy
        stitch.saveFinalPicture(path("photos/pano.jpg"));
        long end = System.currentTimeMillis() + 10000;
        while (codes.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // -1 is the single code given when the final copy fails
        assertEquals("[-1]", codes.toString());
        stitch.destroy();
    }

    /** The device's gallery, with one picture and the videos given. */
    public static class MediaProvider extends QueryOnlyProvider {
        static String picture;
        /**
         * static fields outlive a test, so each test sets all of them that it relies on
         */
        static String[] videos = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().contains("images")) {
                cursor.addRow(new Object[]{picture});
            }
            if (uri.getPath().contains("video")) {
                for (String video : videos) {
                    cursor.addRow(new Object[]{video});
                }
            }
            return cursor;
        }
    }

    @Test
    public void pickedVideosAreCompressedOffTheMainThreadEachToItsOwnFile() throws Exception {
        MediaProvider.videos = new String[]{path("gallery/v1.mp4"), path("gallery/v2.mp4")};
        for (int i = 0; i < 2; i++) {
            File video = new File(MediaProvider.videos[i]);
            video.getParentFile().mkdirs();
            Files.write(video.toPath(), ("video " + i).getBytes(StandardCharsets.UTF_8));
            // width, height and bitrate are given, so the picker can read them from a file that
            // holds no real video
            ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
            ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
            ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "1000");
        }
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, PhotoPickerActivity.generateStarterIntent(
                RuntimeEnvironment.getApplication(), true, 2, 0, path("videos/out.mp4"), 0.5f)).setup().get();
        GridView grid = picker.findViewById(picker.getResources().getIdentifier("picker_grid", "id", picker.getPackageName()));
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        picker.findViewById(picker.getResources().getIdentifier("picker_done", "id", picker.getPackageName())).performClick();
        // the done click returns before compression ends, and the picker finishes only once it has
        assertFalse(picker.isFinishing());
        long end = System.currentTimeMillis() + 10000;
        while (!picker.isFinishing() && System.currentTimeMillis() < end) {
            host.waitMs(20);
        }
        List<MediaEntity> result = shadowOf(picker).getResultIntent().getParcelableArrayListExtra(PhotoPickerActivity.RESULT);
        assertEquals(path("videos/out.mp4"), result.get(0).getPath());
        // the second output gets "_1" before its extension, so the two videos do not overwrite
        // each other
        assertEquals(path("videos/out_1.mp4"), result.get(1).getPath());
        // each output holds the bytes of its own source, in the order picked
        assertEquals("video 0", new String(Files.readAllBytes(new File(path("videos/out.mp4")).toPath()), StandardCharsets.UTF_8));
        assertEquals("video 1", new String(Files.readAllBytes(new File(path("videos/out_1.mp4")).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void customPhotoAlbumPicksFromTheGallery() throws Exception {
        MediaProvider.picture = picture("gallery/g1.jpg", 64, 48);
        MediaProvider.videos = new String[0];
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        List<PluginResult> picked = call("customPhotoAlbum", new JSONArray().put("photos/c1.jpg"));
        PhotoPickerActivity picker = (PhotoPickerActivity) host.top();
        GridView grid = picker.findViewById(picker.getResources().getIdentifier("picker_grid", "id", picker.getPackageName()));
        // the grid shows just the one picture, because the video list is empty
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        host.click("picker_done");
        long end = System.currentTimeMillis() + 10000;
        while (picked.isEmpty() && System.currentTimeMillis() < end) {
            host.waitMs(20);
        }
        // the answer gives the path as it was passed, with "/" escaped as "\/", and code 0
        assertEquals("[{\"code\":0,\"path\":\"photos\\/c1.jpg\"}]", only(picked));
        assertTrue(new File(path("photos/c1.jpg")).length() > 0);

        picked = call("customPhotoAlbum", new JSONArray().put("photos/c2.jpg"));
        // leaving the picker with back answers the cancel
        host.click("picker_back");
        assertEquals("{\"errCode\":999,\"errMsg\":\"取消操作\"}", only(picked));
        assertEquals("{\"errCode\":-1,\"errMsg\":\"path不能为空\"}", only(call("customPhotoAlbum", new JSONArray())));
    }

    @Test
    public void takeVideoAndItsInfo() throws Exception {
        List<PluginResult> video = call("takeVideo", "videos/v1.mp4");
        host.answer(true);
        assertEquals(quoted(path("videos/v1.mp4")), only(video));

        // the recording cannot be compressed: its error, and the recording is kept
        video = call("takeVideo", "videos/v2.mp4", new JSONObject().put("destVideoPath", "videos/small.mp4").put("saveSourceVideo", false));
        host.answer(true);
        long end = System.currentTimeMillis() + 10000;
        while (video.isEmpty() && System.currentTimeMillis() < end) {
            host.waitMs(20);
        }
        assertTrue(only(video).startsWith("{\"errCode\":-1,\"errMsg\":\"视频压缩失败:"));
        assertTrue(new File(path("videos/v2.mp4")).exists());
        assertEquals("{\"errCode\":-1,\"errMsg\":\"处理的视频文件不存在\"}", only(call("getVideoInfoWithPath", "videos/none.mp4")));
    }

    @Test
    public void customCameraSwitchesModesTakesFromTheAlbumAndCancels() throws Exception {
        // with customCamera set, the app's own camera screen opens and not the camera app
        List<PluginResult> photo = call("takePhoto", "photos/cc.jpg", customCamera());
        assertTrue(host.top() instanceof CustomCameraActivity);
        host.click("btn_flash");
        host.click("btn_flash_open");
        host.click("ll_panaroma_label");
        host.click("ll_photo_label");
        host.click("btn_switchCamera");
        // picking from the album inside the custom camera answers the photo's path
        host.click("btn_album");
        host.answer(true);
        assertEquals(quoted(path("photos/cc.jpg")), only(photo));

        photo = call("takePhoto", "photos/cc2.jpg", customCamera());
        host.click("btn_cancel");
        assertEquals("{\"errCode\":999,\"errMsg\":\"取消操作\"}", only(photo));
    }

    /**
     * put throws a checked JSONException, so it is wrapped to let the options be built inline as
     * an argument
     */
    private static JSONObject customCamera() {
        try {
            return new JSONObject().put("customCamera", true);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
