/*
 * Pads each RecyclerView item with one inset on both sides and another below, so items stand
 * bottomSpace pixels apart vertically.
 */
package com.zalrevio.plugin.webview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表项间距：左右各 space，底部 bottomSpace（像素）
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final int bottomSpace;

    public SpacesItemDecoration(int space, int bottomSpace) {
        this.space = space;
        this.bottomSpace = bottomSpace;
    }

    /**
     * The offsets do not depend on position, so the last item also gets the bottom gap, and the
     * top edge is never set here.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = bottomSpace;
    }
}
