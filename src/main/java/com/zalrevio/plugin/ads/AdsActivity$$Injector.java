/*
 * Binds AdsActivity's views by name at runtime: it sets the "activity_ads" layout, stores the
 * image and skip views in the host's fields, and routes clicks on both to host.onClick with the
 * view's name. The layout is set first, since the views looked up afterwards come from it.
 */
package com.zalrevio.plugin.ads;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.bindview.Injector;
import com.zalrevio.bindview.finder.Finder;

public class AdsActivity$$Injector implements Injector<AdsActivity> {

    /**
     * 注入View
     */
    @Override
    public void inject(AdsActivity host, Object source, Finder finder) {
		host.setContentView(finder.resourceId(source, "activity_ads", "layout"));
        host.mImageView = (ImageView) finder.findView(source, "image");
        host.mSkip = (TextView) finder.findView(source, "skip");
        View view;
        // Each listener passes a fixed id string, and AdsActivity.onClick switches on exactly
        // these strings.
        view = finder.findView(source, "image");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onClick("image");
            }
        });
        view = finder.findView(source, "skip");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onClick("skip");
            }
        });
    }
}
