/*
 * Runs on the IntentService worker thread. It reads the item, asset folder and sound type from the
 * intent, builds MediaStore columns that flag the chosen kind, writes the audio through copy into
 * the public folder for that kind, and makes the new entry the system default. Any IOException or
 * RuntimeException along the way, a null item included, leads to the ERROR broadcast instead. Both
 * broadcasts carry the sound type. The toast is posted to the main looper rather than shown from
 * the worker thread.
 */
package com.callevio.abdolhamidkichksdfgh;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone (type 1), notification sound (2) or alarm sound (4): copies its
 * audio (asset, cached file or remote file) to public storage, adds it to the MediaStore and makes
 * it the default. It broadcasts RINGTONE_SET or ERROR and tells the user the outcome itself.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for every extra and action name; for example, NS + "ERROR" is the error broadcast's
     * action.
     */
    private static final String NS = "com.callevio.abdolhamidkichksdfgh.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(NS + "AUDIO_ITEM");
        String folder = intent.getStringExtra(NS + "AUDIO_FOLDER");
        // A missing extra means TYPE_RINGTONE. Any value other than 2 or 4 gets the ringtone name
        // and folder, while each IS_ flag below is set only for its exact value.
        int type = intent.getIntExtra(NS + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String soundName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(NS + "RINGTONE_TYPE", type);
        String message;
        try {
            String folderName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The last path segment names the file, so "sounds/bell.mp3" gives "bell.mp3"; a uri
            // with no '/' is used whole, because lastIndexOf returns -1 and the substring starts
            // at 0.
            String fileName = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // Only a name ending in ".wav" is labelled audio/x-wav; every other name is labelled
            // audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, fileName.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            // From Android 10 the MediaStore writes the file; before, the app writes it and
            // registers its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH places the entry in the public folder for its kind, for example
                // Environment.DIRECTORY_ALARMS for type 4.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri means no row was created, so there is nothing to write the audio
                // into.
                if (uri == null) {
                    throw new IOException("MediaStore refused " + fileName);
                }
                copy(item, folder, getContentResolver().openOutputStream(uri));
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(folderName);
                // The mkdirs result is not checked; if the folder cannot be made, FileOutputStream
                // throws an IOException, which the catch below handles.
                directory.mkdirs();
                File sound = new File(directory, fileName);
                // The file is written before its row is inserted, so the registered path points at
                // the complete audio.
                copy(item, folder, new FileOutputStream(sound));
                values.put(MediaStore.MediaColumns.DATA, sound.getPath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getPath()), values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + sound.getPath());
                }
            }
            // Writing the default needs the write-settings permission. A refusal surfaces as a
            // SecurityException, which is a RuntimeException and so reaches the error branch.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(NS + "RINGTONE_SET");
            message = getString(R.string.sound_set, item.title, soundName);
        } catch (IOException | RuntimeException e) {
            message = getString(R.string.unable_to_set_sound, soundName);
            result.setAction(NS + "ERROR");
            result.putExtra(NS + "ERROR_MESSAGE", message);
        }
        sendBroadcast(result);
        // message is assigned in both the try and the catch, so it is not effectively final; this
        // final copy is what the Runnable captures.
        final String toast = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Copies the track's audio: from the assets, from the audio cache when its file is there, or from its server. */
    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        // The cache path is computed for every item but is consulted only for items that are not
        // assets.
        File cached = new File(new AudioCacheMap().createPath(item.uri));
        // Declaring target as a resource closes it on every path, even when opening the input
        // throws.
        try (OutputStream out = target;
             InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                     : cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream()) {
            // The loop copies 8192-byte chunks until read returns -1; passing count to write keeps
            // a short last chunk from writing stale bytes.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
