/*
 * Builds the request body for builders that send one and hands it to a subclass through
 * attachBody. Callers choose a source with upRequestBody, upString or upJson, upBytes or upFile,
 * or fill form fields and files with param. configureRequest takes an explicit RequestBody first,
 * then string, bytes and file content under the shared media type, and otherwise builds a form or
 * multipart body from the params. When a raw body is used, the params are sent in the URL instead,
 * merged with common params and urlParam. File uploads are wrapped so upload progress reaches
 * notifyProgress, and every setter returns the builder as T for chaining.
 */
package com.bytedance.sdk.adnet.game.http.req.base;

import android.text.TextUtils;

import com.bytedance.sdk.adnet.game.http.NetClient;
import com.bytedance.sdk.adnet.game.http.util.MediaTypes;
import com.bytedance.sdk.adnet.game.http.bean.FileWrapper;
import com.bytedance.sdk.adnet.game.http.cb.NetCallback;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.FormBody;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.MediaType;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.MultipartBody;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Request;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.RequestBody;
import com.bytedance.sdk.adnet.game.ok3.okio.Buffer;
import com.bytedance.sdk.adnet.game.ok3.okio.BufferedSink;
import com.bytedance.sdk.adnet.game.ok3.okio.ForwardingSink;
import com.bytedance.sdk.adnet.game.ok3.okio.Okio;
import com.bytedance.sdk.adnet.game.ok3.okio.Sink;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NetBodyBuilder<T extends NetBodyBuilder> extends NetBuilder<T> {

    /**
     * Set by upRequestBody; when non-null it is sent as is and wins over every other source.
     */
    private RequestBody requestBody;
    /**
     * Shared by upString, upBytes and upFile, so the last call sets the type while the content is
     * still chosen in the order string, bytes, file. For example, upString("a") followed by
     * upBytes(b, X) sends "a" with type X.
     */
    private MediaType mediaType;
    private boolean gzipEnabled = false;
    private boolean forceMultipart = false;
    /**
     * Plain text fields, sent in the body or in the URL depending on whether a raw body was
     * chosen.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * One file per field name; adding the same name again replaces the earlier file.
     */
    private Map<String, FileWrapper> singleFiles = new HashMap<>();
    /**
     * A list of files per field name, each sent as its own part under that same name.
     */
    private Map<String, List<FileWrapper>> multiFiles = new HashMap<>();
    private String stringContent;
    private byte[] bytesContent;
    private File fileContent;


    /**
     * The callback's builder argument is ignored; CountingSink passes null there, and only the
     * numbers are forwarded to notifyProgress.
     */
    private final RequestBody wrapProgress(RequestBody body){
        return new ProgressRequestBody(body, new NetCallback(){
            @Override
            public void onNetProgress(NetBuilder builder, float current, float total, float progress) {
                super.onNetProgress(builder, current, total, progress);
                notifyProgress(current, total, progress);
            }
        });
    }

    /**
     * Form encoding is used only when there are no files and multipart is not forced. In both
     * cases common params go in first and request params after, so a request param replaces a
     * common one with the same key. HashMap iteration means field order differs from the order
     * params were added. A key whose value is null is left out, as a field cannot hold null.
     */
    private RequestBody buildBody(Map<String, String> params, Map<String, FileWrapper> singleFiles, Map<String, List<FileWrapper>> multiFiles, boolean forceMultipart) {
        RequestBody body;
        if(singleFiles.isEmpty() && multiFiles.isEmpty() && !forceMultipart){
            FormBody.Builder builder = new FormBody.Builder();
            Map<String, String> mergeParams = new HashMap<>();
            if(enableCommonParam()){
                Map<String, String> commonParams = NetClient.getInstance().commonParams();
                if(commonParams != null && !commonParams.isEmpty()){
                    Set<Map.Entry<String, String>> entries = commonParams.entrySet();
                    for(Map.Entry<String, String> entry : entries){
                        if(entry != null){
                            mergeParams.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            for(String key : params.keySet()){
                mergeParams.put(key, params.get(key));
            }
            if(!mergeParams.isEmpty()){
                Iterator<String> iterator = mergeParams.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (mergeParams.get(key) != null) {
                        builder.add(key, mergeParams.get(key));
                    }
                }
            }
            body = builder.build();
        }else{
            // FORM gives the multipart/form-data type.
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            Map<String, String> mergeParams = new HashMap<>();
            if(enableCommonParam()){
                Map<String, String> commonParams = NetClient.getInstance().commonParams();
                if(commonParams != null && !commonParams.isEmpty()){
                    Set<Map.Entry<String, String>> entries = commonParams.entrySet();
                    for(Map.Entry<String, String> entry : entries){
                        if(entry != null){
                            mergeParams.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            if(!params.isEmpty()){
                Set<Map.Entry<String, String>> entries = params.entrySet();
                for(Map.Entry<String, String> entry : entries){
                    if(entry != null){
                        mergeParams.put(entry.getKey(), entry.getValue());
                    }
                }
            }

            if(!mergeParams.isEmpty()){
                Iterator<String> iterator = mergeParams.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (mergeParams.get(key) != null) {
                        builder.addFormDataPart(key, mergeParams.get(key));
                    }
                }
            }
            // Each single file becomes a part using its wrapper's content type and file name;
            // param only stores non-null files here.
            Set<Map.Entry<String, FileWrapper>> entries = singleFiles.entrySet();
            for (Map.Entry<String, FileWrapper> entry : entries) {
                FileWrapper fileWrapper = entry.getValue();
                RequestBody fileBody = RequestBody.create(fileWrapper.contentType, fileWrapper.file);
                builder.addFormDataPart(entry.getKey(), fileWrapper.fileName, fileBody);
            }

            Set<Map.Entry<String, List<FileWrapper>>> multi = multiFiles.entrySet();
            for (Map.Entry<String, List<FileWrapper>> entry : multi) {
                String formName = entry.getKey();
                List<FileWrapper> fileWrappers = entry.getValue();
                // Entries with an empty field name or an empty list add no parts, and null items
                // in a list are skipped.
                if (!TextUtils.isEmpty(formName) && fileWrappers != null && fileWrappers.size() > 0) {
                    for (FileWrapper fileWrapper : fileWrappers) {
                        if (fileWrapper != null) {
                            RequestBody fileBody = RequestBody.create(fileWrapper.contentType, fileWrapper.file);
                            builder.addFormDataPart(formName, fileWrapper.fileName, fileBody);
                        }
                    }
                }
            }
            body = builder.build();
        }
        return body;
    }

    @Override
    protected void configureRequest(Request.Builder builder) {
        // The only gzip effect here is the h_gzip_control header set to "1".
        if(gzipEnabled){
            builder.header("h_gzip_control", "1");
        }
        RequestBody body = null;

        if(requestBody != null){
            body = requestBody;
        }else if(mediaType != null){
            // An empty string counts as no string, so bytes or a file are tried next.
            if(!TextUtils.isEmpty(stringContent)){
                body = RequestBody.create(mediaType, stringContent);
            }else if(bytesContent != null){
                body = RequestBody.create(mediaType, bytesContent);
            }else if(fileContent != null){
                body = RequestBody.create(mediaType, fileContent);
                // Only file content gets the progress wrapper; strings, bytes and an explicit
                // RequestBody do not.
                body = wrapProgress(body);
            }
        }
        // Body is still null when no raw source was set, or when a media type was set but all
        // content fields are empty, for example after upFile(null, type).
        if(body == null){
            body = buildBody(params, singleFiles, multiFiles, forceMultipart);
            // Progress is wrapped only when single files are present; a body holding only
            // multi-file lists or plain fields is sent unwrapped.
            if(!singleFiles.isEmpty()){
                body = wrapProgress(body);
            }
        }else{
            // With a raw body the params move into the URL. Maps merge in the order common params,
            // urlParam, then param, so later ones win: common a=1, urlParam a=2 and param a=3
            // gives a=3.
            String url = url();
            Map<String, String> urlParams = new HashMap<>();
            if(enableCommonParam()){
                Map<String, String> commonParams = NetClient.getInstance().commonParams();
                if(commonParams != null && !commonParams.isEmpty()){
                    Set<String> keys = commonParams.keySet();
                    for(String key : keys){
                        urlParams.put(key, commonParams.get(key));
                    }
                }
            }
            Map<String, String> urlParam = urlParam();
            Map<String, String> param = param();
            if(urlParam != null && !urlParam.isEmpty()){
                Set<String> keys = urlParam.keySet();
                for(String key : keys){
                    urlParams.put(key, urlParam.get(key));
                }
            }
            if(param != null && !param.isEmpty()){
                Set<String> keys = param.keySet();
                for(String key : keys){
                    urlParams.put(key, param.get(key));
                }
            }
            // The merged map and the base URL go to appendParams, and its result replaces the
            // request URL.
            url = appendParams(url, urlParams);
            builder.url(url);
        }
        // Both branches end here, so the subclass always receives a non-null body.
        attachBody(builder, body);
    }

    /**
     * Subclasses put the finished body on the request builder.
     */
    protected abstract void attachBody(Request.Builder builder, RequestBody body);

    /**
     * Returns this cast unchecked to T, which relies on T being the concrete subclass's own type.
     */
    public T enableGzip(boolean gzip) {
        gzipEnabled = gzip;
        return (T)this;
    }

    /**
     * Returns the live map, so changes made through it reach the next build.
     */
    public Map<String, FileWrapper> fileParam() {
        return singleFiles;
    }

    public Map<String, List<FileWrapper>> fileParams() {
        return multiFiles;
    }

    public T forceMultipart(boolean flag) {
        forceMultipart = flag;
        return (T)this;
    }

    public boolean isEnableGzip() {
        return gzipEnabled;
    }

    public boolean isForceMultipart() {
        return forceMultipart;
    }

    /**
     * Numbers are stored as text by string concatenation, so 1.5 becomes "1.5"; a null or empty
     * key is ignored and an existing key is overwritten.
     */
    public T param(String param, double value) {
        if(!TextUtils.isEmpty(param)){
            params.put(param, value + "");
        }
        return (T)this;
    }

    public T param(String param, float value) {
        if(!TextUtils.isEmpty(param)){
            params.put(param, value + "");
        }
        return (T)this;
    }

    public T param(String param, int value) {
        if(!TextUtils.isEmpty(param)){
            params.put(param, value + "");
        }
        return (T)this;
    }

    public T param(String param, long value) {
        if(!TextUtils.isEmpty(param)){
            params.put(param, value + "");
        }
        return (T)this;
    }

    /**
     * A null file is ignored, leaving any earlier file under that name in place.
     */
    public T param(String param, File value) {
        if(!TextUtils.isEmpty(param) && value != null){
            FileWrapper fileWrapper = new FileWrapper(value);
            singleFiles.put(param, fileWrapper);
        }
        return (T)this;
    }

    public T param(String param, File value, MediaType contentType) {
        if(!TextUtils.isEmpty(param) && value != null){
            FileWrapper fileWrapper = new FileWrapper(value, contentType);
            singleFiles.put(param, fileWrapper);
        }
        return (T)this;
    }

    /**
     * A null value is stored, but the form and multipart builders skip it.
     */
    public T param(String param, String value) {
        if(!TextUtils.isEmpty(param)){
            params.put(param, value);
        }
        return (T)this;
    }

    /**
     * Null items are dropped; a list holding only nulls adds nothing, and otherwise the list
     * replaces any earlier list under that name.
     */
    public T param(String param, List<File> value) {
        if(!TextUtils.isEmpty(param) && value != null && value.size() > 0){
            List<FileWrapper> fileList = new ArrayList<>();
            for (File item : value) {
                if (item != null) {
                    fileList.add(new FileWrapper(item));
                }
            }
            if (fileList.size() > 0) {
                multiFiles.put(param, fileList);
            }
        }
        return (T)this;
    }

    public T param(String param, boolean value) {
        if(!TextUtils.isEmpty(param)){
            params.put(param, value + "");
        }
        return (T)this;
    }

    public Map<String, String> param() {
        return params;
    }

    /**
     * Defaults the type to MediaTypes.STREAM.
     */
    public T upBytes(byte[] value) {
        return upBytes(value, MediaTypes.STREAM);
    }

    public T upBytes(byte[] value, MediaType contentType) {
        bytesContent = value;
        mediaType = contentType;
        return (T)this;
    }

    public byte[] upBytes() {
        return bytesContent;
    }

    /**
     * The type is guessed from the file name; a null file leaves all state unchanged, whereas
     * upFile(null, type) clears the file and sets the type.
     */
    public T upFile(File value) {
        return (value != null)?upFile(value, MediaTypes.guessMediaType(value.getName())):(T)this;
    }

    public T upFile(File value, MediaType contentType) {
        fileContent = value;
        mediaType = contentType;
        return (T)this;
    }

    public File upFile() {
        return fileContent;
    }

    /**
     * JSON is kept in the same field as upString, so upJson() and upString() return the same
     * value.
     */
    public T upJson(String json){
        return upString(json, MediaTypes.JSON);
    }

    /**
     * A null array or object leaves the builder unchanged.
     */
    public T upJson(JSONArray value) {
        return (value != null)?upJson(value.toString()):(T)this;
    }

    public T upJson(JSONObject value) {
        return (value != null)?upJson(value.toString()):(T)this;
    }

    public String upJson() {
        return stringContent;
    }

    public T upRequestBody(RequestBody body) {
        this.requestBody = body;
        return (T)this;
    }

    public RequestBody upRequestBody() {
        return this.requestBody;
    }

    public T upString(String value) {
        return upString(value, MediaTypes.TEXT);
    }

    public T upString(String value, MediaType contentType) {
        stringContent = value;
        mediaType = contentType;
        return (T)this;
    }

    public String upString() {
        return stringContent;
    }

    /**
     * Wraps another RequestBody, passing through its type and length while counting the bytes
     * written.
     */
    static final class ProgressRequestBody extends RequestBody {
        ProgressRequestBody(RequestBody origin, NetCallback callback) {
            this.delegate = origin;
            this.callback = callback;
        }

        private RequestBody delegate;
        private NetCallback callback;

        @Override
        public long contentLength() throws IOException {
            // Any throwable from the wrapped length falls back to RequestBody's default of -1,
            // which later turns off progress reports.
            try {
                return delegate.contentLength();
            } catch (Throwable t) {
                return super.contentLength();
            }
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // A new counting sink is made on each writeTo, so a repeated write starts counting at
            // zero. The flush pushes buffered bytes to the real sink before returning.
            BufferedSink wrapper = Okio.buffer(new CountingSink(sink, callback, contentLength()));
            delegate.writeTo(wrapper);
            wrapper.flush();
        }

        private static final class CountingSink extends ForwardingSink{
            long bytesWritten;
            long totalLength;
            NetCallback callback;

            CountingSink(Sink delegate, NetCallback callback, long length) {
                super(delegate);
                bytesWritten = 0;
                this.callback = callback;
                totalLength = length;
            }
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // The count grows before the bytes are forwarded, so progress is reported for each
                // chunk as it starts. With a total of 1000 and writes of 400 then 600, progress
                // goes 0.4 then 1.0.
                bytesWritten += byteCount;
                // No report is made when the length is unknown or zero.
                if(callback != null && bytesWritten > 0 && totalLength > 0){
                    callback.onNetProgress(null, bytesWritten, totalLength, bytesWritten * 1.0f / totalLength);
                }
                super.write(source, byteCount);
            }
        }
    }
}
