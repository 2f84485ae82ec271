/*
 * Declares what a bound client can do with the audio cache: start downloads, delete entries, set
 * progress and status per URI, and listen for status changes.
 */
package com.lanvevel.ahmad;

/**
 * What a bound client controls of the audio cache.
 */
public interface AudioCacheController {

  interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
  }

  boolean downloadFile(String fromUri);

  boolean delete(String fromUri);

  void setProgress(String fromUri, int percent);

  void setProgressAndStatus(String fromUri, int percent, CacheItem.Status status);

  void setStatus(String fromUri, CacheItem.Status status);

  String getCacheDirectory();
}
