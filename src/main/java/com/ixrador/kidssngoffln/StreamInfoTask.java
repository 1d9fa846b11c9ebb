/*
 * Fetches the status page of a live stream's server off the main thread and hands the parsed
 * StreamInfo to the callback on the main thread. Any I/O or runtime failure, and any page
 * StreamInfo.parse rejects, gives StreamInfo.empty() instead, so doInBackground never returns
 * null.
 */
package com.ixrador.kidssngoffln;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the server of a live stream's URI.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    private final StreamInfoTaskCallback callback;

    StreamInfoTask(StreamInfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // Stream servers answer a player with the stream itself, and a browser with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The size is checked before each read, so reading stops within one 4096-byte
                // buffer past 65536 bytes.
                for (int n; page.size() < 65536 && (n = in.read(buffer)) != -1; )
                    page.write(buffer, 0, n);
                StreamInfo info = StreamInfo.parse(page.toString("UTF-8"));
                return info != null ? info : StreamInfo.empty();
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.streamInfoTaskCompleted(info);
    }
}
