package com.lanvevel.ahmad;

/**
 * One entry of the audio cache: a URL and the local file that holds its download.
 */
public class CacheItem {
  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public final String url;
  /** Full path of the local file. */
  public String file = "";
  /** Whether the file holds the whole download. */
  public boolean saved;
  public Status status = Status.READY;
  /** Download progress in percent. */
  public int progress;

  public CacheItem(String url) {
    this.url = url;
  }

  /**
   * A blank item with empty URL and file, returned for lookups that find nothing. It belongs to no
   * map.
   */
  public static CacheItem empty() {
    return new CacheItem("");
  }
}
