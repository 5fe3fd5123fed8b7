/*
 * Builds the list of share targets offered to the user. When the class is initialized, a registry
 * keyed by the share-type constants below is filled. Each plugin-backed group of entries is added
 * only if its handler class loads by name, and the copy-link entry is always added. generateItems
 * then maps a Share's sort order onto that registry.
 */
package com.zalrevio.library_webview.bean;

import android.util.SparseArray;

import com.zalrevio.library_webview.R;

import java.util.ArrayList;
import java.util.List;

public class ShareItem {

    public static final String wxClassName = "com.zalrevio.plugin.weixin.ShareHandler";
    public static final String qqClassName = "com.zalrevio.plugin.qq.ShareHandler";
    public static final String wbClassName = "com.zalrevio.plugin.sinaweibo.ShareHandler";

    /**
     * Set as a side effect of building SHARE_ITEMS, so each stays null when its handler class
     * cannot be found.
     */
    public static Class<?> wxClazz;//微信
    public static Class<?> qqClazz;//QQ
    public static Class<?> wbClazz;//微博

    public static final int wechat = 1;
    public static final int pyq = 2;
    public static final int qq = 3;
    public static final int qzone = 4;
    public static final int weibo = 5;
    public static final int link = 6;

    /**
     * Anonymous SparseArray subclass whose instance initializer runs once, during ShareItem's
     * static initialization. The three try blocks are independent, so a missing handler drops only
     * its own entries. For example, with only the first handler present the keys are 1, 2 and 6.
     */
    private static final SparseArray<ShareItem> SHARE_ITEMS = new SparseArray<ShareItem>() {
        {
            try {
                wxClazz = Class.forName(wxClassName);
                put(wechat, new ShareItem(R.drawable.icon_web_share_wechat, "微信好友", wechat));
                put(pyq, new ShareItem(R.drawable.icon_web_share_pyq, "微信朋友圈", pyq));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            try {
                qqClazz = Class.forName(qqClassName);
                put(qq, new ShareItem(R.drawable.icon_web_share_qq, "QQ好友", qq));
                put(qzone, new ShareItem(R.drawable.icon_web_share_qzone, "QQ空间", qzone));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            try {
                wbClazz = Class.forName(wbClassName);
                put(weibo, new ShareItem(R.drawable.icon_web_share_weibo, "微博", weibo));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            put(link, new ShareItem(R.drawable.icon_web_share_link, "复制链接", link));
        }
    };

    private int iconRes;
    private String text;
    private int shareType;

    private ShareItem(int iconRes, String text, int shareType) {
        this.iconRes = iconRes;
        this.text = text;
        this.shareType = shareType;
    }

    /**
     * Returns registry entries in the order of share.getSortOrder() and skips types that have no
     * entry. For example, order [6, 3, 1] with only the first handler loaded gives the items for 6
     * and 1. share must be non-null. Every call returns the same shared instances, so the setters
     * below change what later calls return.
     */
    public static List<ShareItem> generateItems(WebConfig.Share share) {
        List<ShareItem> items = new ArrayList<>();
        List<Integer> order = share.getSortOrder();
        for (Integer type : order) {
            ShareItem item = SHARE_ITEMS.get(type);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }
}
