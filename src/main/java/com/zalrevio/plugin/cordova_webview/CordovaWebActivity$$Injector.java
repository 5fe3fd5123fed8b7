/*
 * Binds CordovaWebActivity's layout and views by resource name through a Finder, then routes
 * clicks on five named views to the host's onClick(String). Each field is filled by a name lookup
 * and a cast. Each listener forwards only the view's name string, so the host's switch decides the
 * action.
 */
package com.zalrevio.plugin.cordova_webview;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevio.bindview.Injector;
import com.zalrevio.bindview.finder.Finder;
import com.zalrevio.library_cordova_webview.view.ProgressView;

/**
 * Each cast assumes the view with that name in the layout is of the matching widget type; if it is
 * not, inject throws a ClassCastException.
 */
public class CordovaWebActivity$$Injector implements Injector<CordovaWebActivity> {
    @Override
    public void inject(final CordovaWebActivity host, Object source, Finder finder) {
        // The content view is set first because every lookup below expects the views of this
        // layout to be present.
        host.setContentView(finder.resourceId(source, "activity_cordova_web", "layout"));
        host.mNavBar = (FrameLayout) finder.findView(source, "nav_bar");
        host.mBack = (ImageView) finder.findView(source, "back");
        host.mClose = (ImageView) finder.findView(source, "close");
        host.mTitle = (TextView) finder.findView(source, "title");
        host.mWebViewContainer = (FrameLayout) finder.findView(source, "web_view_container");
        host.mErrorPage = (LinearLayout) finder.findView(source, "error_page");
        host.mProgressView = (ProgressView) finder.findView(source, "progress_view");
        host.mFloatBack = (ImageView) finder.findView(source, "float_back");
        host.mProgressBar = (ProgressBar) finder.findView(source, "progress_bar");
        // The listener passes the resource name, not the View, so this string must match a case in
        // CordovaWebActivity.onClick or the click does nothing.
        finder.findView(source, "back").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onClick("back");
            }
        });
        finder.findView(source, "close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onClick("close");
            }
        });
        // The two error-page buttons have no field on the host; they are looked up only to attach
        // click listeners.
        finder.findView(source, "error_check_network").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onClick("error_check_network");
            }
        });
        finder.findView(source, "error_refresh_page").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onClick("error_refresh_page");
            }
        });
        finder.findView(source, "float_back").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onClick("float_back");
            }
        });
    }
}
