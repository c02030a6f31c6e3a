/*
 * Runs on the IntentService worker thread. It reads the named file into an AudioCacheMap and
 * broadcasts the result with the file name echoed back, so receivers can match a reply to its
 * request.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from app-private storage and broadcasts the map as LOADED. A file that does
 * not exist yet loads as an empty map; an unreadable one gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.callevio.abdolhamidkichksdfgh.extra.FILENAME", fileName);
        AudioCacheMap map;
        // FileNotFoundException is caught before IOException, which it extends, so a missing file
        // becomes an empty map rather than an error.
        try (InputStream in = openFileInput(fileName)) {
            map = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException e) {
            // null marks a failed read or parse; read wraps JSON errors as IOException, so they
            // land here too.
            map = null;
        }
        if (map != null) {
            reply.setAction("com.callevio.abdolhamidkichksdfgh.AudioCacheLoader.broadcast.LOADED");
            reply.putExtra("com.callevio.abdolhamidkichksdfgh.extra.AUDIO_CACHE", map);
        } else {
            reply.setAction("com.callevio.abdolhamidkichksdfgh.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
