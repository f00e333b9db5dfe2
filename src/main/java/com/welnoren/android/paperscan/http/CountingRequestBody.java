/*
 * Streams a file into an OkHttp request in chunks and calls the listener after each chunk with the
 * running byte total, so callers can show upload progress against contentLength.
 */
package com.welnoren.android.paperscan.http;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A file request body that reports the bytes written so far to its listener.
 */
public class CountingRequestBody extends RequestBody {
    private static final int SEGMENT_SIZE = 8192;
    private final File file;
    private final MediaType contentType;
    private final ProgressListener listener;

    public CountingRequestBody(File file, String contentType, ProgressListener listener) {
        this.file = file;
        this.contentType = MediaType.parse(contentType);
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        try (Source source = Okio.source(file)) {
            long total = 0;
            long read;
            // Each read moves at most 8192 bytes into the sink's buffer, and the flush passes them
            // on before the listener hears of them; a 20000-byte file typically reports 8192,
            // 16384, then 20000.
            while ((read = source.read(sink.getBuffer(), SEGMENT_SIZE)) != -1) {
                total += read;
                sink.flush();
                listener.transferred(this, total);
            }
        }
    }

    public interface ProgressListener {
        void transferred(CountingRequestBody requestBody, long num);
    }
}
