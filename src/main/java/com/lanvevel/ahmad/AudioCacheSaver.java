package com.lanvevel.ahmad;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends AudioCacheHelperService {

  public AudioCacheSaver() {
    super("AudioCacheSaver", true);
  }

  @Override
  void handle(Intent intent) {
    String filename = intent.getStringExtra(EXTRA + "FILENAME");
    AudioCacheMap map = AudioCacheService.getMap(filename);
    // No registered map means nothing to write. This is reported as ERROR and the file is not
    // touched.
    if (map == null) {
      broadcast("ERROR", intent);
      return;
    }
    try {
      map.writeTo(getFileStreamPath(filename));
      broadcast("SAVED", intent);
    } catch (IOException e) {
      broadcast("ERROR", intent);
    }
  }
}
