package com.lanvevel.ahmad;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into the map registered under that name,
 * registering one if there is none.
 */
public class AudioCacheLoader extends AudioCacheHelperService {

  public AudioCacheLoader() {
    super("AudioCacheLoader", false);
  }

  @Override
  void handle(Intent intent) {
    String filename = intent.getStringExtra(EXTRA + "FILENAME");
    // Read into a fresh map first, so a file that fails to parse leaves any registered map
    // untouched.
    AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
    try {
      loaded.readFrom(getFileStreamPath(filename));
      AudioCacheMap map = AudioCacheService.getMap(filename);
      if (map != null) {
        // Loaded items replace the registered map's items for the same URL.
        map.mergeFrom(loaded);
      } else {
        AudioCacheService.registerMap(filename, loaded);
      }
      broadcast("LOADED", intent);
    } catch (FileNotFoundException e) {
      broadcast("FILE_NOT_FOUND", intent);
    } catch (IOException e) {
      broadcast("ERROR", intent);
    }
  }
}
