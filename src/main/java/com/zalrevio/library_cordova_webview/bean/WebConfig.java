/*
 * Holds the display options for a web page screen and moves them between Android components as a
 * Parcelable. The options cover the navigation bar, floating return button, progress bar,
 * load-failure view, disabled plugins and zoom. WebConfig writes its own fields and nests NavBar
 * and UsePlugin as Parcelables, each with its own Parcel constructor and CREATOR. Every reader
 * must consume values in the exact order its writeToParcel produced them, since a Parcel carries
 * no field names.
 */
package com.zalrevio.library_cordova_webview.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class WebConfig implements Parcelable {
    /**
     * 导航配置
     */
    private NavBar navBar;
    /**
     * 是否显示悬浮返回键
     */
    private boolean showFloatReturn;
    /**
     * 悬浮返回键颜色
     */
    private String floatReturnColor = "#000000";
    /**
     * 是否隐藏进度条
     */
    private boolean progressHide = false;
    /**
     * 进度条颜色
     */
    private String progressColor = "#1CBD27";
    /**
     * 加载失败时是否显示加载失败视图
     */
    private boolean showLoadFailView;
    /**
     * 禁用的插件或屏蔽的service
     */
    private UsePlugin usePlugin;
    /**
     * 是否支持页面缩放
     */
    private boolean supportZoom;

    public WebConfig() {}

    /**
     * Reads fields in the same sequence writeToParcel wrote them. Booleans travel as one byte, so
     * a written 1 reads back as 1 != 0, which is true. Values read here replace field defaults
     * such as the progress color. navBar and usePlugin come back null when they were null on
     * writing.
     */
    protected WebConfig(Parcel in) {
        navBar = in.readParcelable(NavBar.class.getClassLoader());
        showFloatReturn = in.readByte() != 0;
        floatReturnColor = in.readString();
        progressHide = in.readByte() != 0;
        progressColor = in.readString();
        showLoadFailView = in.readByte() != 0;
        usePlugin = in.readParcelable(UsePlugin.class.getClassLoader());
        supportZoom = in.readByte() != 0;
    }

    /**
     * Unlike getUsePlugin, this creates no default, so callers get null until setNavBar is called
     * or a parcel supplied a bar.
     */
    public NavBar getNavBar() {

        return navBar;
    }

    public void setNavBar(NavBar navBar) {
        this.navBar = navBar;
    }

    public boolean isShowFloatReturn() {
        return showFloatReturn;
    }

    public void setShowFloatReturn(boolean showFloatReturn) {
        this.showFloatReturn = showFloatReturn;
    }

    public String getFloatReturnColor() {
        return floatReturnColor;
    }

    public void setFloatReturnColor(String floatReturnColor) {
        this.floatReturnColor = floatReturnColor;
    }

    public boolean isProgressHide() {
        return progressHide;
    }

    public void setProgressHide(boolean progressHide) {
        this.progressHide = progressHide;
    }

    public String getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(String progressColor) {
        this.progressColor = progressColor;
    }

    public boolean isShowLoadFailView() {
        return showLoadFailView;
    }

    public void setShowLoadFailView(boolean showLoadFailView) {
        this.showLoadFailView = showLoadFailView;
    }

    public UsePlugin getUsePlugin() {
        // Created lazily so callers can add ids or services to the result without a null check.
        // The new instance is kept in the field, so a later write to a parcel includes it.
        if (usePlugin == null) {
            usePlugin = new UsePlugin();
        }
        return usePlugin;
    }

    public void setUsePlugin(UsePlugin usePlugin) {
        this.usePlugin = usePlugin;
    }

    public boolean isSupportZoom() {
        return supportZoom;
    }

    public void setSupportZoom(boolean supportZoom) {
        this.supportZoom = supportZoom;
    }

    /**
     * Two lists of names, plugin ids and plugin services, that the config marks as disabled. Both
     * getters return the live list, so adding to it changes this object.
     */
    public static class UsePlugin implements Parcelable {
        /**
         * 禁用的插件ids
         */
        private List<String> pluginIds;
        /**
         * 禁用的plugin service名称
         */
        private List<String> pluginServices;

        public List<String> getPluginIds() {
            // The fresh empty list is stored in the field rather than only returned, so items the
            // caller adds persist.
            if (pluginIds == null) {
                pluginIds = new ArrayList<>();
            }
            return pluginIds;
        }

        public void setPluginIds(List<String> pluginIds) {
            this.pluginIds = pluginIds;
        }

        public List<String> getPluginServices() {
            if (pluginServices == null) {
                pluginServices = new ArrayList<>();
            }
            return pluginServices;
        }

        public void setPluginServices(List<String> pluginServices) {
            this.pluginServices = pluginServices;
        }

        public UsePlugin() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Ids are written before services, matching the read order in the Parcel constructor.
            // A null list reads back as null, and the getters then replace it with an empty list.
            dest.writeStringList(this.pluginIds);
            dest.writeStringList(this.pluginServices);
        }

        protected UsePlugin(Parcel in) {
            this.pluginIds = in.createStringArrayList();
            this.pluginServices = in.createStringArrayList();
        }

        public static final Creator<UsePlugin> CREATOR = new Creator<UsePlugin>() {
            @Override
            public UsePlugin createFromParcel(Parcel source) {
                return new UsePlugin(source);
            }

            @Override
            public UsePlugin[] newArray(int size) {
                return new UsePlugin[size];
            }
        };
    }

    /**
     * Look of the navigation bar: background, button and title colors as strings, the title text,
     * and a title font size that defaults to 18.
     */
    public static class NavBar implements Parcelable {
        /**
         * 导航颜色
         */
        private String barColor = "#FFFFFF";
        /**
         * 导航按钮颜色
         */
        private String barButtonColor = "#7D7D7D";
        /**
         * 标题
         */
        private String barTitle = "";
        /**
         * 标题颜色
         */
        private String barTitleColor = "#000000";
        /**
         * 标题字号
         */
        private int barFontSize = 18;

        public NavBar(){

        }

        /**
         * Must mirror writeToParcel below: four strings, then the font size int. Adding a field in
         * only one of the two places shifts every later read.
         */
        protected NavBar(Parcel in) {
            barColor = in.readString();
            barButtonColor = in.readString();
            barTitle = in.readString();
            barTitleColor = in.readString();
            barFontSize = in.readInt();
        }

        public String getBarColor() {
            return barColor;
        }

        public void setBarColor(String barColor) {
            this.barColor = barColor;
        }

        public String getBarButtonColor() {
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
            return barTitleColor;
        }

        public void setBarTitleColor(String barTitleColor) {
            this.barTitleColor = barTitleColor;
        }

        public int getBarFontSize() {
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
            dest.writeString(this.barColor);
            dest.writeString(this.barButtonColor);
            dest.writeString(this.barTitle);
            dest.writeString(this.barTitleColor);
            dest.writeInt(this.barFontSize);
        }

        public static final Creator<NavBar> CREATOR = new Creator<NavBar>() {
            @Override
            public NavBar createFromParcel(Parcel source) {
                return new NavBar(source);
            }

            @Override
            public NavBar[] newArray(int size) {
                return new NavBar[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the nested object's class name, which is why the constructor
        // reads it back with that class's loader.
        dest.writeParcelable(this.navBar, flags);
        dest.writeByte(this.showFloatReturn ? (byte) 1 : (byte) 0);
        dest.writeString(this.floatReturnColor);
        dest.writeByte(this.progressHide ? (byte) 1 : (byte) 0);
        dest.writeString(this.progressColor);
        dest.writeByte(this.showLoadFailView ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.usePlugin, flags);
        dest.writeByte(this.supportZoom ? (byte) 1 : (byte) 0);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances. newArray sizes
     * arrays for typed array reads.
     */
    public static final Creator<WebConfig> CREATOR = new Creator<WebConfig>() {
        @Override
        public WebConfig createFromParcel(Parcel source) {
            return new WebConfig(source);
        }

        @Override
        public WebConfig[] newArray(int size) {
            return new WebConfig[size];
        }
    };
}
