/*
 * Runs download requests one after another on a single worker thread, while a cancel is handled at
 * once on the thread that delivers it. onStartCommand counts each queued request in queued; each
 * finished job decrements the count, and stopWhenIdle stops the service with the newest start id
 * once the count is zero. The cancelled set and the volatile runningUri and connection pair are
 * shared by both threads. A cancel marks the uri and disconnects its open connection, and download
 * and fetch check the mark between steps and inside the copy loop.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one at a time and reports each as DOWNLOADING, then DOWNLOADED, CANCELLED or
 * ERROR. A CANCEL is handled as it arrives, outside the queue, so it reaches the running download.
 * A file is written beside its target and renamed only when complete.
 */
public class FileDownloader extends Service {
    /**
     * Prefix of every extra key read from requests and put on broadcasts; a key is this prefix
     * plus a name such as FROM_URI or TO_PATH.
     */
    private static final String EXTRA = "com.callevio.abdolhamidkichksdfgh.extra.";
    /**
     * Prefix of the broadcast actions; the state name, such as DOWNLOADING or ERROR, is appended
     * to it.
     */
    private static final String BROADCAST = "com.callevio.abdolhamidkichksdfgh.FileDownloader.broadcast.";

    /**
     * A single thread, so downloads run strictly in the order their requests arrived.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    /**
     * Uris marked for cancel. It is synchronized because the main thread adds and the worker
     * removes. Removing a mark consumes it, so one cancel affects one request.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Uri whose connection is open, read by a cancel on another thread to decide whether to
     * disconnect.
     */
    private volatile String runningUri;
    private volatile HttpURLConnection connection;
    /**
     * Requests queued or running, guarded by this; the service stops only when this count reaches
     * zero.
     */
    private int queued;
    /**
     * Newest start id, so stopSelf(lastStartId) does nothing if a later start arrived in the
     * meantime.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        synchronized (this) {
            lastStartId = startId;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A cancel is not queued. It marks the uri and, if that uri is downloading now,
        // disconnects it so the blocked read throws and the worker sees the mark.
        if ("com.callevio.abdolhamidkichksdfgh.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(fromUri);
            HttpURLConnection running = connection;
            if (running != null && fromUri.equals(runningUri)) {
                running.disconnect();
            }
            // A lone cancel with nothing queued still lets the service stop.
            stopWhenIdle();
            return START_NOT_STICKY;
        }
        // A new request clears an earlier cancel for the same uri, so the old mark cannot drop it.
        cancelled.remove(fromUri);
        synchronized (this) {
            queued++;
        }
        queue.execute(new Runnable() {
            @Override
            public void run() {
                // A cancel that arrived while this job waited in the queue is consumed here, and
                // the download is skipped.
                if (!cancelled.remove(fromUri)) {
                    download(intent, fromUri);
                } else {
                    broadcast("CANCELLED", fromUri);
                }
                // The count is decremented before stopWhenIdle, so the last job sees zero.
                synchronized (FileDownloader.this) {
                    queued--;
                }
                stopWhenIdle();
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Synchronized with the counter updates, so the check and stopSelf see one consistent count.
     */
    private synchronized void stopWhenIdle() {
        if (queued == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        // Jobs already submitted still run, and no new ones are accepted.
        queue.shutdown();
        super.onDestroy();
    }

    /**
     * Builds an intent for the given state with the source uri but does not send it; callers add
     * extras and pass it to sendBroadcast.
     */
    private Intent broadcast(String name, String fromUri) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        return intent;
    }

    private void download(Intent request, String fromUri) {
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = request.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File target = new File(toPath);
        // Data goes to toPath.part, so a half-written file never carries the target's name.
        File part = new File(toPath + ".part");
        sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
        try {
            // An existing target is reported as DOWNLOADED without fetching, unless OVERWRITE is
            // set.
            if (!target.exists() || request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                fetch(request, fromUri, part);
                // fetch returns normally when its copy loop stops for a cancel, so the mark is
                // checked here, and removing it consumes it.
                if (cancelled.remove(fromUri)) {
                    part.delete();
                    sendBroadcast(broadcast("CANCELLED", fromUri));
                    return;
                }
                // The rename happens only after a full copy; if it fails, the catch deletes the
                // part file and reports ERROR.
                if (!part.renameTo(target)) {
                    throw new IOException("Cannot write " + toPath);
                }
            }
            sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath).putExtra(EXTRA + "AUTOPLAY", autoplay));
        } catch (IOException e) {
            part.delete();
            // A disconnect caused by a cancel makes fetch throw, so an IOException with a pending
            // mark is reported as CANCELLED, not ERROR.
            if (cancelled.remove(fromUri)) {
                sendBroadcast(broadcast("CANCELLED", fromUri));
            } else {
                sendBroadcast(broadcast("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
            }
        }
    }

    /** Copies the response into part, stopping early when the uri is cancelled. */
    private void fetch(Intent request, String fromUri, File part) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(fromUri).openConnection();
        // Published before any network I/O, so a cancel arriving from now on can disconnect this
        // connection.
        runningUri = fromUri;
        connection = http;
        try {
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                http.setRequestProperty("Accept", accept);
            }
            // getResponseCode connects, and only 2xx is accepted; a 404 throws "HTTP 404 for
            // <uri>".
            int code = http.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            // Media type without parameters: "audio/mpeg; charset=x" becomes "audio/mpeg", and a
            // missing header gives "".
            String type = http.getContentType() == null ? "" : http.getContentType().split(";")[0].trim();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the received type is lowercased, so the refused list must hold lowercase
            // entries to match.
            if (refused != null && refused.contains(type.toLowerCase())) {
                throw new IOException("Unacceptable type " + type + " for " + fromUri);
            }
            // Creates the target's folders, since the part file lives beside the target.
            part.getParentFile().mkdirs();
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // The mark is checked before each read of up to 8192 bytes, and only read, not
                // removed, so download still sees it afterwards.
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } finally {
            // Cleared before disconnecting, so a later cancel cannot reach a finished request's
            // connection.
            connection = null;
            runningUri = null;
            http.disconnect();
        }
    }
}
