/*
 * Stand-in for OkGo's FileCallback (com.lzy.okgo), which is not served: saves the response body in a folder,
 * under the given name or else the URL's last path segment, reporting download progress.
 */
package com.lzy.okgo.callback;

import android.os.Handler;
import android.text.TextUtils;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileCallback implements Callback<File> {

    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(okhttp3.Response response, Handler main) throws Throwable {
        String name = destFileName;
        if (TextUtils.isEmpty(name)) {
            java.util.List<String> segments = response.request().url().pathSegments();
            name = segments.isEmpty() || segments.get(segments.size() - 1).isEmpty()
                    ? "download" : segments.get(segments.size() - 1);
        }
        File dir = new File(destFileDir);
        IOUtils.createFolder(dir);
        File file = new File(dir, name);
        final Progress progress = new Progress();
        progress.totalSize = response.body().contentLength();
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                progress.currentSize += len;
                final Progress now = progress.copy();
                // Progress is posted after every chunk read, with no rate limit, whereas OkGo
                // throttles its progress refresh.
                main.post(() -> downloadProgress(now));
            }
        }
        return file;
    }

    @Override
    public void downloadProgress(Progress progress) {
    }

    @Override
    public void onError(Response<File> response) {
    }
}
