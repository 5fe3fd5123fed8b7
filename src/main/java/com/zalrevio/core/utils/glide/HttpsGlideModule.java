/*
 * Glide module that routes GlideUrl loads through OkHttp: registerComponents replaces Glide's
 * default URL loader with an OkHttpUrlLoader backed by a new OkHttpClient with default settings,
 * so image downloads use OkHttp's network stack; applyOptions leaves Glide's builder defaults
 * unchanged.
 */
package com.zalrevio.core.utils.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

/**
 * glide https加载使用
 * Glide.with(context).load(url).into(imageview)
 */
public class HttpsGlideModule implements GlideModule{

        @Override
        public void applyOptions(Context context, GlideBuilder builder) {
        }

        @Override
        public void registerComponents(Context context, Glide glide) {
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .build();
            glide.register(GlideUrl.class, InputStream.class,
                    new OkHttpUrlLoader.Factory(okHttpClient));
        }

}
