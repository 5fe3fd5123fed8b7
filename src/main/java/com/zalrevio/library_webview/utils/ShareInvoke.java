/*
 * Calls share helper classes through reflection, finding them at run time through the Class fields
 * of ShareItem. Each *Instance factory builds an object with that class's Activity constructor.
 * The other static methods take that object back and invoke a method on it, found by name and
 * exact parameter types. Lookup failures and exceptions thrown inside the invoked method all leave
 * through the declared throws Exception; those from the target arrive wrapped as
 * InvocationTargetException.
 */
package com.zalrevio.library_webview.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.library_webview.bean.ShareItem;
import com.zalrevio.library_webview.bean.WebConfig;

public class ShareInvoke {

    public static Object weiboInstance(Activity activity) throws Exception {
        return ShareItem.wbClazz.getConstructor(Activity.class)
                .newInstance(activity);
    }

    /**
     * The result is the boolean returned by the target's shareWeb, which is passed title, page
     * URL, description and thumbnail data in that order.
     */
    public static boolean weiboShareWeb(Object weibo, WebConfig.Share shareBundle) throws Exception {
        Object obj = ShareItem.wbClazz.getMethod(
                "shareWeb",
                String.class,
                String.class,
                String.class,
                String.class
        ).invoke(
                weibo,
                shareBundle.getTitle(),
                shareBundle.getWebpageUrl(),
                shareBundle.getDescription(),
                shareBundle.getThumbData()
        );
        return (boolean) obj;
    }

    /**
     * Hands the given result Intent unchanged to the instance's doResultIntent.
     */
    public static void weiboDoResultIntent(Object weibo, Intent data) throws Exception {
        ShareItem.wbClazz.getMethod(
                "doResultIntent",
                Intent.class
        ).invoke(
                weibo,
                data
        );
    }

    public static Object qqInstance(Activity activity) throws Exception {
        return ShareItem.qqClazz.getConstructor(Activity.class)
                .newInstance(activity);
    }

    /**
     * Forwards request code, result code and Intent unchanged; the int parameters are looked up as
     * primitive int.class, so a target declaring Integer would not match.
     */
    public static void onActivityResultData(Object qq, int requestCode, int resultCode, Intent data) throws Exception {
        ShareItem.qqClazz.getMethod(
                "onActivityResultData",
                int.class,
                int.class,
                Intent.class
        ).invoke(
                qq,
                requestCode,
                resultCode,
                data
        );
    }

    /**
     * Sharing takes two steps: qqWebBundle turns the four share fields into a Bundle, which is
     * then passed to shareToQQ on the same instance.
     */
    public static void shareWebToQQ(Object qq, WebConfig.Share shareBundle) throws Exception {
        Bundle qqBundle = (Bundle) ShareItem.qqClazz.getMethod(
                "qqWebBundle",
                String.class,
                String.class,
                String.class,
                String.class
        ).invoke(qq,
                shareBundle.getTitle(),
                shareBundle.getWebpageUrl(),
                shareBundle.getDescription(),
                shareBundle.getThumbData()
        );
        ShareItem.qqClazz.getMethod(
                "shareToQQ",
                Bundle.class
        ).invoke(
                qq,
                qqBundle
        );
    }

    /**
     * Same two steps as shareWebToQQ, using qZoneWebBundle and shareToQZone.
     */
    public static void shareWebToQZone(Object qq, WebConfig.Share shareBundle) throws Exception {
        Bundle qqBundle = (Bundle) ShareItem.qqClazz.getMethod(
                "qZoneWebBundle",
                String.class,
                String.class,
                String.class,
                String.class
        ).invoke(qq,
                shareBundle.getTitle(),
                shareBundle.getWebpageUrl(),
                shareBundle.getDescription(),
                shareBundle.getThumbData()
        );
        ShareItem.qqClazz.getMethod(
                "shareToQZone",
                Bundle.class
        ).invoke(
                qq,
                qqBundle
        );
    }

    public static Object weixinInstance(Activity activity) throws Exception {
        return ShareItem.wxClazz.getConstructor(Activity.class)
                .newInstance(activity);
    }

    /**
     * Argument order differs from the other share methods: the toMoment flag comes first and the
     * page URL last, after title, description and thumbnail data.
     */
    public static boolean shareWebToWeixin(Object weixin, boolean toMoment, WebConfig.Share shareBundle) throws Exception {
        Object obj = ShareItem.wxClazz.getMethod(
                "shareWebPage",
                boolean.class,
                String.class,
                String.class,
                String.class,
                String.class
        ).invoke(
                weixin,
                toMoment,
                shareBundle.getTitle(),
                shareBundle.getDescription(),
                shareBundle.getThumbData(),
                shareBundle.getWebpageUrl()
        );
        return (boolean) obj;
    }
}
