/*
 * Relays share results, which arrive as local broadcasts, to a single callback as ShareResult
 * objects. Constructing the receiver registers it at once with LocalBroadcastManager for three
 * share-handler actions, so the owner must call unregisterReceiver when done. The share type is
 * held as state. setShareType must be called before a broadcast arrives, because onReceive copies
 * whatever value is current into each result.
 */
package com.zalrevio.library_webview.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zalrevio.library_webview.bean.ShareResult;

public class ShareBroadcastReceiver extends BroadcastReceiver {

    private Context context;
    private OnReceiveCallback onReceiveCallback;
    private int shareType;

    public ShareBroadcastReceiver(Context context, OnReceiveCallback onReceiveCallback) {
        this.context = context;
        this.onReceiveCallback = onReceiveCallback;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalrevio.plugin.weixin.ShareHandler");
        filter.addAction("com.zalrevio.plugin.qq.ShareHandler");
        filter.addAction("com.zalrevio.plugin.sinaweibo.ShareHandler");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && !TextUtils.isEmpty(intent.getAction()) && null != onReceiveCallback) {
            ShareResult shareResult = new ShareResult();
            // A broadcast without a "code" extra is reported with code -1.
            shareResult.setCode(intent.getIntExtra("code", -1));
            shareResult.setShareType(shareType);
            onReceiveCallback.onReceive(shareResult);
        }
    }

    public interface OnReceiveCallback {
        void onReceive(ShareResult shareResult);
    }
}
