/*
 * Shows a full-screen, swipeable sequence of guide images named in the string array guide_img_ids,
 * with one indicator dot per image. onCreate fills the annotated fields through injection, then
 * builds the dots and attaches a PagerAdapter that turns each name into an ImageView. A
 * page-change listener keeps exactly one dot enabled and shows the taste button only on the last
 * page. Clicking that button posts an event, returns RESULT_OK and finishes, and back presses are
 * ignored.
 */
package com.zalrevio.plugin.guide;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrevio.annotation.BindLayout;
import com.zalrevio.annotation.BindRes;
import com.zalrevio.annotation.BindView;
import com.zalrevio.annotation.ResType;
import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.core.entity.CoreEvent;
import com.zalrevio.core.utils.ResFinder;

@BindLayout("activity_guide")
public final class GuideActivity extends FragmentActivity
{
    @BindView("indicator")
    LinearLayout mIndicator;
    @BindView("view_pager")
    ViewPager mViewPager;
    @BindView("taste")
    ImageView mTaste;
    /**
     * Drawable names in page order. getCount, instantiateItem and the dot loop all read it, so it
     * must be set before setAdapter.
     */
    private String[] imgIdNames;

    @BindRes(returnId = true, type = ResType.drawable, value = "guide_dot_select")
    int dotSelResId;
    @BindRes(returnId = true, type = ResType.color, value = "guide_dot_select_color")
    int dotSelColorResId;
    @BindRes(returnId = true, type = ResType.drawable, value = "guide_dot_normal")
    int dotNorResId;
    @BindRes(returnId = true, type = ResType.color, value = "guide_dot_normal_color")
    int dotNorColorResId;

    @BindRes(type = ResType.string, value = "guide_dot_show")
    String dotShow;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Zero for both animations makes the guide appear without a transition.
        overridePendingTransition(0,0);
        // Must run before anything below, because it fills mIndicator, mViewPager, mTaste and the
        // dot resource fields. The assignments are those in GuideActivity$$Injector.
        ViewInjector.inject(this);
        imgIdNames = getResources().getStringArray(ResFinder.arrayId(this, "guide_img_ids"));

        // Only the exact string "1" shows the dots; any other value, or null, hides them.
        // INVISIBLE keeps their space in the layout.
        mIndicator.setVisibility("1".equals(dotShow) ? View.VISIBLE : View.INVISIBLE);
        for (int i = 0; i < imgIdNames.length; i++) {
            ImageView imageView = new ImageView(this);
            // Each dot gets its own StateListDrawable, because one drawable instance should not be
            // shared by several views.
            imageView.setImageDrawable(generateDotDrawable());
            // The first dot starts enabled to match the pager's initial page 0.
            imageView.setEnabled(i==0);
            mIndicator.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Dots and pages share indices, so enabling only the child at position selects one
                // dot. For example, position 2 of 4 enables the third dot and disables the rest.
                for (int i=0; i<mIndicator.getChildCount(); i++) {
                    View imageView = mIndicator.getChildAt(i);
                    imageView.setEnabled(i == position);
                }
                // With 3 images the button shows only at position 2; leaving the last page hides
                // it again with GONE.
                mTaste.setVisibility(position == imgIdNames.length-1 ?
                        View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
        int tasteResId = ResFinder.drawableId(this, "guide_button");
        // A zero id means no guide_button drawable was found, so the button keeps its layout image
        // and gets no click handler.
        if (tasteResId != 0) {
            mTaste.setImageResource(tasteResId);
            mTaste.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CoreEvent.post(101,"引导页已关闭");
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    /**
     * Leaving out the call to super.onBackPressed() keeps the activity open; in this code only the
     * taste button calls finish().
     */
    @Override
    public void onBackPressed()
    {
        // Back navigation is disabled on the guide screen
    }

    /**
     * mutate() gives this drawable its own state so the tint does not spread to other drawables
     * loaded from the same resource. The wrap lets DrawableCompat apply the tint, and a
     * single-color ColorStateList tints every state alike.
     */
    private Drawable tintColor(int tintResId, Drawable source)
    {
        final int tintColor = ContextCompat.getColor(this, tintResId);
        Drawable wrappedDrawable = DrawableCompat.wrap(source.mutate());
        DrawableCompat.setTintList(wrappedDrawable, ColorStateList.valueOf(tintColor));
        return wrappedDrawable;
    }

    private StateListDrawable generateDotDrawable()
    {
        Drawable dotSel = ContextCompat.getDrawable(this, dotSelResId);
        Drawable dotNol = ContextCompat.getDrawable(this, dotNorResId);
        // A zero color id leaves that drawable untinted.
        if(dotSelColorResId != 0) dotSel = tintColor(dotSelColorResId, dotSel);
        if(dotNorColorResId != 0) dotNol = tintColor(dotNorColorResId, dotNol);

        StateListDrawable stateListDrawable = new StateListDrawable();
        // Enabled and not-enabled are exclusive specs, so every dot matches exactly one of the two
        // drawables.
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled},dotSel);
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled},dotNol);
        return stateListDrawable;
    }
    private PagerAdapter mPagerAdapter = new PagerAdapter()
    {
        @Override
        public int getCount()
        {
            return imgIdNames.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself, so identity is enough to match a view
            // to its page.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            ImageView imageView = new ImageView(GuideActivity.this);
            // FIT_XY stretches each image to fill the page, ignoring its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(ResFinder.drawableId(GuideActivity.this,imgIdNames[position]));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }
    };
}
