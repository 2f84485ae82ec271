/*
 * Robolectric tests that drive AudioCacheService through its start commands and check the
 * broadcasts, cache state and files that result. A local HttpServer returns fixed bytes for .mp3
 * paths and an HTML page otherwise, with 404 for paths under /missing. Helper services started by
 * the service are only recorded, not run: runNext takes the next started intent and runs it in a
 * fresh IntentService, so each test decides when each step happens. Broadcasts sent from other
 * threads are collected by a local receiver and polled with await.
 */
package com.lanvevel.ahmad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String EXTRA = "com.example.audioplayer.extra.";
  /**
   * Body served for .mp3 requests; tests compare downloaded files and the last shown progress
   * against it.
   */
  private static final byte[] SONG = "not really an mp3, but bytes all the same".getBytes();

  private HttpServer server;
  /**
   * Written on the server's handler thread and read on the test thread, hence volatile.
   */
  private volatile String accept;
  private String base;
  private Application app;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  /**
   * Every collected broadcast except PROGRESS, in arrival order; tests clear it between steps so
   * that get(0) and await see only new ones.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Progress values read from the download notification each time a PROGRESS broadcast arrives.
   */
  private final List<Integer> progressShown = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      accept = exchange.getRequestHeaders().getFirst("Accept");
      String path = exchange.getRequestURI().getPath();
      byte[] body = path.endsWith(".mp3") ? SONG : "<html></html>".getBytes();
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
      // Paths under /missing get 404 even when they end in .mp3, so missing.mp3 fails while a body
      // is still sent.
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

    app = RuntimeEnvironment.getApplication();
    newService();
    IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
    for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
        AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ERROR,
        AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_STATUS_CHANGE}) {
      filter.addAction(action);
    }
    // An intent carrying CATEGORY_DEFAULT, as result() in the helper services adds, only matches a
    // filter that lists that category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().endsWith("PROGRESS")) {
          // Records the progress extra of notification audio_download_notification as it stands
          // when each PROGRESS broadcast is delivered.
          Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
              .getNotification(R.id.audio_download_notification);
          progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
        } else {
          broadcasts.add(intent);
        }
      }
    }, filter);
  }

  /** A service in place of the running one, as when the system has stopped it and starts it again. */
  private void newService() {
    // Maps registered through the static registerMap are not reset here; tests that need the next
    // instance to start without one register null for the file first.
    if (controller != null) {
      controller.destroy();
    }
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
  }

  @After
  public void tearDown() {
    controller.destroy();
    server.stop(0);
    // A CONNECTIVITY_ACTION without EXTRA_NO_CONNECTIVITY reads as connected to a receiver that
    // handles it as ConnectivityChecker does, so an offline state set by one test does not carry
    // over.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void command(String action, String extra, String value) {
    // Calls onStartCommand directly on the existing instance; any service it starts in turn is
    // only recorded by the shadow application.
    service.onStartCommand(new Intent(action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value), 0, 1);
  }

  /** Runs the next service that was started, as the system would, and returns its intent. */
  private Intent runNext(Class<? extends IntentService> type) {
    // Takes the oldest recorded start request, or null when none remain; the class check fails the
    // test if something else was started first.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(type.getName(), started.getComponent().getClassName());
    // A new instance handles the intent synchronously on the test thread, and idling the main
    // looper then delivers the local broadcasts it posted.
    Robolectric.buildIntentService(type, started).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
    return started;
  }

  /** Waits for work off the main thread to report the given broadcast. */
  private Intent await(String action) throws InterruptedException {
    // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so queued
    // broadcasts arrive before the list is searched.
    for (int i = 0; i < 500; ++i) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent broadcast : broadcasts) {
        if (broadcast.getAction().equals(action)) {
          return broadcast;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no " + action);
  }

  private String download(String name) throws Exception {
    command(AudioCacheService.ACTION_DOWNLOAD, "FROM_URI", base + name);
    runNext(FileDownloader.class);
    // DOWNLOADED carries the request's extras, so the path the service chose comes back in
    // TO_PATH.
    return await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "TO_PATH");
  }

  private String saveAndLoad(String filename) {
    command(AudioCacheService.ACTION_SAVE_CACHE, "FILENAME", filename);
    runNext(AudioCacheSaver.class);
    command(AudioCacheService.ACTION_LOAD_CACHE, "FILENAME", filename);
    // Returns FILENAME from the intent the loader was started with, so a caller sees which file
    // the service asked to load.
    return runNext(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME");
  }

  @Test
  public void downloadsIntoTheCache() throws Exception {
    String path = download("song.mp3");

    assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    assertTrue(service.isItemPresent(base + "song.mp3"));
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + "song.mp3").status);
    // The last shown progress must equal SONG.length, so the test expects the notification's
    // progress in bytes, not percent.
    assertEquals(SONG.length, (int) progressShown.get(progressShown.size() - 1));
    assertEquals("audio/*", accept);
  }

  @Test
  public void alreadyCachedUnlessOverwritten() throws Exception {
    String path = download("song.mp3");

    command(AudioCacheService.ACTION_DOWNLOAD, "FROM_URI", base + "song.mp3");
    shadowOf(Looper.getMainLooper()).idle();
    // A second request for a saved URL is expected to start no helper, answer ALREADY_IN_CACHE
    // with the existing path, and leave the foreground state stopped.
    assertEquals(path, await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA + "TO_PATH"));
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());

    // OVERWRITE is put as a boolean, which command() cannot do because it only puts strings.
    service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
        .putExtra(EXTRA + "FROM_URI", base + "song.mp3").putExtra(EXTRA + "OVERWRITE", true), 0, 1);
    runNext(FileDownloader.class);
  }

  @Test
  public void deletesTheFileAndKeepsTheItem() throws Exception {
    String path = download("song.mp3");

    // No helper is run for a delete; the result is expected from the service's own background
    // work, which await polls for.
    command(AudioCacheService.ACTION_DELETE, "FROM_URI", base + "song.mp3");

    assertEquals(path, await(AudioCacheService.BROADCAST_DELETED).getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(service.isItemPresent(base + "song.mp3"));
    assertTrue(service.isCached(base + "song.mp3"));
    // After deletion the entry is expected to stay in the map, read as not saved, and be back to
    // READY.
    assertEquals(CacheItem.Status.READY, service.getItem(base + "song.mp3").status);
  }

  @Test
  public void offlineStartsNothing() throws Exception {
    download("song.mp3");
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
    shadowOf(Looper.getMainLooper()).idle();

    // Offline, both calls are expected to return false and start no service.
    assertFalse(service.downloadFile(base + "other.mp3"));
    assertTrue(shadowOf(service).isForegroundStopped());
    assertFalse(service.delete(base + "song.mp3"));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void boundClientControlsTheCache() {
    Intent bind = new Intent(app, AudioCacheService.class);
    // The shadow application must have the binder registered for the component before bindService
    // can connect.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioCacheService.class), service.onBind(bind));
    List<AudioCacheController> bound = new ArrayList<>();
    app.bindService(bind, new ServiceConnection() {
      @Override
      @SuppressWarnings("unchecked")
      public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder hands back the service instance, which is then used only through
        // AudioCacheController.
        bound.add(((ServiceBinder<AudioCacheService>) binder).getService());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    }, Context.BIND_AUTO_CREATE);
    shadowOf(Looper.getMainLooper()).idle();

    bound.get(0).setStatus(base + "song.mp3", CacheItem.Status.QUEUED);
    shadowOf(Looper.getMainLooper()).idle();

    // The status change is expected as a local broadcast with the status name in STATUS and the
    // URL in FILE; setting a status on an unknown URL also adds it.
    Intent change = broadcasts.get(0);
    assertEquals(AudioCacheService.BROADCAST_STATUS_CHANGE, change.getAction());
    assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
    assertEquals(base + "song.mp3", change.getStringExtra(EXTRA + "FILE"));
    assertTrue(service.isCached(base + "song.mp3"));
  }

  @Test
  public void failedDownloadsAndDeletesAreErrors() throws Exception {
    command(AudioCacheService.ACTION_DOWNLOAD, "FROM_URI", base + "missing.mp3");
    String path = runNext(FileDownloader.class).getStringExtra(EXTRA + "TO_PATH");
    // The ERROR broadcast's FILE extra is expected to carry the downloader's reason: "HTTP 404
    // ..." here, and the rejected MIME type below.
    assertTrue(await(AudioCacheService.BROADCAST_ERROR).getStringExtra(EXTRA + "FILE").contains("404"));
    assertEquals(CacheItem.Status.ERROR, service.getItem(base + "missing.mp3").status);
    assertFalse(new File(path).exists());

    broadcasts.clear();
    command(AudioCacheService.ACTION_DOWNLOAD, "FROM_URI", base + "page");
    path = runNext(FileDownloader.class).getStringExtra(EXTRA + "TO_PATH");
    // The /page response is text/html, which the service is expected to mark unacceptable, so no
    // file remains on disk.
    assertTrue(await(AudioCacheService.BROADCAST_ERROR).getStringExtra(EXTRA + "FILE").contains("text/html"));
    assertFalse(new File(path).exists());

    broadcasts.clear();
    File folder = new File(app.getFilesDir(), "folder");
    // A folder that still has a child cannot be removed by File.delete, so deleting it fails.
    new File(folder, "inside").mkdirs();
    // Points the entry at the folder through cacheMap directly, without any download.
    service.cacheMap.setItemFile(base + "song.mp3", folder.getPath());
    service.setItemSaved(base + "song.mp3", true);
    command(AudioCacheService.ACTION_DELETE, "FROM_URI", base + "song.mp3");
    assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
        await(AudioCacheService.BROADCAST_ERROR).getStringExtra(EXTRA + "ERROR_MESSAGE"));
  }

  @Test
  public void savesTheCacheToAPrivateFile() throws Exception {
    download("song.mp3");

    command(AudioCacheService.ACTION_SAVE_CACHE, "FILENAME", "saved.json");
    runNext(AudioCacheSaver.class);

    assertEquals("saved.json", await(AudioCacheService.BROADCAST_SAVED).getStringExtra(EXTRA + "FILENAME"));
    AudioCacheMap written = new AudioCacheMap(10, null);
    written.readFrom(app.getFileStreamPath("saved.json"));
    assertEquals(service.getItemFile(base + "song.mp3"), written.getItemFile(base + "song.mp3"));
    assertTrue(written.isItemPresent(base + "song.mp3"));
  }

  @Test
  public void loadsAFileAsTheCurrentCache() throws Exception {
    String path = download("song.mp3");
    command(AudioCacheService.ACTION_SAVE_CACHE, "FILENAME", "loaded.json");
    runNext(AudioCacheSaver.class);
    // Registering null for the name drops the map kept from the save, so the loader registers the
    // map it read instead of merging into the old one.
    AudioCacheService.registerMap("loaded.json", null);
    newService();

    command(AudioCacheService.ACTION_LOAD_CACHE, "FILENAME", "loaded.json");
    runNext(AudioCacheLoader.class);

    assertEquals("loaded.json", await(AudioCacheService.BROADCAST_LOADED).getStringExtra(EXTRA + "FILENAME"));
    // The loaded file is expected to become the current one, so a later download is followed by a
    // save to it.
    assertEquals("loaded.json", service.currentFilename);
    assertTrue(service.isItemPresent(base + "song.mp3"));
    assertEquals(path, service.getItemFile(base + "song.mp3"));

    download("other.mp3");
    assertEquals("loaded.json", runNext(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
  }

  @Test
  public void mergesAndDeletesAnOlderFile() throws Exception {
    download("old.mp3");
    command(AudioCacheService.ACTION_SAVE_CACHE, "FILENAME", "old.json");
    runNext(AudioCacheSaver.class);
    AudioCacheService.registerMap("old.json", null);
    newService();
    // An entry that exists only in the new service's map and must survive the merge.
    service.setStatus(base + "new.mp3", CacheItem.Status.READY);

    Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
        .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().handleIntent();

    await(AudioCacheService.BROADCAST_LOADED);
    assertTrue(service.isItemPresent(base + "old.mp3"));
    assertTrue(service.isCached(base + "new.mp3"));
    // The merged file is expected to disappear some time after LOADED, so the test polls for up to
    // about five seconds.
    for (int i = 0; i < 500 && app.getFileStreamPath("old.json").exists(); ++i) {
      Thread.sleep(10);
    }
    assertFalse(app.getFileStreamPath("old.json").exists());
    assertTrue(app.getSharedPreferences(AudioCacheService.PREF_FILENAME, 0)
        .getBoolean(AudioCacheService.PREF_NOTFOUND_PREFIX + "old.json", false));
  }

  @Test
  public void downloadForAnEarlierFileGoesToTheUpdater() throws Exception {
    saveAndLoad("first.json");
    command(AudioCacheService.ACTION_DOWNLOAD, "FROM_URI", base + "song.mp3");
    // The download is requested while first.json is current, but it is run only after second.json
    // is loaded and first.json's map is unregistered.
    Intent download = shadowOf(app).getNextStartedService();
    saveAndLoad("second.json");
    AudioCacheService.registerMap("first.json", null);

    Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
    // After the download, the service is expected to save the current cache first and then start
    // the updater for the earlier file.
    runNext(AudioCacheSaver.class);
    // Cleared so that await finds the updater's DOWNLOADED and not the downloader's.
    broadcasts.clear();
    runNext(AudioCacheUpdater.class);

    assertEquals(base + "song.mp3", await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "FROM_URI"));
    // first.json is read back to confirm that the updater recorded the download in it with
    // DOWNLOADED status.
    AudioCacheMap first = new AudioCacheMap(10, null);
    first.readFrom(app.getFileStreamPath("first.json"));
    assertTrue(first.isItemPresent(base + "song.mp3"));
    assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(base + "song.mp3").status);
  }

  @Test
  public void loadAskedForDuringASaveWaitsForIt() throws Exception {
    command(AudioCacheService.ACTION_SAVE_CACHE, "FILENAME", "queued.json");
    Intent save = shadowOf(app).getNextStartedService();
    command(AudioCacheService.ACTION_LOAD_CACHE, "FILENAME", "queued.json");
    // While a save of the same file is pending, the load is expected to be held back rather than
    // started.
    assertNull(shadowOf(app).getNextStartedService());

    Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
    // Once the save's broadcast is delivered, the held load is expected to start.
    runNext(AudioCacheLoader.class);

    await(AudioCacheService.BROADCAST_LOADED);
    assertEquals("queued.json", service.currentFilename);
  }

  @Test
  public void missingCacheFiles() throws Exception {
    command(AudioCacheService.ACTION_LOAD_CACHE, "FILENAME", "absent.json");
    runNext(AudioCacheLoader.class);
    // A plain load of a missing file is expected to give ERROR and leave the current filename
    // empty.
    assertEquals(AudioCacheService.BROADCAST_ERROR, broadcasts.get(0).getAction());
    assertEquals("", service.currentFilename);

    broadcasts.clear();
    Robolectric.buildIntentService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
        .putExtra(EXTRA + "FILENAME", "gone.json").putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
    // With MERGE_AND_DELETE, a missing file is expected to send none of the filtered broadcasts
    // and to set the not-found preference instead.
    assertTrue(broadcasts.isEmpty());
    assertTrue(app.getSharedPreferences(AudioCacheService.PREF_FILENAME, 0)
        .getBoolean(AudioCacheService.PREF_NOTFOUND_PREFIX + "gone.json", false));
  }

  @Test
  public void stoppingTheDownloaderCancelsItsTransfer() throws Exception {
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch stopped = new CountDownLatch(1);
    server.createContext("/slow.mp3", exchange -> {
      // Announces twice SONG's length but sends only the first half until stopped is released,
      // which keeps the transfer mid-stream.
      exchange.sendResponseHeaders(200, 2 * SONG.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(SONG);
        out.flush();
        started.countDown();
        stopped.await();
        out.write(SONG);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
    });
    command(AudioCacheService.ACTION_DOWNLOAD, "FROM_URI", base + "slow.mp3");
    Intent download = shadowOf(app).getNextStartedService();
    IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
    // Runs on its own thread so the test can destroy the service while the copy is blocked in
    // read.
    Thread transfer = new Thread(() -> downloader.get().onHandleIntent(download));
    transfer.start();
    assertTrue(started.await(10, TimeUnit.SECONDS));

    // destroy sets cancelled; releasing the server then lets read return, and the loop sees the
    // flag before it writes more.
    downloader.destroy();
    stopped.countDown();
    transfer.join();
    shadowOf(Looper.getMainLooper()).idle();

    // The cancelled transfer is expected to end with CANCELLED status and no partial file left.
    assertEquals(CacheItem.Status.CANCELLED, service.getItem(base + "slow.mp3").status);
    assertFalse(new File(download.getStringExtra(EXTRA + "TO_PATH")).exists());
  }

  @Test
  public void fullCacheDropsItsEldestFile() throws Exception {
    List<String> deleted = new ArrayList<>();
    // Capacity 1: putting "b" makes the size 2, so removeEldestEntry drops "a" and deletes its
    // file, which exists.
    AudioCacheMap map = new AudioCacheMap(1, (url, path, success) -> deleted.add(url + " " + success));
    File eldest = File.createTempFile("eldest", ".mp3");
    map.setItemFile("a", eldest.getPath());
    map.setItemFile("b", "");

    // The delete runs as an AsyncTask, so the loop sleeps and idles the main looper until
    // onPostExecute has called the listener.
    for (int i = 0; i < 500 && deleted.isEmpty(); ++i) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // The listener records the URL with the delete result, so a successful eviction of "a" reads
    // "a true".
    assertEquals("[a true]", deleted.toString());
    assertFalse(eldest.exists());
    assertFalse(map.isCached("a"));
  }
}
