/*
 * Saves a web image to the device gallery off the main thread. Glide downloads it on an io thread,
 * and the media store receives it and yields a file path. The main thread then broadcasts a media
 * scan and shows a toast. The optional loading view is shown on subscribe and hidden on completion
 * or error.
 */
package com.zalrevio.library_cordova_webview.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class WebUtils {
    public static void saveImage(Context context, View loadView, String url) {
        Observable.just(url).map(new Function<String, Bitmap>() {
            @Override
            public Bitmap apply(String s) throws Exception {
                // get() blocks until the bitmap is ready, which is why the chain subscribes on
                // Schedulers.io(). A load failure throws and reaches onError.
                return Glide.with(context).load(s).asBitmap().into(-1, -1).get();
            }
        }).map(new Function<Bitmap, String>() {
            @Override
            public String apply(Bitmap bitmap) throws Exception {
                String path;
                if (context.getContentResolver() == null) {
                    return "";
                }
                // Takes the text after the last slash, so a/b/pic.png gives pic.png. With no
                // slash, lastIndexOf is -1 and the whole url is used.
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                String urlImg = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, fileName, url);
                // The content URI returned by insertImage is queried for its DATA column to get
                // the file path used in the scan broadcast.
                Cursor c = context.getContentResolver().query(Uri.parse(urlImg), null, null, null, null);
                if (c != null && c.moveToFirst()) {
                    int column_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = c.getString(column_index);
                    c.close();
                    return path;
                } else {
                    return "";
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        if (loadView != null) {
                            loadView.setVisibility(View.VISIBLE);
                        }

                    }

                    // Runs on the main thread because of observeOn. Observable.just emits one
                    // value, so this fires once, before onComplete hides the view.
                    @Override
                    public void onNext(String path) {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                        Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadView != null) {
                            loadView.setVisibility(View.GONE);
                        }

                        Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onComplete() {
                        if (loadView != null) {
                            loadView.setVisibility(View.GONE);
                        }
                    }
                });
    }
}
