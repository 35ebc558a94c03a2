/*
 * Downloads one URL per intent into a file, one intent at a time on the IntentService worker. Each
 * stage is reported by a local broadcast that echoes the request's extras, so receivers can tell
 * requests apart. The HTTP status and content type are checked before the file is opened. The body
 * is then copied in 8 KB reads, with progress broadcasts spaced in time. Stopping the service sets
 * a flag that the copy loop tests before each read.
 */
package br.veldato.CantoCodornaDeNordeste;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into the file TO_PATH, asking for ACCEPT_HEADER and refusing the
 * UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) and
 * then DOWNLOADED, CANCELLED (the service was stopped) or ERROR (ERROR_MESSAGE), each with all of
 * the request's extras. A download that does not end in DOWNLOADED leaves no file.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a download in progress stops at its next loop test.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The path is used as given: a folder it names must already exist, or FileOutputStream
        // throws and the request ends in ERROR.
        File file = new File(intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.TO_PATH"));
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("br.veldato.CantoCodornaDeNordeste.extra.UNACCEPTABLE_MIME_TYPES");
        String accept = intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.ACCEPT_HEADER");
        // Sent before connecting, so receivers hear of the request even when the connection then
        // fails.
        send(event("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("br.veldato.CantoCodornaDeNordeste.extra.FROM_URI")).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Only 200 counts; any other code ends in ERROR, with the code and reason phrase as
            // the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // The type is compared without parameters and in lower case, so "Text/HTML;
            // charset=utf-8" becomes "text/html"; the listed types must be lower case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable type " + type);
            // getContentLength is -1 when the server sends no length, and that -1 is passed on as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long bytes = 0;
            // Zero makes the first chunk always send a progress broadcast.
            long lastProgressMillis = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // The cancelled flag is tested before each read, so a cancel stops the copy within
                // one buffer. Try-with-resources closes both streams before the file is deleted.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most two progress broadcasts a second.
                    if (System.currentTimeMillis() - lastProgressMillis >= 500) {
                        // Example: chunks arriving at 0, 200 and 600 ms after the first send
                        // progress only at 0 and 600. The last bytes may go unreported, since
                        // DOWNLOADED follows without a final PROGRESS.
                        lastProgressMillis = System.currentTimeMillis();
                        send(event("PROGRESS", intent)
                                .putExtra("br.veldato.CantoCodornaDeNordeste.extra.PROGRESS_BYTES", bytes)
                                .putExtra("br.veldato.CantoCodornaDeNordeste.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            if (cancelled) {
                file.delete();
                send(event("CANCELLED", intent));
            } else {
                send(event("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // Also reached for a refused status or type, before the file was opened, so any file
            // already at TO_PATH is removed too.
            file.delete();
            // getMessage can be null, and ERROR_MESSAGE is then null.
            send(event("ERROR", intent).putExtra("br.veldato.CantoCodornaDeNordeste.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Runs on every path, whether the download succeeded, was cancelled or failed.
            if (connection != null)
                connection.disconnect();
        }
    }

    /** A broadcast of the event that carries the request's extras back. */
    private static Intent event(String event, Intent request) {
        Intent intent = new Intent("br.veldato.CantoCodornaDeNordeste.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so each event carries FROM_URI, TO_PATH and
        // any other key the sender set.
        return intent.putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
