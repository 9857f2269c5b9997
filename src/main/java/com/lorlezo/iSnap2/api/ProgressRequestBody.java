/*
 * Wraps another request body so an upload reports its progress. Content type and length pass
 * straight through. During writeTo, the inner body writes into a counting sink, and each chunk it
 * forwards is turned into a percentage for the listener and a log line.
 */
package com.lorlezo.iSnap2.api;

import com.lorlezo.iSnap2.utils.Logging;

import java.io.IOException;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

  private UploadCallbacks mListener;

  private final RequestBody requestBody;

  public interface UploadCallbacks {

    void onProgressUpdate(int percentage);
  }

  public ProgressRequestBody(final RequestBody requestBody,
      final UploadCallbacks mListener) {
    this.requestBody = requestBody;
    this.mListener = mListener;
  }

  @Override
  public MediaType contentType() {
    return requestBody.contentType();
  }

  @Override
  public long contentLength() throws IOException {
    return requestBody.contentLength();
  }

  @Override
  public void writeTo(final BufferedSink sink) throws IOException {

    // The flush pushes bytes still held in the wrapper buffer through the counting sink before
    // writeTo returns; without it the last chunk would be neither sent nor counted.
    final BufferedSink bufferedSink = Okio.buffer(sink(sink));
    requestBody.writeTo(bufferedSink);
    bufferedSink.flush();
  }

  private Sink sink(final Sink sink) {

    return new ForwardingSink(sink) {

      long bytesWritten = 0L;
      long contentLength = 0L;

      @Override
      public void write(final Buffer source, final long byteCount) throws IOException {
        super.write(source, byteCount);

        // The length is fetched on the first write and then cached, and it is asked for again only
        // while it reads zero.
        if (contentLength == 0L) {
          contentLength = ProgressRequestBody.this.contentLength();
        }

        bytesWritten += byteCount;
        publishProgress(bytesWritten, contentLength);
      }
    };
  }

  private void publishProgress(final long bytesWritten, final long contentLength) {
    // Scaled to 99, not 100: 512 of 1024 bytes gives 49.5, truncated to 49, and a complete upload
    // reports 99.
    int progress = (int) ((double) bytesWritten / (double) contentLength * 99.0);

    mListener.onProgressUpdate(progress);

    Logging.info(
        "Upload File",
        String.format(
            Locale.getDefault(),
            "Sent %d out of %d. Progress at %d ",
            bytesWritten,
            contentLength,
            progress
        )
    );
  }
}
