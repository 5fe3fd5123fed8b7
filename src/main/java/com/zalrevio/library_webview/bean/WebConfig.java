/*
 * Parcelable settings for opening a web page in the container. They hold the address, optional
 * share, navigation-bar and refresh sub-objects, and display flags and colors. Each nested type is
 * written as a nested parcelable, and every class reads its fields in the same order it writes
 * them, so each reading constructor and its writeToParcel must change together. Color and size
 * getters return a fixed default when the stored value is empty or zero. vaild() checks the
 * address and share data.
 */
package com.zalrevio.library_webview.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Setters store values as given. Nothing is checked until vaild() runs.
 */
public class WebConfig implements Parcelable {

    private String url; // 网页地址
    private Share share; // 分享信息
    private NavBar navBar; // 顶部导航
    private boolean isShowRefresh; // 是否显示刷新按钮
    private String bindCallMethod; // 绑定回调方法名（JS调用）
    private Refresh refresh; // 快速刷新功能
    private boolean showFloatReturn; // 是否显示悬浮返回按钮(默认false)
    private String floatReturnColor = "#000000"; // 悬浮返回按钮颜色(默认黑色)
    private boolean clearCookie = true; // 打开新页面是否清理Web容器原有的Cookie值(默认true)
    private boolean progressHide = false;// 隐藏进度条
    private String progressColor = "#1CBD27";// 进度条默认(或错误)为绿色 '#1CBD27'

    private boolean forceLandSpace;//强制横屏
    private boolean addImageLongPress;//网页图片长按
    private boolean showLoadFailView;//页面加载失败时显示失败视图

    public WebConfig() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, because a mismatch shifts every
     * later value. Booleans travel as bytes, and any nonzero byte means true. A nested object
     * written as null is read back as null.
     */
    protected WebConfig(Parcel in) {
        url = in.readString();
        share = in.readParcelable(Share.class.getClassLoader());
        navBar = in.readParcelable(NavBar.class.getClassLoader());
        isShowRefresh = in.readByte() != 0;
        bindCallMethod = in.readString();
        refresh = in.readParcelable(Refresh.class.getClassLoader());
        showFloatReturn = in.readByte() != 0;
        // This replaces the field initializer's value, so an empty or null color read here is only
        // defaulted later, inside the getter.
        floatReturnColor = in.readString();
        clearCookie = in.readByte() != 0;
        progressHide = in.readByte() != 0;
        progressColor = in.readString();
        forceLandSpace = in.readByte() != 0;
        addImageLongPress = in.readByte() != 0;
        showLoadFailView = in.readByte() != 0;
    }

    public static final Creator<WebConfig> CREATOR = new Creator<WebConfig>() {
        @Override
        public WebConfig createFromParcel(Parcel in) {
            return new WebConfig(in);
        }

        @Override
        public WebConfig[] newArray(int size) {
            return new WebConfig[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Share getShare() {
        return share;
    }

    public void setShare(Share share) {
        this.share = share;
    }

    public NavBar getNavBar() {
        return navBar;
    }

    public void setNavBar(NavBar navBar) {
        this.navBar = navBar;
    }

    public boolean isShowRefresh() {
        return isShowRefresh;
    }

    public void setShowRefresh(boolean showRefresh) {
        isShowRefresh = showRefresh;
    }

    public String getBindCallMethod() {
        return bindCallMethod;
    }

    public void setBindCallMethod(String bindCallMethod) {
        this.bindCallMethod = bindCallMethod;
    }

    public Refresh getRefresh() {
        return refresh;
    }

    public void setRefresh(Refresh refresh) {
        this.refresh = refresh;
    }

    public boolean isShowFloatReturn() {
        return showFloatReturn;
    }

    public void setShowFloatReturn(boolean showFloatReturn) {
        this.showFloatReturn = showFloatReturn;
    }

    /**
     * Falls back to black only for null or empty text. Any other string is returned unchanged,
     * whether or not it parses as a color.
     */
    public String getFloatReturnColor() {
        if (TextUtils.isEmpty(floatReturnColor)) {
            return "#000000";
        }
        return floatReturnColor;
    }

    public void setFloatReturnColor(String floatReturnColor) {
        this.floatReturnColor = floatReturnColor;
    }

    public boolean isClearCookie() {
        return clearCookie;
    }

    public void setClearCookie(boolean clearCookie) {
        this.clearCookie = clearCookie;
    }

    public boolean isProgressHide() {
        return progressHide;
    }

    public void setProgressHide(boolean progressHide) {
        this.progressHide = progressHide;
    }

    /**
     * Same fallback rule as getFloatReturnColor, using the green default.
     */
    public String getProgressColor() {
        if (TextUtils.isEmpty(progressColor)) {
            return "#1CBD27";// 进度条默认(或错误)为绿色 '#1CBD27'
        }
        return progressColor;
    }

    public void setProgressColor(String progressColor) {
        this.progressColor = progressColor;
    }

    public boolean isForceLandSpace() {
        return forceLandSpace;
    }

    public void setForceLandSpace(boolean forceLandSpace) {
        this.forceLandSpace = forceLandSpace;
    }

    public boolean isAddImageLongPress() {
        return addImageLongPress;
    }

    public void setAddImageLongPress(boolean addImageLongPress) {
        this.addImageLongPress = addImageLongPress;
    }

    public boolean isShowLoadFailView() {
        return showLoadFailView;
    }

    public void setShowLoadFailView(boolean showLoadFailView) {
        this.showLoadFailView = showLoadFailView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeParcelable(share, flags);
        dest.writeParcelable(navBar, flags);
        dest.writeByte((byte) (isShowRefresh ? 1 : 0));
        dest.writeString(bindCallMethod);
        dest.writeParcelable(refresh, flags);
        dest.writeByte((byte) (showFloatReturn ? 1 : 0));
        dest.writeString(floatReturnColor);
        dest.writeByte((byte) (clearCookie ? 1 : 0));
        dest.writeByte((byte) (progressHide ? 1 : 0));
        dest.writeString(progressColor);
        dest.writeByte((byte) (forceLandSpace ? 1 : 0));
        dest.writeByte((byte) (addImageLongPress ? 1 : 0));
        dest.writeByte((byte) (showLoadFailView ? 1 : 0));

    }

    // 分享
    public static class Share implements Parcelable {
        private String title; // 标题
        private String webpageUrl; // 网页地址
        private String description; // 描述
        private String thumbData; // 缩略图数据
        /**
         * Share-type constants from ShareItem, in display order. It starts empty, so
         * ShareItem.generateItems returns nothing until it is filled.
         */
        private List<Integer> sortOrder = new ArrayList<>();

        public Share() {
        }

        protected Share(Parcel in) {
            title = in.readString();
            webpageUrl = in.readString();
            description = in.readString();
            thumbData = in.readString();
            // readList fills the list it is given, so the list must exist before the call. Its
            // elements come back as Integer values.
            sortOrder = new ArrayList<>();
            in.readList(sortOrder, Integer.class.getClassLoader());
        }

        public static final Creator<Share> CREATOR = new Creator<Share>() {
            @Override
            public Share createFromParcel(Parcel in) {
                return new Share(in);
            }

            @Override
            public Share[] newArray(int size) {
                return new Share[size];
            }
        };

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getWebpageUrl() {
            return webpageUrl;
        }

        public void setWebpageUrl(String webpageUrl) {
            this.webpageUrl = webpageUrl;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getThumbData() {
            return thumbData;
        }

        public void setThumbData(String thumbData) {
            this.thumbData = thumbData;
        }

        public List<Integer> getSortOrder() {
            return this.sortOrder;
        }

        /**
         * Keeps the caller's list object itself, so later changes to that list are seen by
         * ShareItem.generateItems.
         */
        public void setSortOrder(List<Integer> sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(webpageUrl);
            dest.writeString(description);
            dest.writeString(thumbData);
            dest.writeList(sortOrder);

        }

    }

    // 刷新
    public static class Refresh implements Parcelable {
        private String iconPath;
        private String title = "";
        private String titleColor = "#000000";
        private String url;
        private int fontSize = 16;
        /**
         * getTarget treats only 1 and 2 as valid and reads anything else as 2.
         */
        private int target = 2;

        public Refresh() {
        }

        protected Refresh(Parcel in) {
            iconPath = in.readString();
            title = in.readString();
            titleColor = in.readString();
            url = in.readString();
            fontSize = in.readInt();
            target = in.readInt();
        }

        public static final Creator<Refresh> CREATOR = new Creator<Refresh>() {
            @Override
            public Refresh createFromParcel(Parcel in) {
                return new Refresh(in);
            }

            @Override
            public Refresh[] newArray(int size) {
                return new Refresh[size];
            }
        };

        public String getIconPath() {
            return iconPath;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitleColor() {
            if (TextUtils.isEmpty(titleColor)) {
                return "#000000";
            }
            return titleColor;
        }

        public void setTitleColor(String titleColor) {
            this.titleColor = titleColor;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Zero means unset and yields 16. Negative values pass through unchanged.
         */
        public int getFontSize() {
            if (fontSize == 0) {
                return 16;
            }
            return fontSize;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        /**
         * For example, setTarget(5) makes this return 2, while writeToParcel still writes the
         * stored 5.
         */
        public int getTarget() {
            if (target != 1 && target != 2) {
                return 2;
            }
            return target;
        }

        public void setTarget(int target) {
            this.target = target;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(iconPath);
            dest.writeString(title);
            dest.writeString(titleColor);
            dest.writeString(url);
            dest.writeInt(fontSize);
            dest.writeInt(target);
        }
    }

    // 导航
    public static class NavBar implements Parcelable {
        private String barColor = "#FFFFFF";
        private String barButtonColor = "#7D7D7D";
        private String barTitle = "";
        private String barTitleColor = "#000000";
        /**
         * getBarPosition accepts only 0 or 1 and reads any other stored value as 0.
         */
        private int barPosition = 0;
        private int barFontSize = 18;

        public NavBar() {
        }

        /**
         * Mirrors the write order in writeToParcel below. Values read here replace the field
         * initializers, so empty colors and a zero font size are defaulted only by the getters.
         */
        protected NavBar(Parcel in) {
            barColor = in.readString();
            barButtonColor = in.readString();
            barTitle = in.readString();
            barTitleColor = in.readString();
            barPosition = in.readInt();
            barFontSize = in.readInt();
        }

        public static final Creator<NavBar> CREATOR = new Creator<NavBar>() {
            @Override
            public NavBar createFromParcel(Parcel in) {
                return new NavBar(in);
            }

            @Override
            public NavBar[] newArray(int size) {
                return new NavBar[size];
            }
        };

        /**
         * Null or empty falls back to white. The other color getters follow the same rule with
         * their own defaults.
         */
        public String getBarColor() {
            if (TextUtils.isEmpty(barColor)) {
                return "#FFFFFF";
            }
            return barColor;
        }

        public void setBarColor(String barColor) {
            this.barColor = barColor;
        }

        public String getBarButtonColor() {
            if (TextUtils.isEmpty(barButtonColor)) {
                return "#7D7D7D";
            }
            return barButtonColor;
        }

        public void setBarButtonColor(String barButtonColor) {
            this.barButtonColor = barButtonColor;
        }

        public String getBarTitle() {
            return barTitle;
        }

        public void setBarTitle(String barTitle) {
            this.barTitle = barTitle;
        }

        public String getBarTitleColor() {
            if (TextUtils.isEmpty(barTitleColor)) {
                return "#000000";
            }
            return barTitleColor;
        }

        public void setBarTitleColor(String barTitleColor) {
            this.barTitleColor = barTitleColor;
        }

        public int getBarPosition() {
            if (barPosition != 0 && barPosition != 1) {
                return 0;
            }
            return barPosition;
        }

        public void setBarPosition(int barPosition) {
            this.barPosition = barPosition;
        }

        /**
         * Zero yields 18, for example after a caller explicitly sets 0. Negative sizes are
         * returned unchanged.
         */
        public int getBarFontSize() {
            if (barFontSize == 0) {
                return 18;
            }
            return barFontSize;
        }

        public void setBarFontSize(int barFontSize) {
            this.barFontSize = barFontSize;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(barColor);
            dest.writeString(barButtonColor);
            dest.writeString(barTitle);
            dest.writeString(barTitleColor);
            dest.writeInt(barPosition);
            dest.writeInt(barFontSize);
        }
    }

    /**
     * 验证WebConfig有效性
     *
     * @return 可为空，为空表示验证无问题；非空表示验证未通过，同时携带错误信息
     */
    public String vaild() {
        // Returns null when the config passes, otherwise the message of the first failed check.
        // The page address must be non-empty and start with "http" or "file". Share is optional,
        // but when present its webpage URL must start with "http" and its title must be non-empty.
        String msg = null;
        if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("file"))) {
            if (share != null) {
                String webUrl = share.getWebpageUrl();
                // Checked before the title, so a share with both a bad link and an empty title
                // reports only the link message.
                if (TextUtils.isEmpty(webUrl) || !webUrl.startsWith("http")) {
                    msg = "网页或分享链接地址不合法";
                } else if (TextUtils.isEmpty(share.getTitle())) {
                    msg = "分享标题不能为空";
                }
            }
        } else {
            msg = "打开网页地址不合法";
        }
        return msg;
    }
}
