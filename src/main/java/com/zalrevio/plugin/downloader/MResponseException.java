/*
 * Exception carrying an error code and message that are set after construction. getMessage shows
 * an unset field as the text null. toJson leaves an unset field out, because JSONObject.put with a
 * null value removes the key.
 */
package com.zalrevio.plugin.downloader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载的数据中带有 errCode / errMsg 时抛出
 */
public class MResponseException extends Exception {

    private String errCode;
    private String errMsg;

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public String getMessage() {
        return errCode + ": " + errMsg;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("errCode", errCode);
            json.put("errMsg", errMsg);
        } catch (JSONException e) {
            return json;
        }
        return json;
    }
}
