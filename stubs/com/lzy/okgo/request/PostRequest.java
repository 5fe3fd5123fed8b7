/*
 * Stand-in for OkGo's PostRequest (com.lzy.okgo), which is not served: a JSON POST through the served OkHttp.
 */
package com.lzy.okgo.request;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PostRequest<T> {

    private final OkHttpClient client;
    private final String url;
    private RequestBody body = RequestBody.create(null, new byte[0]);

    public PostRequest(OkHttpClient client, String url) {
        this.client = client;
        this.url = url;
    }

    public PostRequest<T> upJson(JSONObject json) {
        body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        return this;
    }

    /** Runs the request on this thread. */
    public Response execute() throws IOException {
        return client.newCall(new Request.Builder().url(url).post(body).build()).execute();
    }
}
