/*
 * Fills a GuideActivity from resources looked up by name through a Finder. It sets the content
 * layout, assigns the three views, stores four resource ids for the indicator dots and reads the
 * dot-visibility string.
 */
package com.zalrevio.plugin.guide;

import androidx.viewpager.widget.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrevio.bindview.Injector;
import com.zalrevio.bindview.finder.Finder;

public class GuideActivity$$Injector implements Injector<GuideActivity>
{
    @Override
    public void inject(GuideActivity target, Object source, Finder finder)
    {
        // Runs before the findView calls so that the views they look up are already inflated.
        target.setContentView(finder.resourceId(source, "activity_guide", "layout"));
        target.mViewPager = (ViewPager)
                finder.findView(source,"view_pager");
        target.mIndicator = (LinearLayout)
                finder.findView(source,"indicator");
        target.mTaste = (ImageView)
                finder.findView(source,"taste");

        // Only ids are stored here. GuideActivity loads the drawables and colors itself and treats
        // a zero color id as no tint.
        target.dotSelResId = finder.resourceId(source, "guide_dot_select", "drawable");
        target.dotSelColorResId = finder.resourceId(source, "guide_dot_select_color", "color");
        target.dotNorResId = finder.resourceId(source, "guide_dot_normal", "drawable");
        target.dotNorColorResId = finder.resourceId(source, "guide_dot_normal_color", "color");
        target.dotShow = finder.getResources(source).getString(finder.resourceId(source, "guide_dot_show", "string"));
    }
}
