package com.zalrevio.core.base;

import android.support.v4.content.FileProvider;

/**
 * ContentProvider的封装
 */
public class BaseFileProvider extends FileProvider {
}
