/*
 * Each request runs on the IntentService worker thread. onHandleIntent picks the target folder and
 * MediaStore flag from the type and builds the new row. It then takes a source stream from open,
 * copies it into the row, makes that row the default and broadcasts the outcome.
 */
package net.mivorio.dev260045.app804495;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE is
 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM): it copies the item's audio
 * (an asset under AUDIO_FOLDER, a downloaded copy or the web file) into the shared Ringtones,
 * Notifications or Alarms folder through MediaStore and sets it through RingtoneManager. It
 * answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra key and broadcast action starts with this prefix, e.g. the success action is
     * PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "net.mivorio.dev260045.app804495.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any type other than notification or alarm keeps the
        // Ringtones folder and IS_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
        }

        // The file keeps the last segment of the item's uri, e.g. "sounds/bell.mp3" gives
        // "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
        values.put(column, true);
        // From Android 10 MediaStore places the file by a relative folder; before that it takes an
        // absolute path, so the public folder is made first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }

        String result = "RINGTONE_SET";
        // The source is opened before the row is inserted, so a source that cannot be opened adds
        // no row.
        try (InputStream in = open(item, folder))
        {
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A refused insert is turned into an IOException so it ends as ERROR.
            if (uri == null)
                throw new IOException("MediaStore did not take " + name);
            try (OutputStream out = getContentResolver().openOutputStream(uri))
            {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            // Runs only after the copy's output stream is closed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException | SecurityException e)
        {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Prefers the bundled asset, then a cached download, then the web file; an asset path is
     * folder plus item uri, e.g. "audio/bell.mp3".
     */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        String cachedPath = AudioService.getCachedPath(item);
        if (item.isAsset())
            return getAssets().open(folder + "/" + item.uri);
        if (cachedPath != null)
            return new FileInputStream(cachedPath);
        return new URL(item.uri).openStream();
    }
}
