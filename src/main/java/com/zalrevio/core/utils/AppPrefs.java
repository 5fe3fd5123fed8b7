/*
 * Typed getters and setters over one SharedPreferences for the ad path and config, push data, X5
 * flags, local web version and guide version. SystemHelper gets an instance through
 * PrefsHelper.getPrefs, which calls the public (SharedPreferences) constructor. The data therefore
 * lives in a file named AppPrefs.
 */
package com.zalrevio.core.utils;

import android.content.SharedPreferences;

/**
 * 应用偏好：广告页、推送数据、X5内核、本地网页版本、引导页版本
 */
public class AppPrefs {

    private final SharedPreferences sp;

    /**
     * PrefsHelper looks up this exact constructor signature by reflection, so changing it breaks
     * getPrefs at run time.
     */
    public AppPrefs(SharedPreferences sp) {
        this.sp = sp;
    }

    public String getAdsPath() {
        // Unset strings read as empty, unset flags as false, and the guide value as 0.
        return sp.getString("ads_path", "");
    }

    public void setAdsPath(String adsPath) {
        // apply makes the value readable at once but writes it to disk in the background.
        sp.edit().putString("ads_path", adsPath).apply();
    }

    public String getAdsConfig() {
        return sp.getString("ads_config", "");
    }

    public void setAdsConfig(String adsConfig) {
        sp.edit().putString("ads_config", adsConfig).apply();
    }

    public String getPushData() {
        return sp.getString("push_data", "");
    }

    public void setPushData(String pushData) {
        sp.edit().putString("push_data", pushData).apply();
    }

    public boolean isX5Install() {
        return sp.getBoolean("x5_install", false);
    }

    public void setX5Install(boolean x5Install) {
        sp.edit().putBoolean("x5_install", x5Install).apply();
    }

    /**
     * This class only reads use_x5_engine, which defaults to false.
     */
    public boolean isUseX5Engine() {
        return sp.getBoolean("use_x5_engine", false);
    }

    public String getLocalWebVersion() {
        return sp.getString("local_web_version", "");
    }

    public void setLocalWebVersion(String localWebVersion) {
        sp.edit().putString("local_web_version", localWebVersion).apply();
    }

    public int getGuideValue() {
        // SystemHelper.canLaunchGuide compares the configured guide version with this value.
        // Storing that version hides the guide until the configured one is raised.
        return sp.getInt("guide_value", 0);
    }

    public void setGuideValue(int guideValue) {
        sp.edit().putInt("guide_value", guideValue).apply();
    }
}
