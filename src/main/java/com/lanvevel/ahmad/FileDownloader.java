/*
 * Fetches FROM_URI with HttpURLConnection and streams the body into TO_PATH on the worker thread.
 * It broadcasts DOWNLOADING first, then PROGRESS, and ends with DOWNLOADED, CANCELLED or ERROR. A
 * non-2xx code or a MIME type listed in UNACCEPTABLE_MIME_TYPES is reported as an error before the
 * output file is opened. The inherited cancelled flag, set when the service is destroyed, is
 * checked after each buffer is read, and a cancelled or failed transfer deletes the file.
 */
package com.lanvevel.ahmad;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH; the broadcasts carry the request's extras.
 */
public class FileDownloader extends AudioCacheHelperService {
  /**
   * PROGRESS broadcasts during the copy are at least this far apart; the final one after the loop
   * is sent regardless.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 500;

  public FileDownloader() {
    super("FileDownloader", false);
  }

  @Override
  void handle(Intent intent) {
    broadcast("DOWNLOADING", intent);
    File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Integer division keeps only the status class: 200 and 206 give 2 and pass, while 404 gives
      // 4 and is an error.
      if (code / 100 != 2) {
        broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
        return;
      }
      String type = connection.getContentType();
      // Keeps only the media type, so "text/html; charset=utf-8" becomes "text/html"; a missing
      // header gives "", which is compared against the list like any other type.
      String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
      List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(mimeType)) {
        broadcastError(intent, "Unacceptable MIME type: " + mimeType);
        return;
      }
      if (!transfer(connection, file, intent)) {
        // A cancelled copy has already written part of the file, so the file is removed before
        // CANCELLED is reported.
        file.delete();
        broadcast("CANCELLED", intent);
        return;
      }
      broadcast("DOWNLOADED", intent);
    } catch (IOException e) {
      file.delete();
      broadcastError(intent, e.toString());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Copies the response body into the file, broadcasting PROGRESS now and then and at the end.
   * Returns false when cancelled.
   */
  private boolean transfer(HttpURLConnection connection, File file, Intent intent) throws IOException {
    // getContentLength returns -1 when the server sends no length; that -1 goes out as TOTAL_BYTES
    // until the final broadcast.
    long total = connection.getContentLength();
    long bytes = 0;
    long lastProgress = System.currentTimeMillis();
    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
      byte[] buffer = new byte[8192];
      // read returns -1 only at end of stream. Cancellation is seen only when a read returns, so a
      // read that blocks delays it.
      for (int count; (count = in.read(buffer)) >= 0; ) {
        if (cancelled) {
          return false;
        }
        out.write(buffer, 0, count);
        bytes += count;
        // With the 500 ms interval, a copy lasting 1.2 s sends PROGRESS at about 0.5 s and 1.0 s,
        // plus the final one after the loop.
        if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
          lastProgress = System.currentTimeMillis();
          broadcastProgress(intent, bytes, total);
        }
      }
    }
    // The last PROGRESS always has bytes equal to total: for an unknown length (-1), the total
    // becomes the bytes actually read.
    broadcastProgress(intent, bytes, total < 0 ? bytes : total);
    return true;
  }

  private void broadcastProgress(Intent request, long bytes, long total) {
    Intent progress = result("PROGRESS", request);
    progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
    broadcastManager.sendBroadcast(progress);
  }

  private void broadcastError(Intent request, String message) {
    Intent error = result("ERROR", request);
    error.putExtra(EXTRA + "ERROR_MESSAGE", message);
    broadcastManager.sendBroadcast(error);
  }

}
