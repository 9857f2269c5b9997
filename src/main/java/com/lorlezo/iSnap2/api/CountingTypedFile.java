package com.lorlezo.iSnap2.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit.mime.TypedFile;

/**
 * Retrofit 1 file part that reports how many bytes went out. The listener is called on the thread
 * writing the request, once per chunk.
 */
public class CountingTypedFile extends TypedFile {

    private static final int BUFFER_SIZE = 4096;

    private final ProgressListener listener;

    /**
     * Called after each chunk of the file is written to the request.
     */
    @FunctionalInterface
    public interface ProgressListener {

        /**
         * @param totalSent bytes written so far
         * @param total     size of the file in bytes
         */
        void transferred(long totalSent, long total);
    }

    /**
     * @param mimeType for example "image/jpeg"
     * @param file     the file to send
     * @param listener progress listener, may be null
     */
    public CountingTypedFile(String mimeType, File file, ProgressListener listener) {
        super(mimeType, file);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = length();
        long totalSent = 0;

        try (InputStream in = new FileInputStream(file())) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                totalSent += read;
                if (listener != null) {
                    listener.transferred(totalSent, total);
                }
            }
        }
    }
}
