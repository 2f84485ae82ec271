package com.lanvevel.ahmad;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME: in the map
 * registered under that name, else in the file's own entries, and writes the file.
 */
public class AudioCacheUpdater extends AudioCacheHelperService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater", true);
  }

  @Override
  void handle(Intent intent) {
    String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra(EXTRA + "KEY");
    try {
      File file = getFileStreamPath(filename);
      AudioCacheMap map = AudioCacheService.getMap(filename);
      // With no registered map, the file's own entries are read first, so writing it back keeps
      // them. A missing file starts empty.
      if (map == null) {
        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        if (file.exists()) {
          map.readFrom(file);
        }
      }
      // An unknown key is added here, which may evict the eldest item and delete its file.
      map.setItemFile(key, intent.getStringExtra(EXTRA + "PATH"));
      map.setItemSaved(key, true);
      map.setStatus(key, CacheItem.Status.DOWNLOADED);
      map.writeTo(file);
      broadcast("SAVED", intent);
    } catch (IOException e) {
      broadcast("ERROR", intent);
    }
  }
}
