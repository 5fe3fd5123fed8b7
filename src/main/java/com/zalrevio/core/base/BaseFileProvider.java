package com.zalrevio.core.base;

import androidx.core.content.FileProvider;

/**
 * ContentProvider的封装
 */
public class BaseFileProvider extends FileProvider {
}
