package com.lanvevel.ahmad;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: items keyed by URL, oldest first. Past its capacity the oldest item leaves and
 * its file is deleted. Cache files hold the items as a JSON array.
 */
public class AudioCacheMap {

  public interface FileDeleteListener {
    void onFileDeleted(String uriString, String filePath, boolean success);
  }

  /**
   * With capacity 0 every put is evicted at once, so EMPTY never holds an item, though its setters
   * still run.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public volatile FileDeleteListener deleteListener;
  public volatile AudioCacheController.StatusListener statusListener;

  private final Map<String, CacheItem> items;

  public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
    this.deleteListener = deleteListener;
    // Insertion order, not access order: a read does not make an item newer, and re-putting a URL
    // keeps its place.
    items = new LinkedHashMap<String, CacheItem>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Runs after every put, putAll included, so the size never stays above capacity. Example:
        // capacity 2 holding A and B; adding C evicts A.
        if (size() <= capacity) {
          return false;
        }
        final CacheItem item = eldest.getValue();
        // Only an existing file is deleted, and only then is the listener told. The item leaves
        // the map either way.
        if (new File(item.file).exists()) {
          // Deletion runs in the background, off the map's lock, and the listener hears of it
          // later on the main thread.
          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
              FileDeleteListener listener = AudioCacheMap.this.deleteListener;
              if (listener != null) {
                listener.onFileDeleted(item.url, item.file, success);
              }
            }
          }).execute(item.file);
        }
        return true;
      }
    };
  }

  /**
   * Adds an unknown URL, which can evict the eldest item and delete its file. Callers hold the
   * map's lock.
   */
  private CacheItem item(String url) {
    CacheItem item = items.get(url);
    if (item == null) {
      item = new CacheItem(url);
      items.put(url, item);
    }
    return item;
  }

  /** Whether the map holds the URL. */
  public synchronized boolean isCached(String url) {
    return items.containsKey(url);
  }

  /** Whether the URL's file has been saved whole. */
  public synchronized boolean isItemPresent(String url) {
    CacheItem item = items.get(url);
    return item != null && item.saved;
  }

  public synchronized CacheItem getItem(String url) {
    CacheItem item = items.get(url);
    // Never null. An unknown URL gives a blank item that is not in the map, so changes made to it
    // are lost.
    return item != null ? item : CacheItem.empty();
  }

  /** Full path of the URL's file, or "". */
  public synchronized String getItemFile(String url) {
    return getItem(url).file;
  }

  /** The folder of the URL's file, or "". */
  public synchronized String getItemPath(String url) {
    // A path with no folder part has a null parent, which is turned into "".
    String parent = new File(getItemFile(url)).getParent();
    return parent != null ? parent : "";
  }

  public synchronized void setItemFile(String url, String file) {
    item(url).file = file;
  }

  public synchronized void setItemSaved(String url, boolean saved) {
    item(url).saved = saved;
  }

  public synchronized void setProgress(String url, int percent) {
    item(url).progress = percent;
  }

  /**
   * The two steps lock separately, so a reader can see the new progress with the old status in
   * between.
   */
  public void setProgressAndStatus(String url, int percent, CacheItem.Status status) {
    setProgress(url, percent);
    setStatus(url, status);
  }

  /** Adds an unknown URL; tells the status listener of a change. */
  public void setStatus(String url, CacheItem.Status status) {
    synchronized (this) {
      CacheItem item = items.get(url);
      // A repeat of the current status changes nothing and tells no one.
      if (item != null && item.status == status) {
        return;
      }
      item(url).status = status;
    }
    // Called after the lock is released, so the listener runs without holding the map's lock.
    AudioCacheController.StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(url, status);
    }
  }

  /** The app's temporary folder (its cache folder on Android) holds the downloads. */
  public String getCacheDirectory() {
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
  }

  /** A new file path in the cache folder, with the extension of the URL's file. */
  public String newItemFile(String url) {
    String name = Uri.parse(url).getLastPathSegment();
    int dot = (name != null) ? name.lastIndexOf('.') : -1;
    return new File(getCacheDirectory(), UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getPath();
  }

  /** Takes in the other map's items, which replace any of this map's for the same URL. */
  public void mergeFrom(AudioCacheMap other) {
    // Both locks are held, so neither map changes while the items are copied. Copied items can
    // evict this map's eldest.
    synchronized (other) {
      synchronized (this) {
        items.putAll(other.items);
      }
    }
  }

  /** Adds the items of a cache file; a missing file throws FileNotFoundException. */
  public synchronized void readFrom(File file) throws IOException {
    // The whole file is read into one array before parsing.
    byte[] bytes = new byte[(int) file.length()];
    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      in.readFully(bytes);
    }
    try {
      JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
      for (int i = 0; i < array.length(); ++i) {
        JSONObject json = array.getJSONObject(i);
        // An entry for a URL already held updates that item in place and keeps its position.
        CacheItem item = item(json.getString("url"));
        item.file = json.getString("file");
        item.saved = json.getBoolean("saved");
        item.status = CacheItem.Status.valueOf(json.getString("status"));
        item.progress = json.getInt("progress");
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException("Not a cache file: " + file, e);
    }
  }

  public synchronized void writeTo(File file) throws IOException {
    JSONArray array = new JSONArray();
    try {
      for (CacheItem item : items.values()) {
        array.put(new JSONObject()
            .put("url", item.url)
            .put("file", item.file)
            .put("saved", item.saved)
            .put("status", item.status.name())
            .put("progress", item.progress));
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }
  }
}
