/*
 * Runs as an Android service that owns the in-memory AudioCacheMap for one cache file, named by
 * currentFilename, and drives the worker services that load, save, update and download that cache.
 * Requests arrive as start intents or as calls through the binder and controller methods; each job
 * goes to a worker by intent, and four inner receivers handle the workers' local broadcasts,
 * update the map and re-broadcast the outcome to clients. savingFilename, loadingFilename and
 * queuedFilename make sure a load waits for a running save. pendingDownloads and activeDownloads
 * keep the foreground notification up while downloads run, and a save follows when the last one
 * ends. A static registry hands maps to other components by file name.
 */
package com.lanvevel.ahmad;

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
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the in-memory audio cache map, downloads cache items and loads/saves the cache file.
 */
public class AudioCacheService extends Service implements AudioCacheController {
  /**
   * Actions that onStartCommand compares against. An intent whose action matches none of them does
   * no work and still returns START_NOT_STICKY.
   */
  public static final String ACTION_START = "com.example.audioplayer.AudioCache.action.START";
  public static final String ACTION_LOAD_CACHE = "com.example.audioplayer.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_SAVE_CACHE = "com.example.audioplayer.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_DELETE = "com.example.audioplayer.AudioCache.action.DELETE";
  public static final String ACTION_DOWNLOAD = "com.example.audioplayer.AudioCache.action.DOWNLOAD";
  public static final String ACTION_SET_ITEM = "com.example.audioplayer.AudioCache.action.SET_ITEM";

  /**
   * Actions of the broadcasts this service sends through its local broadcast manager. Each one
   * carries CATEGORY_DEFAULT, so client filters must accept that category.
   */
  public static final String BROADCAST_DOWNLOADING = "com.example.audioplayer.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_DOWNLOADED = "com.example.audioplayer.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_DELETED = "com.example.audioplayer.AudioCache.broadcast.DELETED";
  public static final String BROADCAST_LOADED = "com.example.audioplayer.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_SAVED = "com.example.audioplayer.AudioCache.broadcast.SAVED";
  public static final String BROADCAST_CANCELLED = "com.example.audioplayer.AudioCache.broadcast.CANCELLED";
  public static final String BROADCAST_ERROR = "com.example.audioplayer.AudioCache.broadcast.ERROR";
  public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String BROADCAST_STATUS_CHANGE = "com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE";

  /**
   * Prefix of the boolean flag that markNotFound writes into the preferences file named
   * PREF_FILENAME. For a cache file "a.cache" the key is "notfound_a.cache".
   */
  public static final String PREF_NOTFOUND_PREFIX = "notfound_";
  public static final String PREF_FILENAME = "AudioCacheService";

  /**
   * Handles the downloader's broadcasts. Every branch acts only when the source URI is non-empty
   * and the download is either tagged with the current cache file or already known to the current
   * map, so downloads for unrelated URIs are ignored.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String associatedFilename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
      // download() tags each request with the currentFilename in force when it started. If the
      // service has since switched files, or the tag is missing, this is false.
      boolean isCurrentFilename = associatedFilename != null && associatedFilename.equals(currentFilename);

      if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.isCached(fromUri))) {
          String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
          cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
          // Recording the URI here lets the later DOWNLOADED, CANCELLED or ERROR broadcast find it
          // through isDownloading, even for downloads not started by download().
          addPendingDownload(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }

      if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.isCached(fromUri))) {
          String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
          // Both updates go to the map that is current now, which the gate above has matched to
          // this URI.
          cacheMap.setItemSaved(fromUri, true);
          cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
          // The PendingIntent comes from the request that download() passed on. A cancelled
          // PendingIntent is ignored.
          if (autoplay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) {}
            }
          }

          // This must be read before removePendingDownload, because the removal makes
          // isDownloading false. Read afterwards, finishDownload would be skipped for a download
          // not tagged with the current file, and the foreground count would stay raised.
          boolean isRequestedDownload = isCurrentFilename || isDownloading(fromUri);
          removePendingDownload(fromUri);
          broadcastDownloaded(fromUri, toPath);
          if (isRequestedDownload) {
            finishDownload();
          }
        }

        // Append to cache
        if (!isCurrentFilename) {
          // A download tagged with another cache file is handed to AudioCacheUpdater so that its
          // result is recorded in that file. With no tag, startUpdater returns at once, so such a
          // broadcast changes nothing here.
          String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
          startUpdater(associatedFilename, fromUri, toPath, intent);
        }
      }

      if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.isCached(fromUri))) {
          long progress = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
          long length = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
          // Only the last path segment is shown as the notification text, for example "song.mp3"
          // from "/data/cache/song.mp3".
          String remainingPath = (toPath != null) ? getFileName(toPath) : "";

          // The shared builder and the same notification id as startForeground are used, so each
          // progress update replaces the foreground notification rather than adding a new one.
          // setOnlyAlertOnce keeps the updates silent.
          Notification notification = getNotificationBuilder()
              .setContentText(remainingPath)
              .setProgress((int) length, (int) progress, false)
              .build();

          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }

      if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.isCached(fromUri))) {
          // A cancel only releases the foreground slot when this service is tracking the download
          // or the download belongs to the current file.
          cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
          if (isCurrentFilename || isDownloading(fromUri)) {
            removePendingDownload(fromUri);
            finishDownload();
          }
        }
      }

      if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.isCached(fromUri))) {
          cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
          String message = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
          // When the downloader supplies a non-empty message, it travels in the FILE extra of the
          // error broadcast. Otherwise a generic error with no file is sent.
          if (message != null && message.length() > 0) {
            broadcastErrorFile(message);
          } else {
            broadcastError();
          }
          if (isCurrentFilename || isDownloading(fromUri)) {
            removePendingDownload(fromUri);
            finishDownload();
          }
        }
      }
    }
  }

  /**
   * Handles the saver's broadcasts. Each outcome counts only if it names the file now in
   * savingFilename. Handling one clears savingFilename and then starts any load that loadFile
   * queued while the save was running.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // lastSaveTime advances only on success. After a cancel or an error, hasUnsavedChanges
          // stays true, so the next saveIfChanged tries again.
          lastSaveTime = System.currentTimeMillis();
          broadcastCacheSaved(filename);
          // savingFilename must be cleared before loadFile runs. While it is non-empty, loadFile
          // would only queue the name again instead of starting the load.
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      }

      // A cancelled save leaves lastSaveTime unchanged, so the changes still count as unsaved.
      if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      }

      // A failed save also leaves the changes counted as unsaved.
      if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles the loader's broadcasts. A load is either a normal switch to that file, or a merge in
   * which the loaded file's map absorbs the current entries and the file is then removed.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean merge = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
          boolean okay = false;
          if (merge) {
            // mergeAndDelete returns false for the current file, or when no map is registered
            // under the name. In those cases nothing is broadcast.
            okay = mergeAndDelete(filename);
            if (okay) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
            // switchToFile merges the previous cacheMap into the map registered under filename. If
            // none is registered, it registers a new empty map and calls loadFile. That call
            // returns at once, because loadingFilename still equals filename until it is cleared
            // below.
            switchToFile(filename, true);
            if (filename.equals(queuedFilename)) {
              queuedFilename = "";
            }

            // Bumping lastChangeTime makes hasUnsavedChanges true, so the next saveIfChanged
            // writes the switched map out.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      }

      if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }

      // For a merge, a missing file is only flagged in preferences. For a normal load that is in
      // flight, it is reported as an error.
      if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
        if (merge) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }

      // Errors from merge loads are dropped without a broadcast.
      if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
        if (!merge && filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater's results for downloads that were tagged with another cache file.
   * KEY holds the source URI and PATH holds the local file, as set by startUpdater.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra("com.example.audioplayer.extra.PATH");

          // The autoplay extras can appear here because startUpdater copies every extra of the
          // downloader broadcast into the intent it sends to the updater.
          boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) {}
            }
          }

          // If the URI is still tracked, the foreground slot is released, and the return keeps
          // broadcastDownloaded from being sent twice.
          if (isDownloading(fromUri)) {
            removePendingDownload(fromUri);
            broadcastDownloaded(fromUri, toPath);
            finishDownload();
            return;
          }

          broadcastDownloaded(fromUri, toPath);
        }
      }

      if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          // A cancelled or failed update sends nothing to clients. It only releases the slot of a
          // tracked download.
          if (isDownloading(fromUri)) {
            removePendingDownload(fromUri);
            finishDownload();
          }
        }
      }

      if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isDownloading(fromUri)) {
            removePendingDownload(fromUri);
            finishDownload();
          }
        }
      }
    }
  }

  /**
   * Returns the text after the last '/', falling back to the last '\' only when there is no '/'. A
   * path with neither separator comes back unchanged, null becomes "", and a trailing separator
   * gives "". For example, "C:\music\a.mp3" gives "a.mp3".
   */
  private static String getFileName(String path) {
    if (path == null) {
      return "";
    }
    int pos = path.lastIndexOf('/');
    if (pos < 0) {
      pos = path.lastIndexOf('\\');
    }
    if (pos >= 0) {
      ++pos;
      path = path.substring(pos);
    }
    return path;
  }

  /**
   * Capacity passed to every AudioCacheMap this service creates.
   */
  static int defaultCacheSize() {
    return 1024;
  }

  /**
   * Static and shared by every instance. It maps a cache file name to its map, so that code given
   * only a file name in an intent can fetch the map through getMap. It stays null until the first
   * registerMap call.
   */
  private static Map<String, AudioCacheMap> mapRegistry;

  /**
   * Does nothing for a null or empty name. apply() writes the preference asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean(PREF_NOTFOUND_PREFIX + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * A null map removes the entry. The guards keep null keys and values away from
   * ConcurrentHashMap, which rejects them.
   */
  public static void registerMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (mapRegistry == null) {
        mapRegistry = new ConcurrentHashMap<>();
      }
      if (mapRegistry != null) {
        if (map != null) {
          mapRegistry.put(filename, map);
        } else {
          mapRegistry.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, for a name that is not registered, or before any map
   * has been registered.
   */
  public static AudioCacheMap getMap(String filename) {
    return (filename != null && filename.length() > 0 && mapRegistry != null) ? mapRegistry.get(filename) : null;
  }

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Counts foreground starts made by download(), and finishDownload decrements it. When it reaches
   * zero, the cache is saved if changed and the service leaves the foreground.
   */
  private int activeDownloads;

  /**
   * URIs whose downloads are awaiting a final result. The set is null whenever it is empty, which
   * is why isDownloading checks for null first.
   */
  private Set<String> pendingDownloads;

  /**
   * Built once and reused for the start notification and every progress update. Its "audio_cache"
   * channel is created in onCreate on API 26 and above.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false)
          ;
    }
    return notificationBuilder;
  }

  /**
   * Each call re-posts the foreground notification under the same id, so it replaces the earlier
   * one rather than adding another.
   */
  private void startForegroundNotification(Notification notification) {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  /**
   * The set is dropped to null when it empties, and addPendingDownload creates a new one on
   * demand.
   */
  private void removePendingDownload(String fromUri) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(fromUri);
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }

  /**
   * The clamp absorbs calls for downloads that download() did not count, such as ones tracked only
   * through a DOWNLOADING broadcast. For example, with the count at 1, two calls give 0 and then
   * -1, which clamps to 0; each of these calls saves if changed and stops the foreground.
   */
  private void finishDownload() {
    --activeDownloads;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Writes the current map under currentFilename only when a change is newer than the last
   * successful save.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      System.currentTimeMillis();
      startSaver(currentFilename, cacheMap);
    }
  }

  /**
   * A save of the same file already in progress is skipped. The map is registered before the
   * intent goes out because the intent carries only the file name. savingFilename is set before
   * the worker starts, so any loadFile call from here on is queued.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (filename == null || filename.length() == 0 || map == null || filename.equals(savingFilename)) {
      return;
    }

    Intent intent = new Intent(this, AudioCacheSaver.class);
    registerMap(filename, map);
    intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
    savingFilename = filename;
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Asks AudioCacheUpdater to record a finished download in a cache file other than the current
   * one. It does nothing when the file name, URI or path is empty.
   */
  private void startUpdater(String associatedFilename, String fromUri, String toPath, Intent downloadIntent) {
    if (associatedFilename == null || associatedFilename.isEmpty() ||
        fromUri == null || fromUri.isEmpty() ||
        toPath == null || toPath.isEmpty())
    {
      return;
    }
    Intent intent = new Intent(
      "com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED",
      null,
      getApplicationContext(),
      AudioCacheUpdater.class);

    if (downloadIntent != null) {
      // Every extra of the downloader broadcast, autoplay included, is copied first. The three
      // puts below then override the file name, key and path.
      intent.putExtras(downloadIntent.getExtras());
    }

    intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", associatedFilename);
    intent.putExtra("com.example.audioplayer.extra.KEY", fromUri);
    intent.putExtra("com.example.audioplayer.extra.PATH", toPath);

    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Makes the map registered under filename the current map, merging the old current entries into
   * it and keeping currentFilename. It then deletes that file asynchronously, flags it as not
   * found and unregisters its name. Returns true only when a map was registered for filename.
   */
  private boolean mergeAndDelete(String filename) {
    if (filename == null || filename.length() == 0 || filename.equals(currentFilename)) {
      return false;
    }

    AudioCacheMap secondaryMap = getMap(filename);
    if (secondaryMap != null) {
      if (secondaryMap != null) {
        secondaryMap.deleteListener = deleteListener;
        secondaryMap.statusListener = statusChangeListener;
      }

      // Merge
      if (secondaryMap != null) {
        if (secondaryMap != cacheMap && cacheMap != null) {
          // Entries flow from the old cacheMap into secondaryMap. The identity check keeps a map
          // from being merged into itself.
          secondaryMap.mergeFrom(cacheMap);
        }
        cacheMap = secondaryMap;

        // The current file name now points at the merged map, while the merged file's own entry is
        // removed below.
        registerMap(currentFilename, cacheMap);
      }

      // Delete
      File mergedFile = getFileStreamPath(filename);
      final String mergedFilePath = mergedFile.getAbsolutePath();
      if (mergedFile.exists()) {
        // The outcome of the delete is ignored. The not-found flag is set whether or not deletion
        // succeeds.
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
          @Override
          public void onComplete(boolean deleted) {
            // Nothing to do once the file is deleted
          }});
        deleteTask.execute(mergedFilePath);
      }
      markNotFound(this, filename);
      if (filename != null && filename.length() > 0 && mapRegistry != null) {
        mapRegistry.remove(filename);
      }

      return true;
    }
    return false;
  }

  /**
   * Makes filename current. A map already registered under the name is reused, with this service's
   * listeners attached and, if merge is true, the old entries merged in. Otherwise a new empty map
   * is registered and a load of the file is requested.
   */
  final void switchToFile(String filename, boolean merge) {
    AudioCacheMap secondaryMap = getMap(filename);
    if (secondaryMap == null)  {
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
      cacheMap.statusListener = statusChangeListener;
      registerMap(filename, cacheMap);
      loadFile(filename);
    } else {
      secondaryMap.deleteListener = deleteListener;
      secondaryMap.statusListener = statusChangeListener;
      if (merge && cacheMap != null && secondaryMap != cacheMap) {
        secondaryMap.mergeFrom(cacheMap);
      }
      cacheMap = secondaryMap;
    }
    // The name changes only after cacheMap points at the matching map.
    currentFilename = filename;
  }

  /**
   * savingFilename is non-empty while a save runs and loadingFilename while a load runs.
   * queuedFilename holds a load that is waiting for a save to finish. onCreate sets the first two
   * to "" so that the non-empty checks work.
   */
  String currentFilename = "";
  private String savingFilename;
  private String loadingFilename;
  private String queuedFilename = "";

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * hasUnsavedChanges compares lastSaveTime with lastChangeTime.
   */
  private long lastSaveTime;

  private long lastChangeTime;

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder around this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent bindIntent) {
    // Returning true makes the framework call onRebind, not onBind, when a client binds again
    // later.
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // Notification channels exist only from API 26. This channel is low importance, without
    // lights, vibration or a badge, and hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(
        "audio_cache",
        getString(R.string.audio_manager_notification_channel),
        NotificationManager.IMPORTANCE_LOW
      );
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // The field initializer has already built a map. It is replaced here only if it is null or the
    // shared EMPTY map.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }
    cacheMap.statusListener = statusChangeListener;

    // Each receiver is registered with the process-local broadcast manager once per instance, so
    // only broadcasts sent inside this app's process reach it.
    if (downloaderReceiver == null) {
      IntentFilter downloaderIntentFilter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
      downloaderIntentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
      downloaderIntentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
      downloaderIntentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
      downloaderIntentFilter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
      downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter saverIntentFilter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
      saverIntentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
      saverIntentFilter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
      saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter loaderIntentFilter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
      loaderIntentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderIntentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
      loaderIntentFilter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
      loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter updaterIntentFilter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
      updaterIntentFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
      updaterIntentFilter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
      updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // The receivers are unregistered and the in-flight names cleared before saveIfChanged, so the
    // guard in startSaver cannot skip the final save because of a stale savingFilename.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    // The listeners are detached because the map may stay in the static registry after this
    // service is gone.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_NOT_STICKY below means the system does not restart the service after killing it, so it
    // is not re-created with a null intent because of this return value.
    String action = intent.getAction();

    if (action.equals(AudioCacheService.ACTION_START)) {
      // No action
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String newFilename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current file.
      if ((newFilename == null || newFilename.length() == 0) && currentFilename != null && !currentFilename.isEmpty()) {
        newFilename = currentFilename;
      }

      // With ONLY_IF_CHANGED set, nothing is written unless a change is newer than the last save.
      boolean changeOnly = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
      if (changeOnly && !hasUnsavedChanges()) {
        // No changes, no save
      } else {
        saveFile(newFilename);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String newFilename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
      if ((newFilename == null || newFilename.length() == 0) && currentFilename != null && !currentFilename.isEmpty()) {
        newFilename = currentFilename;
      }
      loadFile(newFilename);
    } else if (action.equals(ACTION_SET_ITEM)) {
    } else if (action.equals(ACTION_DOWNLOAD)) {
      // Missing boolean extras default to false, and a missing PendingIntent reaches download() as
      // null.
      String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
      PendingIntent pendingIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
      download(fromUri, overwrite, autoplay, pendingIntent);
    } else if (action.equals(ACTION_DELETE)) {
      String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
      delete(fromUri);
    }

    return Service.START_NOT_STICKY;
  }

  // MEMORY CACHE
  private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
    // Receives results of file deletions from the map. A success is broadcast as a deletion, and a
    // failure as an error that names the path in the message text.
    @Override
    public void onFileDeleted(String uriString, String filePath, boolean success) {
      if (success) {
        broadcastDeleted(uriString, filePath);
      } else {
        String message = getString(R.string.unable_to_delete_file, filePath);
        broadcastErrorMessage(uriString, message);
      }
    }
  };

  /**
   * deleteListener is declared above, so it is already assigned when this initializer runs; field
   * initializers run in textual order. statusChangeListener is still null at this point, which is
   * why onCreate attaches it.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

  /**
   * Every status change bumps lastChangeTime, so it counts as an unsaved change. The change is
   * then broadcast and forwarded to the external listener when one is set.
   */
  private AudioCacheController.StatusListener statusChangeListener = new AudioCacheController.StatusListener() {
    @Override
    public void onStatusChanged(String fromUri, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(fromUri, status);
      if (externalStatusListener != null) {
        externalStatusListener.onStatusChanged(fromUri, status);
      }
    }
  };

  private AudioCacheController.StatusListener externalStatusListener;

  private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is sent as its enum name, which a receiver can turn back with
    // CacheItem.Status.valueOf.
    broadcastIntent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
    broadcastIntent.putExtra("com.example.audioplayer.extra.FILE", fromUri);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastDownloading(String fromUri, String toPath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * broadcastDownloaded and broadcastAlreadyInCache send the same extras and differ only in the
   * action.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    broadcastDownloadComplete(fromUri, toPath, false);
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    broadcastDownloadComplete(fromUri, toPath, true);
  }

  private void broadcastDownloadComplete(String fromUri, String toPath, boolean alreadyCached) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(alreadyCached ? BROADCAST_ALREADY_IN_CACHE : BROADCAST_DOWNLOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastCancelled(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_CANCELLED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * A generic error that names no file, used when no detail is available.
   */
  final void broadcastError() {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.audioplayer.extra.FILE", "");
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastErrorFile(String file) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.audioplayer.extra.FILE", file);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * The FILE extra here carries the source URI passed in, not a path. The path appears only inside
   * the message text.
   */
  final void broadcastErrorMessage(String filename, String message) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
    broadcastIntent.putExtra("com.example.audioplayer.extra.FILE", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastLoaded(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastCacheSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastDeleted(String fromUri, String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_DELETED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.example.audioplayer.extra.TO_PATH", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  // EXTERNAL CONTROL INTERFACE
  LocalBroadcastManager broadcastManager;

  /**
   * Worked example: a change at time 1000 and a save at time 900 give true. A save at 1000 or
   * later gives false.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * These accessors fall back to defaults when cacheMap is null, as it is after onDestroy.
   */
  public final boolean isItemPresent(String url) {
    return cacheMap != null ? cacheMap.isItemPresent(url) : false;
  }

  public final String getItemPath(String url) {
    return cacheMap != null ? cacheMap.getItemPath(url) : "";
  }

  public final String getItemFile(String url) {
    return cacheMap != null ? cacheMap.getItemFile(url) : "";
  }

  public final CacheItem getItem(String fromUri) {
    return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
  }

  public final boolean isCached(String fromUri) {
    return cacheMap != null ? cacheMap.isCached(fromUri) : false;
  }

  /**
   * Saves go through startSaver's guard, so a repeat request for a file already being saved is
   * skipped.
   */
  final void saveFile(String filename) {
    startSaver(filename, cacheMap);
  }

  final void loadFile(final String filename) {
    // A repeat request for the load already in flight is ignored.
    if (filename == null || filename.length() == 0 || filename.equals(loadingFilename)) {
      return;
    }
    // A load asked for while a save runs waits for the save to end.
    if (savingFilename != null && savingFilename.length() > 0) {
      queuedFilename = filename;
      return;
    }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
    loadingFilename = filename;
    startService(intent);
    // If this call starts the queued load, the queue is cleared so that the saver receiver does
    // not start it again.
    if (filename.equals(queuedFilename)) {
      queuedFilename = "";
    }
  }

  @Override
  public final boolean downloadFile(String fromUri) {
    return download(fromUri, false, false, null);
  }

  final boolean isDownloading(String fromUri) {
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  /**
   * Defaults: overwrite = false, autoplay = false, intent = null
   */
  public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // A URI already in flight returns true without raising the foreground count again.
    if (isDownloading(fromUri)) {
      return true;
    }
    Notification notification = getNotificationBuilder()
      .setContentText("")
      .build();
    // The foreground notification starts before any check, so every failing or early-success path
    // below must call finishDownload to balance the count.
    startForegroundNotification(notification);

    if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
      finishDownload();
      return false;
    }
    // Without overwrite, a present item whose file still exists is reported as already cached and
    // marked READY. If the file is gone, the code falls through and downloads it again.
    if (!overwrite && cacheMap.isItemPresent(fromUri)) {
      String localPath = cacheMap.getItemFile(fromUri);
      if (new File(localPath).exists()) {
        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
        broadcastAlreadyInCache(fromUri, localPath);
        finishDownload();
        return true;
      }
    }
    // With no connection reported, the request fails, but only after the count taken above has
    // been released.
    if (!ConnectivityChecker.isAvailable()) {
      finishDownload();
      return false;
    }
    // The status stays QUEUED until the downloader's DOWNLOADING broadcast sets it to DOWNLOADING.
    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

    // The cache directory is created if needed. If it already exists, nothing changes.
    File cacheDir = new File(cacheMap.getCacheDirectory());
    cacheDir.mkdirs();
    // Each download gets a new item file from the map, and TO_PATH is then read back from the map.
    String cacheFile = cacheMap.newItemFile(fromUri);
    cacheMap.setItemFile(fromUri, cacheFile);

    // Download
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
    intent.putExtra("com.example.audioplayer.extra.TO_PATH", cacheMap.getItemFile(fromUri));
    intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
    // This tag lets FileDownloaderReceiver tell whether the download still belongs to the current
    // cache file when it finishes.
    intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
    intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null) {
      intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);

    // The downloader is given text/html as a MIME type to reject.
    ArrayList<String> unacceptableMimetypes = new ArrayList<>();
    unacceptableMimetypes.add("text/html");
    intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);

    startService(intent);
    addPendingDownload(fromUri);

    return true;
  }

  @Override
  public final boolean delete(final String fromUri) {
    if (cacheMap == null || fromUri == null || fromUri.length() == 0 || !ConnectivityChecker.isAvailable()) {
      return false;
    }
    if (cacheMap.isItemPresent(fromUri)) {
      final String itemFile = cacheMap.getItemFile(fromUri);
      if (itemFile != null && itemFile.length() > 0) {
        if (new File(itemFile).exists()) {
          FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
              if (success) {
                cacheMap.setItemSaved(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastDeleted(fromUri, itemFile);
              } else {
                String message = getString(R.string.unable_to_delete_file, itemFile);
                broadcastErrorMessage(fromUri, message);
              }
            }});

          deleteTask.execute(itemFile);
        } else {
          // When the file is already gone, only the saved flag and status are reset, and no
          // deletion broadcast is sent.
          cacheMap.setItemSaved(fromUri, false);
          cacheMap.setStatus(fromUri, CacheItem.Status.READY);
          // Inconsistency
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public final void setProgress(String fromUri, int percent) {
    if (cacheMap != null) {
      cacheMap.setProgress(fromUri, percent);
    }
  }

  @Override
  public final void setProgressAndStatus(String fromUri, int percent, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setProgressAndStatus(fromUri, percent, status);
    }
  }

  @Override
  public final void setStatus(String fromUri, CacheItem.Status status) {
    if (cacheMap != null) {
      cacheMap.setStatus(fromUri, status);
    }
  }

  public final void setItemSaved(String fromUri, boolean saved) {
    if (cacheMap != null) {
      cacheMap.setItemSaved(fromUri, saved);
    }
  }

  @Override
  public final String getCacheDirectory() {
    return cacheMap != null ? cacheMap.getCacheDirectory() : "";
  }

}
