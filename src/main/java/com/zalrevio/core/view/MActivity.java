/*
 * Base Activity whose TAG field holds the runtime subclass's simple name.
 */
package com.zalrevio.core.view;

import android.app.Activity;

/**
 * Activity 基类
 */
public class MActivity extends Activity {

    protected final String TAG = getClass().getSimpleName();
}
