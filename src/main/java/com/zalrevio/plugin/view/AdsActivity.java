/*
 * Shows a full-screen ad image from a file for a configurable time, then opens an optional guide
 * screen and closes. onCreate loads the image and reads the options. These come from saved
 * preferences or from the launching intent, depending on launchModel, and set up a FadeOutTask.
 * The task ticks once a second on the main thread to redraw the skip/countdown label. Every way
 * out, whether by timer or by tapping the image or skip label, goes through launchGuide, which
 * always finishes the activity.
 */
package com.zalrevio.plugin.view;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.core.L;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.view.MActivity;

import java.io.File;

import org.json.JSONObject;

public class AdsActivity extends MActivity implements View.OnClickListener {

	/**
	 * 通过入口启动
	 */
	public final static int APPLICATION_LAUNCH_MODEL = 1;
	/**
	 * 通过外部唤醒启动
	 */
	public final static int EXTERNAL_LAUNCH_MODEL = 2;

	/**
	 * Tick length in milliseconds; option durations are in milliseconds too, so duration /
	 * TIME_UNIT gives whole seconds.
	 */
	private static final int TIME_UNIT = 1 * 1000;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ImageView imageView;
	private TextView mSkipTextView;
	private String mParams = "";
	private int launchModel;

	private FadeOutTask mTask = new FadeOutTask();

	private String skipTextColor;
	private String countDownTextColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String adsPath = getIntent().getStringExtra("ads_path");


		launchModel = getIntent().getIntExtra("launchModel", APPLICATION_LAUNCH_MODEL);
		L.i(TAG, "adsPath:" + adsPath);
		setContentView(ResourceUtils.layout(this, "activity_ads"));

		imageView = (ImageView) findViewById(ResourceUtils.id(this, "iv_ads"));
		mSkipTextView = (TextView) findViewById(ResourceUtils.id(this, "tv_skip"));

		File file = new File(adsPath);
		Uri uri = Uri.fromFile(file);
		imageView.setImageURI(uri);

		// Must run after the views are looked up, since it attaches listeners to them, and before
		// the first showSkipTextView, which reads the task's flags.
		processParam();

		mTask.showSkipTextView();
		mHandler.postDelayed(mTask, TIME_UNIT);
	}


	/**
	 * Counts ticks in count and ends the ad once count * TIME_UNIT reaches duration. With duration
	 * 3000 the label shows 3 at start, then 2, 1 and 0 on the three ticks, and the third tick
	 * calls launchGuide.
	 */
	private class FadeOutTask implements Runnable {
		private int count = 0;
		private int duration;
		private boolean skippable;
		private boolean showDuration;

		public void setDuration(int time) {
			this.duration = time;
		}

		public void setSkippable(boolean skippable) {
			this.skippable = skippable;
		}

		public void setShowDuration(boolean showDuration) {
			this.showDuration = showDuration;
		}

		public void showSkipTextView() {
			StringBuilder textBuilder = new StringBuilder();
			if (skippable) {
				mSkipTextView.setOnClickListener(AdsActivity.this);
				textBuilder.append("跳过 ");
			}
			if (showDuration) {
				int seconds = (duration / TIME_UNIT) - count;
				textBuilder.append(seconds);
			}

			// With neither skipping nor the countdown enabled, the label is neither made visible
			// nor given text.
			if (!TextUtils.isEmpty(textBuilder)) {
				mSkipTextView.setVisibility(View.VISIBLE);
				SpannableString sp = new SpannableString(textBuilder);
				try {
					if (skippable) {
						sp.setSpan(new ForegroundColorSpan(Color.parseColor(skipTextColor)), 0, 2,   Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
					if (showDuration) {
						// the countdown follows the skip label when that label is shown
						sp.setSpan(new ForegroundColorSpan(Color.parseColor(countDownTextColor)), skippable ? 3 : 0, textBuilder.length(),   Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
				} catch (Exception e) {
					// A color string that Color.parseColor rejects skips the remaining spans, but
					// the uncolored text is still set below.
					Log.d(TAG, "set color fail:", e);
				}
				mSkipTextView.setText(sp);
			}
		}

		@Override
		public void run() {
			count ++;
			showSkipTextView();
			if (count * TIME_UNIT < duration) {
				mHandler.postDelayed(this, TIME_UNIT);
			} else {
				launchGuide();
			}
		}

	}

	private void processParam() {

		String options = "";

		// Any other launchModel leaves options empty, so parsing throws, the task keeps duration 0
		// and its first tick ends the ad.
		if (launchModel == APPLICATION_LAUNCH_MODEL) {
			options = PrefsUtils.getString(this, "ads_opt");
		} else if (launchModel == EXTERNAL_LAUNCH_MODEL) {
			options = getIntent().getStringExtra("ads_opt");
		}

		try {
			JSONObject obj = new JSONObject(options);
			// Missing keys give a three-second, unskippable ad with no countdown.
			int duration = obj.optInt("duration", 3 * TIME_UNIT);
			boolean skippable = obj.optBoolean("skippable", false);
			boolean showDuration = obj.optBoolean("showDuration", false);
			mParams = obj.optString("params", "");
			// Tapping the image is enabled only when there are params to forward; the literal
			// string "null" counts as none.
			if (!TextUtils.isEmpty(mParams) && !mParams.equals("null")) {
				imageView.setOnClickListener(this);
			}
			mTask.setDuration(duration);
			mTask.setShowDuration(showDuration);
			mTask.setSkippable(skippable);
			skipTextColor = obj.optString("skipTextColor", "#ffffff");
			countDownTextColor = obj.optString("countDownTextColor", "#ffffff");
			mSkipTextView.setBackgroundColor(Color.parseColor(obj.optString("skipBtnBgColor", "#7f000000")));

		} catch (Exception e) {
			Log.w(TAG, "processParam not params:", e);
		}

	}

	/**
	 * Removing the pending tick first keeps a tap from being followed by a second launchGuide from
	 * the timer. The guide opens only when the guide_version_code string resource exceeds the
	 * value stored under that preference key (0 if absent).
	 */
	public void launchGuide() {
		try {
			mHandler.removeCallbacks(mTask);
			String guideCodeValue = getString(ResourceUtils.string(this, "guide_version_code"));
			int guideCode = Integer.valueOf(guideCodeValue);
			int value = PrefsUtils.getInt(this, "guide_version_code", 0);
			if (guideCode > value) {
				Intent intent = new Intent("com.zalrevio.plugin.action.guide");
				intent.setComponent(new ComponentName(getPackageName(), "com.zalrevio.plugin.guide.GuideActivity"));
				startActivity(intent);
			}

		} catch (NumberFormatException e) {
			L.e(TAG, "guideCodeValue must integer");
		} catch (Exception e) {
			L.e(TAG, "no guideCodeValue.");
		} finally {
			finish();
		}
	}

	/**
	 * Back is ignored, so the ad ends only by the timer or a tap.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent("com.zalrevio.plugin.action.ads");
		intent.putExtra("params", mParams);

		// The image reports event 102 and the skip label 103; other views send the broadcast
		// without ads_event.
		if (v.getId() == ResourceUtils.id("iv_ads")) {
			intent.putExtra("ads_event", 102);
		} else if (v.getId() == ResourceUtils.id("tv_skip")) {
			intent.putExtra("ads_event", 103);
		}

 		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

		launchGuide();
	}
}
