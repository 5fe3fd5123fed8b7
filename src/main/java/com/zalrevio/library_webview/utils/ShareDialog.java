/*
 * Dialog that shows share options in a four-column grid, in the order ShareItem.generateItems
 * returns them for the given share config. Each cell is a TextView with the item's text under its
 * icon. Tapping a cell dismisses the dialog first, then passes the item to the listener if one is
 * set. The listener can be set at any time before the tap.
 */
package com.zalrevio.library_webview.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.zalrevio.library_webview.bean.ShareItem;
import com.zalrevio.library_webview.bean.WebConfig;

import java.util.List;

/**
 * 分享面板：按配置的顺序以网格列出分享方式
 */
public class ShareDialog extends Dialog {

    public interface OnItemClickListener {
        void onItemClick(ShareItem item);
    }

    private OnItemClickListener onItemClickListener;

    public ShareDialog(Activity activity, WebConfig.Share share) {
        super(activity);
        // The adapter and the click handler both capture this one list, so a grid position means
        // the same item in both.
        final List<ShareItem> items = ShareItem.generateItems(share);
        GridView grid = new GridView(activity);
        grid.setNumColumns(4);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public ShareItem getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when the grid supplies one. The cast holds because this
                // adapter only ever creates TextViews.
                TextView view = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
                ShareItem item = getItem(position);
                view.setText(item.getText());
                view.setGravity(Gravity.CENTER);
                // The icon goes in the top drawable slot, so it is drawn above the text.
                view.setCompoundDrawablesWithIntrinsicBounds(0, item.getIconRes(), 0, 0);
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(items.get(position));
            }
        });
        setContentView(grid);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
