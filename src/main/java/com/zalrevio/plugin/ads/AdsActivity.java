/*
 * Shows a full-screen ad image for a configured time with a skip and countdown label, then either
 * just closes or opens the guide screen. start packs the image file, AdsConfig and onlyOpen flag
 * into the Intent, and onCreate reads them back and starts a one-second tick stream that redraws
 * the label and calls launchGuide when the time runs out. A tap on the image or label posts an
 * event, cancels the ticks and calls launchGuide at once. The subscribe field is shared by the
 * timer, the click path and onDestroy so that any of them can stop the ticks.
 */
package com.zalrevio.plugin.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.annotation.BindLayout;
import com.zalrevio.annotation.BindView;
import com.zalrevio.annotation.OnClick;
import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.core.entity.AdsConfig;
import com.zalrevio.core.entity.CoreEvent;
import com.zalrevio.core.utils.SystemHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

@BindLayout("activity_ads")
public class AdsActivity extends Activity {

    private static final String ADS_IMAGE = "ads_image";
    private static final String ADS_CONFIG = "ads_config";
    private static final String ONLY_OPEN = "only_open";

    @BindView("image")
    ImageView mImageView;

    @BindView("skip")
    TextView mSkip;

    /**
     * Holds the running tick subscription; it stays null until the Observable subscribes.
     */
    private Disposable subscribe;
    private AdsConfig config;

    /**
     * onCreate uses file and config without null checks, so both must be non-null here.
     */
    public static void start(Context context, File file, AdsConfig config, boolean onlyOpen) {
        Intent starter = new Intent(context, AdsActivity.class);
        starter.putExtra(ADS_IMAGE, file);
        starter.putExtra(ADS_CONFIG, config);
        starter.putExtra(ONLY_OPEN, onlyOpen);
        context.startActivity(starter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero animation ids remove the transition when the screen opens.
        overridePendingTransition(0, 0);
        // Must run before mImageView and mSkip are used, because the injector assigns them.
        ViewInjector.inject(this);

        File file = (File) getIntent().getSerializableExtra(ADS_IMAGE);
        config = getIntent().getParcelableExtra(ADS_CONFIG);

        // decodeFile returns null when the file cannot be decoded, and the view is then left with
        // no image.
        mImageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));

        mSkip.setBackgroundColor(Color.parseColor(config.getSkipBtnBgColor()));

        // Emits tick 0 at once and then one tick per second until duration milliseconds have
        // passed, then completes; with 3000, ticks at 0, 1000 and 2000 ms show 3, 2, 1.
        Observable.interval(0, 1000, TimeUnit.MILLISECONDS).take(config.getDuration(), TimeUnit.MILLISECONDS).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {

            @Override
            public void onSubscribe(Disposable d) {
                // Kept so a click or onDestroy can dispose it; once disposed, onComplete no longer
                // fires, so launchGuide is not reached twice.
                subscribe = d;
            }

            @Override
            public void onNext(Long aLong) {
                // The label is rebuilt on each tick from up to two parts, each colored from the
                // config.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                if (config.isSkippable()) {
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("跳过");
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor(config.getSkipTextColor())), 0, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    builder.append(spannableStringBuilder);
                }
                if (config.isShowDuration()) {
                    // Remaining seconds use integer division, so 3500 ms at tick 1 shows 3 - 1 =
                    // 2.
                    SpannableStringBuilder numBuilder = new SpannableStringBuilder(String.valueOf(config.getDuration() / 1000 - aLong));
                    numBuilder.setSpan(new ForegroundColorSpan(Color.parseColor(config.getCountDownTextColor())), 0, numBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    builder.append(numBuilder);
                }
                // The label becomes visible only once at least one part was added; with both flags
                // off it is never shown or changed.
                if (!TextUtils.isEmpty(builder)) {
                    mSkip.setVisibility(View.VISIBLE);
                    mSkip.setText(builder);
                }
            }

            @Override
            public void onError(Throwable e) {
                // An error is only logged, so launchGuide is not called and the activity stays
                // open.
                Timber.e(e);
            }

            @Override
            public void onComplete() {
                launchGuide();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so no label update or launchGuide runs after the activity is destroyed.
        if (subscribe != null) {
            subscribe.dispose();
        }
    }

    /**
     * The empty body swallows the back key, so the ad cannot be dismissed that way.
     */
    @Override
    public void onBackPressed() {
    }

    @OnClick({"image", "skip"})
    public void onClick(String id) {
        // Posts event code 102 for an image tap and 103 for skip, each with the config's params;
        // any other id posts nothing but still leaves the screen.
        switch (id) {
            case "image": {
                CoreEvent.post(102, config.getParams());
                break;
            }
            case "skip": {
                CoreEvent.post(103, config.getParams());
                break;
            }
        }
        // The timer is disposed before launchGuide so its onComplete cannot launch the guide a
        // second time.
        if (subscribe != null) {
            subscribe.dispose();
        }
        launchGuide();
    }

    public void launchGuide() {
        // With onlyOpen set, the activity simply finishes; otherwise it may start the guide first
        // and finishes in either case.
        boolean onlyOpen = getIntent().getBooleanExtra(ONLY_OPEN, false);
        if (onlyOpen) {
            finish();
        } else {
            if (SystemHelper.canLaunchGuide(this)) {
                try {
                    Intent intent = new Intent();
                    // The guide is addressed by class name, so if it is absent startActivity
                    // throws and the catch below only logs it.
                    intent.setClassName(this, "com.zalrevio.plugin.guide.GuideActivity");
                    startActivity(intent);
                } catch (Exception e) {
                    Timber.e(e);
                }
            }
            finish();
        }
    }
}
