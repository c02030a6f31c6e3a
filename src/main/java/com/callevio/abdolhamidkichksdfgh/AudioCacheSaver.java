/*
 * Takes the parcelled map and the file name from the intent, writes JSON to name.tmp in
 * app-private storage, then renames it over the real file. The reply starts as ERROR and becomes
 * SAVED only when the rename succeeds; it carries the file name back.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map it is given to a cache file in app-private storage, through a temporary file so
 * a failed save leaves the previous one, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.callevio.abdolhamidkichksdfgh.extra.AUDIO_CACHE");
        Intent reply = new Intent("com.callevio.abdolhamidkichksdfgh.AudioCacheSaver.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME", fileName);
        File temp = getFileStreamPath(fileName + ".tmp");
        try {
            // The stream is closed before the rename, so every byte is written first.
            try (OutputStream out = openFileOutput(temp.getName(), MODE_PRIVATE)) {
                map.write(out);
            }
            if (temp.renameTo(getFileStreamPath(fileName))) {
                reply.setAction("com.callevio.abdolhamidkichksdfgh.AudioCacheSaver.broadcast.SAVED");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // After a successful rename the temp file no longer exists, so this only clears what a
            // failed write or rename left behind.
            temp.delete();
        }
        sendBroadcast(reply);
    }
}
