/*
 * Holds one file to upload; the fields are public and may be changed after construction.
 */
package com.bytedance.sdk.adnet.game.http.bean;

import com.bytedance.sdk.adnet.game.http.util.MediaTypes;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.MediaType;

import java.io.File;

/**
 * A file to upload as a multipart part, with the name and media type that the part carries.
 */
public class FileWrapper {
    public File file;
    public String fileName;
    public MediaType contentType;

    public FileWrapper(File file) {
        // The type is guessed from the extension, and an unknown extension gives STREAM.
        this(file, MediaTypes.guessMediaType(file.getName()));
    }

    public FileWrapper(File file, MediaType contentType) {
        this.file = file;
        // fileName always starts as the file's own name, without its directory path.
        this.fileName = file.getName();
        this.contentType = contentType;
    }
}
