package com.lanvevel.ahmad;

import android.app.IntentService;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base of the services that AudioCacheService starts: each handles one request after another on
 * its worker thread, reports by local broadcast, and takes being stopped as a cancel.
 */
abstract class AudioCacheHelperService extends IntentService {
  static final String EXTRA = "com.example.audioplayer.extra.";
  private static final int FOREGROUND_NOTIFICATION_ID = 1;

  private final String broadcastPrefix;
  private final boolean foreground;
  LocalBroadcastManager broadcastManager;
  /**
   * Set by onDestroy and never reset. Requests still queued after that are answered with CANCELLED
   * instead of being handled.
   */
  volatile boolean cancelled;

  /**
   * @param name        the service's name, which its broadcasts' actions carry
   * @param foreground  whether it is started as a foreground service
   */
  AudioCacheHelperService(String name, boolean foreground) {
    super(name);
    // Example: name "FileDownloader" gives actions such as
    // com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED.
    broadcastPrefix = "com.example.audioplayer." + name + ".broadcast.";
    this.foreground = foreground;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (foreground) {
      // Every start posts the same notification ID, so repeated starts keep one notification
      // rather than adding more.
      startForeground(FOREGROUND_NOTIFICATION_ID,
          new NotificationCompat.Builder(this, "audio_cache")
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .build());
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent carries no request, so nothing is done and nothing is broadcast.
    if (intent == null) {
      return;
    }
    if (cancelled) {
      broadcast("CANCELLED", intent);
      return;
    }
    handle(intent);
  }

  /** Does the request's work and broadcasts how it ended. */
  abstract void handle(Intent intent);

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  /** The broadcast of the given name, carrying the request's extras. */
  Intent result(String name, Intent request) {
    return new Intent(broadcastPrefix + name)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtras(request);
  }

  void broadcast(String name, Intent request) {
    broadcastManager.sendBroadcast(result(name, request));
  }
}
