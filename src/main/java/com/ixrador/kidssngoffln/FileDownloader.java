/*
 * Downloads one file over HTTP on the IntentService worker thread, writing it to a .part file that
 * is renamed into place only once the body has been read to the end. onStartCommand runs on the
 * main thread and records a cancelled URI in a volatile field. The copy loop in onHandleIntent
 * polls that field between reads. Each outcome is broadcast through result, and error adds a
 * formatted message.
 */
package com.ixrador.kidssngoffln;

import android.app.IntentService;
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
 * Downloads one file over HTTP at a time, from FROM_URI to TO_PATH, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. A CANCEL intent for the URI ends its download.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.ixrador.kidssngoffln.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ixrador.kidssngoffln.FileDownloader.broadcast.";
    /**
     * Holds a single cancelled URI, so a later CANCEL replaces an earlier one. It is volatile
     * because the main thread writes it and the worker reads it.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A CANCEL takes effect here, on the main thread, while the download runs on the worker. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelledUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach the worker queue too, because onStartCommand passes every intent to
        // super; their work was already done there.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ixrador.kidssngoffln.extra.UNACCEPTABLE_MIME_TYPES");
        sendBroadcast(result("DOWNLOADING", fromUri, toPath));
        // The data goes to toPath plus .part, so no partial file sits at toPath; for example,
        // song.mp3 downloads as song.mp3.part.
        File part = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.ixrador.kidssngoffln.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            try {
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                // Keeps only the media type of the Content-Type header: "text/html; charset=UTF-8"
                // gives "text/html". A missing header gives "", which is checked against the
                // unacceptable list like any other type.
                String mimeType = type != null ? type.split(";")[0].trim() : "";
                // Any 4xx or 5xx status fails with the code and reason phrase, for example "404
                // Not Found", before the body is read.
                if (code >= 400) {
                    error(fromUri, toPath, code + " " + connection.getResponseMessage());
                } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                    error(fromUri, toPath, mimeType);
                } else {
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        // The cancel mark is checked before each read, so a cancel ends the copy
                        // at the next 8192-byte buffer.
                        for (int n; !fromUri.equals(cancelledUri) && (n = in.read(buffer)) != -1; )
                            out.write(buffer, 0, n);
                    }
                    // Checked again after the streams close because the loop also stops on cancel;
                    // the partial file is then removed instead of renamed.
                    if (fromUri.equals(cancelledUri)) {
                        part.delete();
                        sendBroadcast(result("CANCELLED", fromUri, toPath));
                    } else if (part.renameTo(new File(toPath))) {
                        sendBroadcast(result("DOWNLOADED", fromUri, toPath).putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay));
                    } else {
                        error(fromUri, toPath, toPath);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // An IOException from the URL, the connection, the read or the write can leave a .part
            // file, so it is deleted here. The exception message becomes the reason.
            part.delete();
            error(fromUri, toPath, e.getMessage());
        }
        // Clears the mark only when it names this URI, so a later request for the same URI can
        // download; a cancel for another URI is kept.
        if (fromUri != null && fromUri.equals(cancelledUri))
            cancelledUri = null;
    }

    private void error(String fromUri, String toPath, String reason) {
        sendBroadcast(result("ERROR", fromUri, toPath).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                getString(R.string.unable_to_download, fromUri, reason)));
    }

    /**
     * The action is BROADCAST plus the outcome, for example ...broadcast.DOWNLOADED. Both paths
     * are attached so receivers can tell downloads apart.
     */
    private Intent result(String what, String fromUri, String toPath) {
        return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri).putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
    }
}
