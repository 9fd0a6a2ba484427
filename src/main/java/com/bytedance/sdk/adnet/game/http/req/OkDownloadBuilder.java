/*
 * Downloads an HTTP response body into a local file, either blocking or through callbacks. Both
 * paths run the request through the base builder's response methods as a GET with common params
 * turned off, delete any file already at the target path, then stream the body into it. The
 * blocking form returns a NetResponse carrying the File. The callback form copies bytes on a new
 * background thread and posts progress, success, error and end events to the main looper. A
 * failure while reading the body is reported with code 10004, keeping the HTTP code, message and
 * headers of the original response.
 */
package com.bytedance.sdk.adnet.game.http.req;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.adnet.game.http.cb.NetCallback;
import com.bytedance.sdk.adnet.game.http.cb.NetResponse;
import com.bytedance.sdk.adnet.game.http.req.base.NetBuilder;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Request;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Response;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.ResponseBody;
import com.bytedance.sdk.adnet.game.ok3.okio.BufferedSink;
import com.bytedance.sdk.adnet.game.ok3.okio.BufferedSource;
import com.bytedance.sdk.adnet.game.ok3.okio.Okio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class OkDownloadBuilder extends NetBuilder<OkDownloadBuilder> {

    /**
     * Common params are disabled at construction for every download builder.
     */
    public OkDownloadBuilder() {
        enableCommonParam(false);
    }

    @Override
    protected void configureRequest(Request.Builder builder) {
        // The request always goes out as GET, whatever label method() returns.
        builder.get();
    }

    @Override
    public String method() {
        // Only a label for this builder; the HTTP verb itself is set in configureRequest.
        return "DOWNLOAD";
    }

    /**
     * Runs on the caller's thread. Any result other than code 10000 is passed straight back as an
     * error with its own code, message and error, and nothing is written.
     */
    public NetResponse<File, OkDownloadBuilder> download(final File file) {
        if(file.exists()){
            file.delete();
        }
        NetResponse<Response, OkDownloadBuilder> resp = response();
        NetResponse<File, OkDownloadBuilder> result;
        if(resp.code != 10000){
            return NetResponse.error(resp.httpCode, resp.httpMessage, resp.httpBody, resp.code, resp.message, resp.error, resp.headers, resp.request);
        }
        ResponseBody body = resp.data.body();

        BufferedSource source = null;
        BufferedSink sink = null;
        try{
            source = body.source();
            // Opening the sink creates the file at the path just cleared above.
            sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(source);
            // The last buffered bytes are written here, so a failure to write them is an error.
            sink.flush();
            result = NetResponse.success(resp.httpCode, resp.httpMessage, resp.httpBody, resp.code, resp.message, file, resp.headers, resp.request);
        }catch (Throwable t){
            // Any throwable from opening, copying or flushing becomes code 10004, while the HTTP
            // fields still come from the original response.
            result = NetResponse.error(resp.httpCode, resp.httpMessage, resp.httpBody, 10004, "Network error when parse body", t, resp.headers, resp.request);
        }finally {
            // The sink is closed before the source, each in its own try, so a failure closing one
            // still lets the other close.
            if (sink != null) {
                try {
                    sink.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (source != null) {
                try {
                    source.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * The callback may be null; the download still runs, but no events are delivered. The handler
     * is bound to the main looper, so every event raised from the copying thread reaches the
     * callback on the main thread.
     */
    public void download(final File file, final NetCallback<File, OkDownloadBuilder> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        response(new NetCallback<Response, OkDownloadBuilder>(){
            @Override
            public void onNetStart(OkDownloadBuilder builder) {
                super.onNetStart(builder);
                if(callback != null){
                    callback.onNetStart(builder);
                }
            }

            @Override
            public void onNetSuccess(final OkDownloadBuilder builder, final NetResponse<Response, OkDownloadBuilder> response) {
                super.onNetSuccess(builder, response);
                // The body is read on a fresh thread so the copy does not block the thread that
                // delivered onNetSuccess.
                new Thread(){
                    @Override
                    public void run() {
                        if(file.exists()){
                            file.delete();
                        }
                        long total = 0;
                        long current = 0;
                        InputStream in = null;
                        FileOutputStream out = null;
                        try{
                            total = response.data.body().contentLength();
                            in = response.data.body().byteStream();
                            out = new FileOutputStream(file);
                            // A 1 MiB buffer; each read posts one progress event. For example, if
                            // reads return full buffers for a 2,621,440-byte body, progress goes
                            // 0.4, 0.8 and then 1.0.
                            byte[] bytes = new byte[1 * 1024 * 1024];
                            int len = -1;
                            while ((len = in.read(bytes)) != -1) {
                                out.write(bytes, 0, len);
                                current += len;
                                dispatchProgress(builder, current, total, current * 1.0f / total);
                            }
                            out.flush();
                            // Success is posted only after flush, so the callback sees a file
                            // holding every byte read; onNetEnd follows in the same runnable.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(callback != null){
                                        callback.onNetSuccess(builder, NetResponse.success(response.httpCode, response.httpMessage, response.httpBody, response.code, response.message, file, response.headers, builder));
                                        callback.onNetEnd(builder);
                                    }
                                }
                            });
                        }catch (final Throwable t){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(callback != null){
                                        callback.onNetError(builder, NetResponse.error(response.httpCode, response.httpMessage, response.httpBody, 10004, "Network error when parse body", t, response.headers, builder));
                                        callback.onNetEnd(builder);
                                    }
                                }
                            });
                        }finally {
                            // Streams are closed on the copying thread, which can happen before
                            // the posted callbacks run.
                            if(in != null){
                                try{in.close();}catch (Throwable throwable){throwable.printStackTrace();}
                            }
                            if(out != null){
                                try{out.close();}catch (Throwable throwable){throwable.printStackTrace();}
                            }

                        }

                    }
                }.start();
            }

            @Override
            public void onNetError(OkDownloadBuilder builder, NetResponse<Response, OkDownloadBuilder> response) {
                super.onNetError(builder, response);
                if(callback != null){
                    // Request failures are re-wrapped so the caller's response type is File, then
                    // onNetEnd is called at once.
                    callback.onNetError(builder, NetResponse.error(response.httpCode, response.httpMessage, response.httpBody, response.code, response.message, response.error, response.headers, builder));
                    callback.onNetEnd(builder);
                }
            }

            @Override
            public void onNetProgress(OkDownloadBuilder builder, float current, float total, float progress) {
                // Only calls super; the progress the caller sees comes from dispatchProgress.
                super.onNetProgress(builder, current, total, progress);
            }

            @Override
            public void onNetEnd(OkDownloadBuilder builder) {
                super.onNetEnd(builder);
            }

            // Posts each progress value to the main looper and drops it when no callback was
            // given.
            private void dispatchProgress(final OkDownloadBuilder builder, final float position, final float total, final float progress) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onNetProgress(builder, position, total, progress);
                        }
                    }
                });
            }
        });
    }

}
