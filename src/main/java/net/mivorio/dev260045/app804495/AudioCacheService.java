/*
 * Keeps one current AudioCacheMap of audio downloads keyed by source URI and coordinates the
 * worker services that load, save, update and download cache files. Requests arrive through the
 * AudioCacheApi methods, the public methods or intents in onStartCommand, and work goes out as
 * intents to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Their
 * results come back as local broadcasts to the four inner receivers, which update the map and send
 * app-level AudioCache broadcasts. Maps are shared with the workers through the static cacheMaps
 * registry keyed by file name. The change and save timestamps decide when a save is needed, and
 * pendingSaveName, loadingFileName and queuedLoadName make a load of a name wait for that name's
 * save. activeDownloads and pendingDownloads keep the service in the foreground while downloads
 * run.
 */
package net.mivorio.dev260045.app804495;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio cache: downloading, loading, saving and deleting cached audio files.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Link to the current AudioCacheMap
   **/
  AudioCacheMap cacheMap;
  /**
   * Filename of the current cache
   **/
  private String currentFileName = "";
  /**
   * Registered in onCreate and unregistered in onDestroy, like the other three receivers.
   */
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name the loader is working on; loadFile will not start a second load for the same name, and
   * the loader receiver resets it to "" when that load finishes, is cancelled or fails.
   */
  private String loadingFileName;
  /**
   * A load asked for while a save of the same name was in flight; the saver receiver starts it
   * once that save reports SAVED, CANCELLED or ERROR.
   */
  private String queuedLoadName = "";
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name of the save in flight. startSave refuses another save of the same name until the saver
   * receiver resets this to "". It is null until onCreate sets it to "".
   */
  private String pendingSaveName;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Collection of unique cache maps
   **/
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Timestamp of last change logged to cache
   **/
  private long lastChangeTime;
  /**
   * Timestamp of last save performed
   **/
  private long lastSaveTime;
  /**
   * Timestamp at which the save in flight was started
   **/
  private long pendingSaveTime;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Number of files currently being downloaded
   **/
  private int activeDownloads;
  /**
   * Used to repost the download notification with progress while the service is in the foreground.
   */
  private NotificationManager notificationManager;
  /**
   * Built once and reused, so every progress update edits the same notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Keys of downloads started or reported as DOWNLOADING. The set is set back to null whenever it
   * empties, so every reader checks for null first.
   */
  private Set<String> pendingDownloads;

  /**
   * The LocalBroadCastManager
   **/
  LocalBroadcastManager localBroadcastManager;
  /**
   * Optional outside listener that internalStatusListener forwards each status change to when it
   * is non-null.
   */
  private CacheStatusListener listener;

  /**
   * Register an AudioCacheMap with the AudioCacheService
   **/
  public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
    // Null or empty names are ignored. A null map removes the entry, because ConcurrentHashMap
    // rejects null values, so passing null unregisters the name.
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      if (cacheMaps != null) {
        if (cacheMap != null) {
          cacheMaps.put(fileName, cacheMap);
        } else {
          cacheMaps.remove(fileName);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name or before any map has been registered; callers treat
   * null as "no map in memory for this name".
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    AudioCacheMap cacheMap = null;
    if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
      cacheMap = cacheMaps.get(fileName);
    }
    return cacheMap;
  }

  /**
   * Callback used by AudioCacheMap for deleting files
   **/
  private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
    @Override
    public void onDeleted(String key, String path, boolean deleted) {
      // Called by AudioCacheMap after it tries a delete: success sends DELETED with the key and
      // path, failure sends ERROR with a localized message that names the path.
      if (deleted)
        broadcastDeleted(key, path);
      else {
        String error = getString(R.string.unable_to_delete_file, path);
        broadcastErrorMessage(key, error);
      }
    }
  };
  /**
   * Listener used to track for changes in item status
   */
  private CacheStatusListener internalStatusListener = new CacheStatusListener() {
    @Override
    public void onStatusChanged(String key, CacheItem.CacheState status) {
      // Any status change counts as a change, so the next saveIfChanged call will start a save.
      lastChangeTime = System.currentTimeMillis();
      // Forwards the change to the app as STATUS_CHANGE, carrying the enum name of the new status
      // and the item key.
      Intent local = new Intent();
      local.setAction("net.mivorio.dev260045.app804495.AudioCache.broadcast.STATUS_CHANGE");
      local.addCategory(Intent.CATEGORY_DEFAULT);
      local.putExtra("net.mivorio.dev260045.app804495.extra.STATUS", status.name());
      local.putExtra("net.mivorio.dev260045.app804495.extra.FILE", key);
      localBroadcastManager.sendBroadcast(local);

      if (listener != null)
        listener.onStatusChanged(key, status);
    }
  };

  public AudioCacheService() {
    // The deleteCallback field initializer runs before this constructor body, so the callback
    // passed here is already set. onCreate attaches the status listener to the map.
    cacheMap = new AudioCacheMap(deleteCallback);
  }

  /**
   * Save the current cache if changes were logged since last save
   */
  private void saveIfChanged() {
    // lastSaveTime is set only on SAVED, to the time that save started. So a change logged while a
    // save runs still counts. Example: a save starts at 1000, a change lands at 1500, SAVED sets
    // lastSaveTime to 1000, and 1500 > 1000 saves again.
    if (hasChangedSinceSave()) {
      long updated = System.currentTimeMillis();
      startSave(currentFileName, cacheMap);
    }
  }

  /**
   * Mark a cache file as not found
   **/
  private static void markNotFound(Context context, String fileName) {
    // Writes a "notfound_<name>" flag to the private "AudioCacheService" preferences.
    // mergeCacheFile reads it to skip files that were already merged or are missing. apply()
    // writes to disk in the background.
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Start the cache saver
   */
  private void startSave(String fileName, AudioCacheMap cacheMap) {
    // A request for the name already being saved is dropped. A request for a different name
    // overwrites pendingSaveName, so the saver receiver only accepts the latest save's result.
    if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(pendingSaveName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      // The map is registered first so the saver can look it up by name through getCacheMap.
      registerCacheMap(fileName, cacheMap);
      intent.putExtra("net.mivorio.dev260045.app804495.extra.FILENAME", fileName);
      pendingSaveName = fileName;
      // Recorded at start; the SAVED handler copies it into lastSaveTime.
      pendingSaveTime = System.currentTimeMillis();
      // ContextCompat starts it as a foreground service on API 26 and later, and as a plain
      // service before that.
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Switch to another file as the current file
   */
  private void switchCurrentFile(String fileName, boolean save) {
    AudioCacheMap cacheMap = getCacheMap(fileName);
    // With no registered map, a new one becomes current at once and the loader is started. When
    // save is true it takes over the current entries. The loaded content replaces it when LOADED
    // arrives for this name.
    if (cacheMap == null) {
      AudioCacheMap previous = this.cacheMap;
      this.cacheMap = new AudioCacheMap(deleteCallback);
      this.cacheMap.statusListener = internalStatusListener;
      if (save && previous != null)
        this.cacheMap.merge(previous);
      registerCacheMap(fileName, this.cacheMap);
      loadFile(fileName);
    } else {
      // The registered map gets this service's callbacks, so its deletes and status changes report
      // here. With save, the current entries are merged into it unless it is already the current
      // map.
      cacheMap.deleteCallback = deleteCallback;
      cacheMap.statusListener = internalStatusListener;
      if (save && this.cacheMap != null && cacheMap != this.cacheMap) {
        cacheMap.merge(this.cacheMap);
      }
      this.cacheMap = cacheMap;
    }
    // Updated after either branch has swapped the map, so a LOADED for this name is matched
    // against the new current name.
    currentFileName = fileName;
  }

  /**
   * Returns true if changes were logged since the last save
   */
  private boolean hasChangedSinceSave() {
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Returns the notification builder, creating it as necessary
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    // Channel id "audio_cache" matches the channel created in onCreate. Ongoing and
    // only-alert-once keep progress reposts from alerting again.
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * Save the specified file
   */
  private void saveFile(String fileName) {
    // Always saves the current map, under whatever name is passed, even if that is not the current
    // name.
    startSave(fileName, cacheMap);
  }

  /**
   * Add a url to the set of pending downloads
   */
  private void addPendingDownload(String key) {
    // Created lazily because the receivers drop the set to null whenever it empties.
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<String>();
    pendingDownloads.add(key);
  }

  /**
   * Broadcast a generic error
   */
  final void broadcastError() {
    // The FILE extra is empty, so listeners cannot tie this error to an item.
    Intent local = new Intent();
    local.setAction("net.mivorio.dev260045.app804495.AudioCache.broadcast.ERROR");
    local.addCategory(Intent.CATEGORY_DEFAULT);
    local.putExtra("net.mivorio.dev260045.app804495.extra.FILE", "");
    localBroadcastManager.sendBroadcast(local);
  }

  /**
   * Start the cache loader
   */
  final void loadFile(String fileName) {
    // Ignored for null or empty names and for the name already loading. If that name is being
    // saved, the load is queued and the saver receiver starts it when the save ends, so the load
    // reads the saved result.
    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
      if (fileName.equals(pendingSaveName)) {
        queuedLoadName = fileName;
        return;
      }
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("net.mivorio.dev260045.app804495.extra.FILENAME", fileName);
      // Set before the loader starts. A newer name replaces an older one, so CANCELLED and error
      // results for the older load no longer match and are ignored.
      loadingFileName = fileName;
      startService(intent);

      // A queued load that is now running is no longer pending.
      if (fileName.equals(queuedLoadName))
        queuedLoadName = "";
    }
  }

  /**
   * Broadcast that the url was downloaded
   */
  final void broadcastDownloaded(String key, String path) {
    Intent local = new Intent();
    local.setAction("net.mivorio.dev260045.app804495.AudioCache.broadcast.DOWNLOADED");
    local.addCategory(Intent.CATEGORY_DEFAULT);
    local.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", key);
    local.putExtra("net.mivorio.dev260045.app804495.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(local);
  }

  @Override
  public final void setItemProgress(String key, int progress) {
    // Every map accessor checks for null because onDestroy clears cacheMap.
    if (cacheMap != null)
      cacheMap.setProgress(key, progress);
  }

  /**
   * Broadcast a delete action
   */
  final void broadcastDeleted(String key, String path) {
    Intent local = new Intent();
    local.setAction("net.mivorio.dev260045.app804495.AudioCache.broadcast.DELETED");
    local.addCategory(Intent.CATEGORY_DEFAULT);
    local.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", key);
    local.putExtra("net.mivorio.dev260045.app804495.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(local);
  }

  @Override
  public final void mergeCacheFile(String fileName) {
    // Merges another cache file into the current one: the loader runs with MERGE_AND_DELETE, and
    // the loader receiver merges the loaded map and deletes the file.
    if (fileName.length() > 0) {
      boolean notFound = false;
      if (fileName.length() > 0) {
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
          notFound = preferences.getBoolean("notfound_" + fileName, false);
        }
      }
      // Names flagged by markNotFound are skipped, and so is the current name, which is never
      // merged into itself.
      if (!notFound && !fileName.equals(currentFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("net.mivorio.dev260045.app804495.extra.FILENAME", fileName);
        intent.putExtra("net.mivorio.dev260045.app804495.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  /**
   * Broadcast the specified error message
   */
  final void broadcastErrorMessage(String key, String message) {
    Intent local = new Intent();
    local.setAction("net.mivorio.dev260045.app804495.AudioCache.broadcast.ERROR");
    local.addCategory(Intent.CATEGORY_DEFAULT);
    local.putExtra("net.mivorio.dev260045.app804495.extra.ERROR_MESSAGE", message);
    local.putExtra("net.mivorio.dev260045.app804495.extra.FILE", key);
    localBroadcastManager.sendBroadcast(local);
  }

  /**
   * Handle swapping in the selected file as the current cache
   */
  @Override
  public final void selectFile(String newFilename) {
    // Cases: same name as current does nothing. With no current name, the switch keeps the entries
    // gathered before any file was chosen (save=true). Otherwise the current map is registered and
    // saved under the old name, and the switch drops it without merging. A null map just switches.
    if (newFilename.length() > 0) {
      if (cacheMap != null) {
        if (newFilename.equals(currentFileName))
          return;

        if (currentFileName == null || currentFileName.length() <= 0) {
          switchCurrentFile(newFilename, true);
          return;
        }
        // Registration lets the map be found again by name if this file is selected later.
        registerCacheMap(currentFileName, cacheMap);
        saveFile(currentFileName);
      }

      switchCurrentFile(newFilename, false);
    }
  }

  /**
   * True only for keys in pendingDownloads; a null key or a null set gives false.
   */
  final boolean isQueued(String from) {
    return (pendingDownloads != null && from != null) && pendingDownloads.contains(from);
  }

  /**
   * Download the file to the cache map
   */
  public final boolean downloadFile(String key) {
    // Plain download: no overwrite, no autoplay and no completion action.
    return download(key, false, false, null);
  }

  /**
   * Cancel any queued downloads for the given key
   */
  public final void cancelDownload(String key) {
    // Only QUEUED or DOWNLOADING items are cancelled. The item state changes when the downloader's
    // CANCELLED broadcast comes back, not here.
    if (cacheMap != null && key != null && key.length() > 0) {
      CacheItem.CacheState status = cacheMap.getStatus(key);
      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("net.mivorio.dev260045.app804495.FileDownloader.action.CANCEL", null,
          getApplicationContext(), FileDownloader.class);
        intent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", key);
        intent.putExtra("net.mivorio.dev260045.app804495.extra.TIMESTAMP", System.currentTimeMillis());
        // Tags the cancel with the current cache file, as download does for starts.
        intent.putExtra("net.mivorio.dev260045.app804495.extra.AUDIO_CACHE_FILENAME", currentFileName);

        startService(intent);
      }
    }
  }

  @Override
  public final void setItemStatus(String key, CacheItem.CacheState status) {
    if (cacheMap != null)
      cacheMap.setStatus(key, status);
  }

  @Override
  public final void setItemDownloaded(String key, boolean downloaded) {
    if (cacheMap != null)
      cacheMap.setDownloaded(key, downloaded);
  }

  /**
   * Download the file specified by key to the cache
   */
  public final boolean download(String key, boolean overwrite, boolean startService, PendingIntent completionAction) {
    // Returns true when the key is already pending, already cached with its file on disk, or a
    // download was started. Returns false for a null or empty key, a null map, or when CachePolicy
    // reports no cache.
    if (isQueued(key)) {
      return true; //already queued
    } else {
      if (cacheMap != null && key != null && key.length() > 0) {
        // A cache hit needs both a map entry and the file on disk; if the file is gone the key
        // falls through and is downloaded again.
        if (!overwrite && cacheMap.isInCache(key)) {
          String path = cacheMap.getPath(key);
          if ((new File(path)).exists()) {
            // READY marks the cached item as playable without a new download.
            cacheMap.setStatus(key, CacheItem.CacheState.READY);
            // Download & play of a cached file plays it at once.
            if (startService && completionAction != null) {
              try {
                completionAction.send();
              } catch (PendingIntent.CanceledException e) {
                //Do nothing
              }
            }
            // ALREADY_IN_CACHE tells listeners the path to use without waiting for a download.
            Intent local = new Intent();
            local.setAction("net.mivorio.dev260045.app804495.AudioCache.broadcast.ALREADY_IN_CACHE");
            local.addCategory(Intent.CATEGORY_DEFAULT);
            local.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", key);
            local.putExtra("net.mivorio.dev260045.app804495.extra.TO_PATH", path);
            localBroadcastManager.sendBroadcast(local);
            return true;
          }
        }
        if (CachePolicy.isCacheAvailable()) {
          Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
          // The counter is raised and the service goes foreground only for a download that is
          // started. Receivers lower the counter on DOWNLOADED, CANCELLED or ERROR.
          ++activeDownloads;
          /*** Promote the service to a foreground service ***/
          startForeground(R.id.audio_download_notification, notification);

          // QUEUED is set before the intent goes out, so cancelDownload can act on it at once.
          cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
          File cacheFile = new File(cacheMap.getDirectory());
          cacheFile.mkdirs();
          // A path is created and stored for every download, so the downloader always writes to
          // the path the map records.
          String path = cacheMap.createPath(key);
          cacheMap.setPath(key, path);
          Intent downloadIntent = new Intent(this, FileDownloader.class);
          downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", key);
          downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.TO_PATH", cacheMap.getPath(key));
          downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.ACCEPT_HEADER", "audio/*");
          // The DOWNLOADED handler reads AUTOPLAY and AUTOPLAY_INTENT back from the downloader's
          // broadcast to fire the completion action.
          downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", startService);
          // Names the owning cache file, so the receivers can tell whether a result belongs to the
          // current file after a switch.
          downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUDIO_CACHE_FILENAME", currentFileName);
          downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.TIMESTAMP", System.currentTimeMillis());
          if (completionAction != null)
            downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY_INTENT", completionAction);
          // Whatever is at the path is not a trusted download (say a partial file left by a cancel).
          downloadIntent.putExtra("net.mivorio.dev260045.app804495.extra.OVERWRITE", true);
          // Responses typed text/html are marked unacceptable to the downloader.
          ArrayList<String> mimeTypes = new ArrayList<>();
          mimeTypes.add("text/html");
          downloadIntent.putStringArrayListExtra("net.mivorio.dev260045.app804495.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
          startService(downloadIntent);
          // Counts the key as pending for isQueued and for the receivers' decrement checks.
          addPendingDownload(key);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Delete a file from the cache
   */
  public final boolean deleteCachedFile(final String key) {
    // Returns true once the key is in the cache and the cache is available, even when the path is
    // empty or the file is already gone. Only the existing-file case deletes, and it deletes in
    // the background through FileDeleteTask.
    if (cacheMap != null && key != null && key.length() > 0 && CachePolicy.isCacheAvailable() && cacheMap.isInCache(key)) {
      final String path = cacheMap.getPath(key);
      if (path != null && path.length() > 0) {
        if ((new File(path)).exists()) {
          FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
            @Override
            public void onComplete(boolean success) {
              if (success) {
                // After a successful delete the item is kept in the map but marked not downloaded
                // and READY, so it can be downloaded again.
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                broadcastDeleted(key, path);
              } else {
                String error = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, error);
              }
            }
          });
          task.execute(path);
          return true;
        } else {
          // With the file already missing, the item is reset at once and no DELETED broadcast is
          // sent.
          cacheMap.setDownloaded(key, false);
          cacheMap.setStatus(key, CacheItem.CacheState.READY);
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public final CacheItem getCacheItem(String key) {
    if (cacheMap != null)
      return cacheMap.getItem(key);
    // Without a map, an empty item is returned rather than null.
    return CacheItem.empty();
  }

  @Override
  public final boolean isTracked(String key) {
    if (cacheMap != null)
      return cacheMap.isTracked(key);
    return false;
  }

  @Override
  public final boolean isInCache(String key) {
    if (cacheMap != null)
      return cacheMap.isInCache(key);
    return false;
  }

  @Override
  public final String getCachePath(String key) {
    if (cacheMap != null)
      return cacheMap.getPath(key);
    // Without a map, the path is "" rather than null.
    return "";
  }

  /**
   * Broadcast loaded status
   */
  final void broadcastLoaded(String fileName) {
    // LOADED tells listeners which cache file is now in memory.
    Intent local = new Intent();
    local.setAction("net.mivorio.dev260045.app804495.AudioCache.broadcast.LOADED");
    local.addCategory(Intent.CATEGORY_DEFAULT);
    local.putExtra("net.mivorio.dev260045.app804495.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(local);
  }

  /**
   * Broadcast cancelled status
   */
  final void broadcastCancelled(String fileName) {
    Intent local = new Intent();
    local.setAction("net.mivorio.dev260045.app804495.AudioCache.broadcast.CANCELLED");
    local.addCategory(Intent.CATEGORY_DEFAULT);
    local.putExtra("net.mivorio.dev260045.app804495.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(local);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Bound clients get a LocalBinder that holds this service instance.
    return new LocalBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels are required from API 26 on. This one has low importance, is hidden on
    // the lock screen, and has no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
        getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Replaces a missing map or the shared EMPTY map with a fresh map of this service's own.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(deleteCallback);
    }

    // From here on every status change updates lastChangeTime and is broadcast.
    cacheMap.statusListener = internalStatusListener;

    // Each receiver is registered only once, and only for the actions it handles.
    if (downloaderReceiver == null) {
      /*** Create the FileDownloader local broadcast receiver ***/
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("net.mivorio.dev260045.app804495.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("net.mivorio.dev260045.app804495.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("net.mivorio.dev260045.app804495.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("net.mivorio.dev260045.app804495.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("net.mivorio.dev260045.app804495.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("net.mivorio.dev260045.app804495.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("net.mivorio.dev260045.app804495.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("net.mivorio.dev260045.app804495.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // Starts with no save in flight so the first startSave is not blocked.
        pendingSaveName = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("net.mivorio.dev260045.app804495.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("net.mivorio.dev260045.app804495.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("net.mivorio.dev260045.app804495.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("net.mivorio.dev260045.app804495.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        // Starts with no load in flight so the first loadFile is not blocked.
        loadingFileName = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("net.mivorio.dev260045.app804495.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("net.mivorio.dev260045.app804495.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("net.mivorio.dev260045.app804495.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so results that arrive after this point are not handled.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing the pending save name before saveIfChanged means an earlier save still in flight
      // cannot block this last save.
      pendingSaveName = "";
    }

    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Starts a last save if changes are unsaved; its SAVED result is not received because the
    // saver receiver is already gone.
    saveIfChanged();

    if (cacheMap != null) {
      // The map may stay in the static registry, so its callbacks into this service are cleared.
      cacheMap.statusListener = null;
      cacheMap.deleteCallback = null;
    }

    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches by action: START and SET_ITEM only make sure the service is running, and unknown
    // actions are ignored.
    String action = intent.getAction();

    if (action.equals("net.mivorio.dev260045.app804495.AudioCache.action.START")) {
      //Do nothing
    } else if (action.equals("net.mivorio.dev260045.app804495.AudioCache.action.SAVE_CACHE")) {
      /*** Serialize the log ***/
      String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current file name.
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        fileName = currentFileName;
      // With ONLY_IF_CHANGED set, the save runs only if changes were logged since the last save.
      boolean checkChanges = intent.getBooleanExtra("net.mivorio.dev260045.app804495.extra.ONLY_IF_CHANGED", false);
      if (!checkChanges || hasChangedSinceSave()) {
        saveFile(fileName);
      }
    } else if (action.equals("net.mivorio.dev260045.app804495.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FILENAME");
      // As with SAVE_CACHE, a missing name loads the current file again.
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        fileName = currentFileName;
      loadFile(fileName);
    } else if (action.equals("net.mivorio.dev260045.app804495.AudioCache.action.SET_ITEM")) {
      //Do nothing
    } else if (action.equals("net.mivorio.dev260045.app804495.AudioCache.action.DOWNLOAD")) {
      String key = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app804495.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", false);
      // The optional PendingIntent to fire when the file is ready.
      PendingIntent completionAction = intent.getParcelableExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY_INTENT");

      download(key, overwrite, autoplay, completionAction);
    } else if (action.equals("net.mivorio.dev260045.app804495.AudioCache.action.DELETE")) {
      String key = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FROM_URI");

      deleteCachedFile(key);
    }
    // START_NOT_STICKY: the system does not restart the service after killing it, so
    // onStartCommand never gets a redelivered null intent from a restart.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  /**
   * BroadcastReceiver for FileDownloader intents
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String cacheFile = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.AUDIO_CACHE_FILENAME");
      // True when the download was tagged with the current cache file. Items from other files are
      // still handled when the current map tracks the key.
      boolean ownerMatch = (cacheFile != null && cacheFile.equals(currentFileName));

      if ("net.mivorio.dev260045.app804495.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String from = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (ownerMatch || cacheMap.isTracked(from)) {
            String to = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.TO_PATH");
            cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
            // A DOWNLOADING report also makes the key pending, so isQueued returns true for it
            // afterwards.
            addPendingDownload(from);

            Intent local = new Intent();
            local.setAction("net.mivorio.dev260045.app804495.AudioCache.broadcast.DOWNLOADING");
            local.addCategory(Intent.CATEGORY_DEFAULT);
            local.putExtra("net.mivorio.dev260045.app804495.extra.FROM_URI", from);
            local.putExtra("net.mivorio.dev260045.app804495.extra.TO_PATH", to);
            localBroadcastManager.sendBroadcast(local);
          }
        }
      }
      // DOWNLOADED is checked with its own if; the actions are exclusive, so only one branch runs.
      if ("net.mivorio.dev260045.app804495.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        /*** Forward download completed message ***/
        boolean decrement = false;
        String from = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (ownerMatch || cacheMap.isTracked(from)) {
            String to = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.TO_PATH");
            
            // The file is marked downloaded before the status change, so listeners told DOWNLOADED
            // already see the file as present.
            cacheMap.setDownloaded(from, true);
            cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);

            // The completion action is fired only when the download was started with autoplay.
            if (intent.getBooleanExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", false)) {
              PendingIntent completionAction = intent.getParcelableExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY_INTENT");
              if (completionAction != null) {
                try {
                  completionAction.send();
                } catch (PendingIntent.CanceledException e) {
                  //Do nothing
                }
              }
            }

            // Decided before the key leaves pendingDownloads, because isQueued reads that set.
            if (ownerMatch || isQueued(from))
              decrement = true;

            if (pendingDownloads != null) {
              pendingDownloads.remove(from);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            broadcastDownloaded(from, to);

            // At zero the counter is clamped, unsaved changes are saved, and stopForeground(true)
            // removes the download notification.
            if (decrement) {
              --activeDownloads;

              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          //File was downloaded for another cache file
          if (!ownerMatch) {
            // A download for another cache file goes to AudioCacheUpdater to be recorded in that
            // file. This runs even when the current map also tracks the key.
            String to = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.TO_PATH");
            if (cacheFile != null && !cacheFile.isEmpty() &&
              from != null && !from.isEmpty() &&
              to != null && !to.isEmpty()) {
              Intent updaterIntent = new Intent("net.mivorio.dev260045.app804495.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // Copying every extra keeps AUTOPLAY and AUTOPLAY_INTENT, which the updater
                // receiver reads back on SAVED.
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("net.mivorio.dev260045.app804495.extra.AUDIO_CACHE_FILENAME", cacheFile);
              updaterIntent.putExtra("net.mivorio.dev260045.app804495.extra.KEY", from);
              updaterIntent.putExtra("net.mivorio.dev260045.app804495.extra.PATH", to);

              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }
      if ("net.mivorio.dev260045.app804495.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String from = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FROM_URI");
        if (from != null && from.length() > 0) {
          if (ownerMatch || cacheMap.isTracked(from)) {
            long progress = intent.getLongExtra("net.mivorio.dev260045.app804495.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("net.mivorio.dev260045.app804495.extra.TOTAL_BYTES", 0);
            String to = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.TO_PATH");
            String filename = "";
            if (to != null) {
              // The notification shows only the last path segment, using '/' or else '\\'.
              // Example: "/data/cache/a1.mp3" becomes "a1.mp3"; a path with no separator is shown
              // whole.
              int pos = to.lastIndexOf('/');
              if (pos < 0)
                pos = to.lastIndexOf('\\');
              if (pos >= 0) {
                filename = to.substring(pos+1);
              } else {
                filename = to;
              }
            }

            // Repostings edit the foreground notification with a determinate bar, maximum total
            // and current progress, both cast to int.
            Notification notification = getNotificationBuilder()
              .setContentText(filename)
              .setProgress((int) total, (int) progress, false)
              .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      if ("net.mivorio.dev260045.app804495.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          // The status is changed only for items this service owns or tracks.
          if (ownerMatch || cacheMap.isTracked(key)) {
            cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
          }

          // The download slot is released only for the current file's downloads or keys counted as
          // pending, matching the DOWNLOADED handler.
          if (ownerMatch || isQueued(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("net.mivorio.dev260045.app804495.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          // A downloader message, if any, is forwarded with the key; otherwise the generic error
          // with an empty FILE is sent.
          if (ownerMatch || cacheMap.isTracked(key)) {
            cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
            String error = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.ERROR_MESSAGE");
            if (error != null && error.length() > 0) {
              Intent local = new Intent();
              local.setAction("net.mivorio.dev260045.app804495.AudioCache.broadcast.ERROR");
              local.addCategory(Intent.CATEGORY_DEFAULT);
              local.putExtra("net.mivorio.dev260045.app804495.extra.ERROR_MESSAGE", error);
              local.putExtra("net.mivorio.dev260045.app804495.extra.FILE", key);
              localBroadcastManager.sendBroadcast(local);
            } else {
              broadcastError();
            }
          }

          // Same release rule as CANCELLED, so each started download lowers the counter once.
          if ((ownerMatch) || isQueued(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * BroadcastReceiver for AudioCacheUpdater intents
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // SAVED means the updater recorded a download in another cache file. Autoplay is honoured
      // here because the updater intent carried the downloader's extras.
      if ("net.mivorio.dev260045.app804495.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.PATH");

          if (intent.getBooleanExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY", false)) {
            PendingIntent completionAction = intent.getParcelableExtra("net.mivorio.dev260045.app804495.extra.AUTOPLAY_INTENT");
            if (completionAction != null) {
              try {
                completionAction.send();
              } catch (PendingIntent.CanceledException e) {
                //Do nothing
              }
            }
          }

          // DOWNLOADED is sent in both branches; only a key still pending here also releases a
          // download slot.
          if (isQueued(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            broadcastDownloaded(key, path);

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("net.mivorio.dev260045.app804495.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Cancelled and failed updates only release the bookkeeping; no app broadcast is sent.
        String key = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isQueued(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("net.mivorio.dev260045.app804495.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.KEY");
        if (key != null && key.length() > 0) {

          if (isQueued(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles saver results. Only the result for pendingSaveName counts, and each outcome resets it
   * and starts a load queued behind the save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app804495.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FILENAME");
        if (fileName != null && fileName.equals(pendingSaveName)) {
          // The save start time, not the time now, becomes lastSaveTime, so changes made during
          // the save stay unsaved.
          lastSaveTime = pendingSaveTime;
          Intent local = new Intent();
          local.setAction("net.mivorio.dev260045.app804495.AudioCache.broadcast.SAVED");
          local.addCategory(Intent.CATEGORY_DEFAULT);
          local.putExtra("net.mivorio.dev260045.app804495.extra.FILENAME", fileName);
          localBroadcastManager.sendBroadcast(local);
          pendingSaveName = "";

          // Now that the save is over, loadFile runs the queued load.
          if (queuedLoadName != null && queuedLoadName.length() > 0) {
            loadFile(queuedLoadName);
            queuedLoadName = "";
          }
        }
      } else if ("net.mivorio.dev260045.app804495.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FILENAME");
        if (fileName != null && fileName.equals(pendingSaveName)) {
          // A cancelled save leaves lastSaveTime unchanged, so the changes are still due to be
          // saved.
          broadcastCancelled(fileName);
          pendingSaveName = "";

          if (queuedLoadName != null && queuedLoadName.length() > 0) {
            loadFile(queuedLoadName);
            queuedLoadName = "";
          }
        }
      } else if ("net.mivorio.dev260045.app804495.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FILENAME");
        if (fileName != null && fileName.equals(pendingSaveName)) {
          // A failed save also leaves lastSaveTime unchanged.
          broadcastError();
          pendingSaveName = "";

          if (queuedLoadName != null && queuedLoadName.length() > 0) {
            loadFile(queuedLoadName);
            queuedLoadName = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader results in two modes. With MERGE_AND_DELETE the loaded file is merged into the
   * current cache and then deleted; otherwise the loaded map becomes current if its name is still
   * selected.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app804495.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {

          if (intent.getBooleanExtra("net.mivorio.dev260045.app804495.extra.MERGE_AND_DELETE", false)) {
            // Merge mode expects the loaded map in the registry under fileName; without it nothing
            // changes and no broadcast is sent.
            boolean mergeReady = false;
            if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
              AudioCacheMap cacheMap = getCacheMap(fileName);
              if (cacheMap != null) {
                if (cacheMap != null) {
                  cacheMap.deleteCallback = deleteCallback;
                  cacheMap.statusListener = internalStatusListener;
                  // The current entries go into the loaded map, which then becomes current and is
                  // registered under the current name.
                  if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                    cacheMap.merge(AudioCacheService.this.cacheMap);
                  }
                  AudioCacheService.this.cacheMap = cacheMap;
                  registerCacheMap(currentFileName, AudioCacheService.this.cacheMap);
                }

                // The merged file is removed from the app's files directory, flagged as not found
                // and dropped from the registry, so mergeCacheFile will not merge it again.
                File cacheFile = getFileStreamPath(fileName);
                final String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onComplete(boolean success) {
                      //Do nothing
                    }
                  });
                  task.execute(cacheFilePath);
                }
                markNotFound(AudioCacheService.this, fileName);
                if (fileName.length() > 0 && cacheMaps != null)
                  cacheMaps.remove(fileName);
                mergeReady = true;
              }
            }
            if (mergeReady) {
              // Marks the merged content as unsaved so the next save writes it.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else {
            // A normal load is used only if its name is still current. switchCurrentFile then
            // finds the loaded map and merges in entries gathered since the file was selected.
            // Example: select "b" with no map, queue a download, LOADED "b" arrives, and that
            // download joins the loaded map.
            if (fileName.equals(currentFileName)) {
              switchCurrentFile(fileName, true);
              if (fileName.equals(queuedLoadName)) {
                queuedLoadName = "";
              }

              // Merging may have added entries, so the cache counts as changed.
              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(fileName);

              // The load is done, so another load of this name can start.
              loadingFileName = "";
            }
          }
        }
      } else if ("net.mivorio.dev260045.app804495.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FILENAME");
        // Only the load in progress is reported as cancelled.
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("net.mivorio.dev260045.app804495.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FILENAME");
        // In merge mode a missing file is flagged so later merges skip it. In normal mode the
        // generic error is sent only for the load in progress.
        if (intent.getBooleanExtra("net.mivorio.dev260045.app804495.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, fileName);
        } else {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      } else if ("net.mivorio.dev260045.app804495.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app804495.extra.FILENAME");
        // Errors from merge loads are ignored; for normal loads only the load in progress is
        // reported.
        if (!intent.getBooleanExtra("net.mivorio.dev260045.app804495.extra.MERGE_AND_DELETE", false)) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }
}
