/*
 * Each request runs on the worker thread in three stages: an early check of TO_PATH, then an HTTP
 * GET whose status and type are checked before any byte is written, then a copy loop that polls
 * cancelled between reads. Progress extras are put on the request intent itself, so every later
 * broadcast for it carries the last values. A failure or a cancellation deletes the file at
 * TO_PATH.
 */
package com.lanvelin.laguminang;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time. It sends ACCEPT_HEADER as the
 * Accept header and refuses a reply whose type is in UNACCEPTABLE_MIME_TYPES. It broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) at most twice a second, then DOWNLOADED,
 * ERROR (ERROR_MESSAGE), or CANCELLED when it is stopped first. Without OVERWRITE a file already
 * at TO_PATH counts as downloaded.
 */
public class FileDownloader extends AudioCacheWorker {
    private static final String EXTRA_PREFIX = "com.lanvelin.laguminang.extra.";

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Without OVERWRITE, an existing file counts as downloaded whatever its contents, and no
        // connection is made.
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x" is
            // checked as "audio/mpeg". The comparison is exact and case-sensitive.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLength();
            long done = 0;
            // Zero makes the first chunk always report progress; after that PROGRESS goes out at
            // most once per 500 ms.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Polled before each write, so a stop is noticed after at most one more read
                    // of up to 8192 bytes, or once a blocked read returns.
                    if (cancelled) break;
                    out.write(buffer, 0, count);
                    done += count;
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        intent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                        intent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        broadcast("PROGRESS", intent);
                    }
                }
            }
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Also runs when the connection or status check fails, so with OVERWRITE an earlier
            // file at TO_PATH is deleted too. ERROR_MESSAGE holds the exception's toString.
            file.delete();
            intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString());
            broadcast("ERROR", intent);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
