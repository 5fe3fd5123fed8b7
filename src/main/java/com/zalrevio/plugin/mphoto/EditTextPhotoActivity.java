/*
 * A text-entry screen for adding or editing a caption in one of three colors. It returns the
 * result to whoever started it. When launched with a non-empty "txt" extra, it loads the existing
 * text, its "color" and its "index". Otherwise it starts empty in red, with index -1. The color
 * codes are TuyaView's RED_COLOR, YELLOW_COLOR and WHITE_COLOR, not ARGB values. OK puts "txt",
 * "color" and "index" back onto the launching intent and returns it with RESULT_OK. Cancel returns
 * RESULT_CANCELED.
 */
package com.zalrevio.plugin.mphoto;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrevio.core.util.ResourceUtils;

public class EditTextPhotoActivity extends Activity implements View.OnClickListener {
	private ImageView ivRedColor,ivYellowColor,ivWhiteColor;
	private TextView cancel, ok;
	private EditText et;

	/**
	 * Holds a TuyaView color code. Its default of 0 equals TuyaView.RED_COLOR, which matches the
	 * red text set in onCreate for new captions.
	 */
	private int color;
	/**
	 * Stays -1 for a new caption. When editing, it holds the caller's "index" and is sent back
	 * unchanged.
	 */
	private int index = -1;
	private boolean isNewAdd = true;
	private String txt;
	private LinearLayout llColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(ResourceUtils.layout(this,"photo_text_edit"));
		cancel = (TextView) findViewById(ResourceUtils.id("cancel"));
		ok = (TextView) findViewById(ResourceUtils.id("ok"));
		et = (EditText) findViewById(ResourceUtils.id("et"));
		// Red is the starting text color. For a new caption the selector icons are left as the
		// layout defines them, because setColor is not called on that path.
		et.setTextColor(Color.RED);
		ivRedColor = (ImageView)findViewById(ResourceUtils.id(this,"img_red_color"));
		ivYellowColor = (ImageView)findViewById(ResourceUtils.id(this,"img_yellow_color"));
		ivWhiteColor = (ImageView)findViewById(ResourceUtils.id(this,"img_white_color"));
		
		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);
		ivRedColor.setOnClickListener(this);
		ivYellowColor.setOnClickListener(this);
		ivWhiteColor.setOnClickListener(this);


		// Only a non-empty "txt" counts as editing. An edit intent with empty text is treated like
		// a new caption and keeps index -1.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("txt"))) {
			isNewAdd = false;
			color = getIntent().getIntExtra("color", TuyaView.RED_COLOR);
			txt = getIntent().getStringExtra("txt");
			index = getIntent().getIntExtra("index", -1);
			setColor(color);
			et.setText(txt);
		}
	}

	/**
	 * Maps a TuyaView color code to the text color, and swaps the icons so exactly one of the
	 * three shows as selected. Codes other than 0, 1 or 2 leave the text and icons unchanged.
	 */
	private void setColor(int color) {
		if (color == TuyaView.RED_COLOR) {
			et.setTextColor(Color.RED);
			ivRedColor.setImageResource(ResourceUtils.drawable("icon_red_selected"));
			ivYellowColor.setImageResource(ResourceUtils.drawable("icon_yellow_unselected"));
			ivWhiteColor.setImageResource(ResourceUtils.drawable("icon_white_unselected"));
		} else if (color == TuyaView.YELLOW_COLOR) {
			et.setTextColor(Color.YELLOW);
			ivYellowColor.setImageResource(ResourceUtils.drawable("icon_yellow_selected"));
			ivRedColor.setImageResource(ResourceUtils.drawable("icon_red_unselected"));
			ivWhiteColor.setImageResource(ResourceUtils.drawable("icon_white_unselected"));
		}else if (color == TuyaView.WHITE_COLOR) {
			et.setTextColor(Color.WHITE);
			ivWhiteColor.setImageResource(ResourceUtils.drawable("icon_white_selected"));
			ivYellowColor.setImageResource(ResourceUtils.drawable("icon_yellow_unselected"));
			ivRedColor.setImageResource(ResourceUtils.drawable("icon_red_unselected"));
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == ResourceUtils.id("img_red_color")){//red
			color = TuyaView.RED_COLOR;
			setColor(color);
		}else if(v.getId() == ResourceUtils.id("img_yellow_color")){//yellow
			color = TuyaView.YELLOW_COLOR;
			setColor(color);
		}else if(v.getId() == ResourceUtils.id("img_white_color")){//white
			color = TuyaView.WHITE_COLOR;
			setColor(color);
		}else if(v.getId() == ResourceUtils.id("cancel")){//cancel
			setResult(RESULT_CANCELED);
			finish();
			// Called after finish() to suppress the exit animation. The same call follows every
			// finish path here.
			overridePendingTransition(0, 0);
		}else if(v.getId() == ResourceUtils.id("ok")){//ok
			// Reusing the launching intent means any other extras the caller passed come back as
			// well. The caller gets the raw typed text, which may be empty.
			setResult(
					RESULT_OK,
					getIntent()
							.putExtra("txt", et.getText().toString())
							.putExtra("color", color)
							.putExtra("index",index));
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onBackPressed() {
		// The default back handling finishes without setting a result, so the caller sees
		// RESULT_CANCELED, as with Cancel.
		super.onBackPressed();
		overridePendingTransition(0, 0);
	}

}
