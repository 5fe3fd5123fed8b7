/*
 * RxJava observer fed periodic Long ticks that decides when a view shows rendered content, then
 * posts CoreEvent code 100 with a message reporting the launch page closed. Each tick draws the
 * view into an ARGB bitmap and samples its center column and middle row for any pixel that is not
 * pure white; the first hit disposes the subscription and posts the event. Error or completion of
 * the source posts the same event, so it goes out even if content never appears. The subscription
 * is also added to the given CompositeDisposable so its owner can cancel polling.
 */
package com.zalrevio.core.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zalrevio.core.entity.CoreEvent;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import timber.log.Timber;

public class WebFinishedObserver implements Observer<Long> {
    private Disposable disposable;
    private View view;
    private CompositeDisposable composite;

    public WebFinishedObserver(View view,CompositeDisposable composite) {
        this.view =view;
        this.composite =composite;
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
        composite.add(d);
    }

    private boolean isFinished() {
        try {
            // Throws for a view with zero width or height, e.g. before layout; the catch turns
            // that into false so polling continues on the next tick.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            // Every sixth row of the center column, e.g. width 1080 samples x=540 at y=0, 6, 12
            // and so on.
            for (int i = 0; i < height; i += 6) {
                //纵向扫描中心列
                int index = i * width + (width / 2);
                if (hasColor(pixels, index)) {
                    return true;
                }
            }
            // Every fourth pixel across the middle row, at y = height / 2.
            for (int i = 0; i < width; i += 4) {
                //横向扫描中心行
                int index = (height / 2) * width + i;
                if (hasColor(pixels, index)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Timber.d(e);
        }
        return false;
    }

    // 非纯白像素即视为页面已有内容
    private boolean hasColor(int[] pixels, int index) {
        int color = pixels[index];
        // Alpha is ignored; only an exact 0xFFFFFF color counts as empty, so a near-white pixel
        // such as 0xFFFEFF already counts as content.
        int redValue = (color & 0xff0000) >> 16;
        int greenValue = (color & 0x00ff00) >> 8;
        int blueValue = (color & 0x0000ff);
        return redValue != 0xff || greenValue != 0xff || blueValue != 0xff;
    }

    @Override
    public void onNext(Long aLong) {
        // Logs whether the tick arrived on the main thread, where drawing a view in isFinished
        // belongs.
        Timber.d("Thread:%s,Time:%s", (Looper.getMainLooper() == Looper.myLooper()), aLong);
        if (isFinished()) {
            // Disposing first stops further ticks, so the event is posted only once from this
            // path.
            disposable.dispose();
            closeSplashAty();
        }
    }

    @Override
    public void onError(Throwable e) {
        closeSplashAty();
    }

    @Override
    public void onComplete() {
        closeSplashAty();
    }

    private void closeSplashAty() {
        CoreEvent.post(100,"已关闭启动页");
    }
}
