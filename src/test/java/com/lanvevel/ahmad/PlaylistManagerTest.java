/*
 * Drives the PlaylistManager IntentService through save, load, expand and cancel, and checks the
 * local broadcasts and stored status that each action leaves behind. Each case builds an explicit
 * intent and runs it on a Robolectric-built service. It then idles the main looper so queued local
 * broadcasts reach the receiver registered in setUp, and inspects the last one. The current
 * playlist and AudioService.playlist are static, shared across tests, and set or cleared before
 * each action.
 */
package com.lanvevel.ahmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private Application app;
  /**
   * Holds every broadcast the receiver gets, in arrival order; some tests index into it directly,
   * so earlier broadcasts in the same test shift the indexes.
   */
  private final List<Intent> broadcasts = new ArrayList<>();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The current playlist is static and outlives a test, so it is cleared so that no earlier
    // test's playlist leaks in.
    PlaylistManager.setCurrentPlaylist(null);
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Each action is the manager's prefix plus "broadcast." plus a name, for example prefix +
    // "broadcast.PLAYLIST_SAVED"; action() strips the prefix back off.
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(PlaylistManager.ACTION_PREFIX + "broadcast." + name);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  /**
   * Builds an explicit intent aimed at PlaylistManager; a null or empty file name is passed
   * through unchanged to exercise the error paths.
   */
  private Intent intent(String action, String fileName) {
    return new Intent(action, null, app, PlaylistManager.class)
        .putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
  }

  /** Runs the intent as the system would and returns the last broadcast it sent. */
  private Intent handle(Intent intent) {
    // handleIntent runs the work synchronously, but LocalBroadcastManager delivers on the main
    // looper, so the idle is needed before the list is read; it throws if no broadcast was sent.
    Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
    return broadcasts.get(broadcasts.size() - 1);
  }

  private static String action(Intent broadcast) {
    return broadcast.getAction().substring(PlaylistManager.ACTION_PREFIX.length());
  }

  private static String status(Intent broadcast) {
    return broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
  }

  /**
   * Revision 7 and the fixed counts give the string "id 7 2 3 4 backup" the tests compare against;
   * tracksCount 4 is a stored field, unrelated to the single track set here.
   */
  private Playlist playlist(String id) {
    Playlist.Expander expander = new Playlist.Expander(id, 7);
    expander.version = 2;
    expander.artistsCount = 3;
    expander.tracksCount = 4;
    expander.backupId = "backup";
    return expander.setTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"}).build();
  }

  private String path(String name) {
    return new File(app.getFilesDir(), name).getPath();
  }

  @Test
  public void savesTheCurrentPlaylist() {
    PlaylistManager.setCurrentPlaylist(playlist("p1"));

    Intent saved = handle(intent(PlaylistManager.ACTION_SAVE, path("saved.json")));

    assertEquals("broadcast.PLAYLIST_SAVED", action(saved));
    assertTrue(new File(path("saved.json")).length() > 0);
    assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
  }

  @Test
  public void loadsASavedPlaylist() {
    PlaylistManager.setCurrentPlaylist(playlist("p2"));
    handle(intent(PlaylistManager.ACTION_SAVE, path("p2.json")));
    // Clearing the current playlist makes the following load the only way it can be set again.
    PlaylistManager.setCurrentPlaylist(null);

    Intent loaded = handle(PlaylistManager.createLoadIntent(app, path("p2.json")));

    assertEquals("broadcast.PLAYLIST_LOADED", action(loaded));
    assertEquals("p2", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
    Playlist playlist = PlaylistManager.getCurrentPlaylist();
    assertEquals("p2 7 2 3 4 backup", playlist.id + " " + playlist.revision + " " + playlist.version + " "
        + playlist.artistsCount + " " + playlist.tracksCount + " " + playlist.backupId);
    Playlist.Track track = playlist.tracks.get(0);
    assertEquals("a.mp3 A First audio", track.file + " " + track.title + " " + track.description + " " + track.type);
    assertEquals(1, playlist.tracks.size());
    assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    // Loading must hand the very same instance to AudioService, not a copy.
    assertSame(playlist, AudioService.playlist);
  }

  @Test
  public void expandsFromResourcesAndSaves() {
    Playlist source = playlist("p3");
    PlaylistManager.setCurrentPlaylist(source);
    // AudioService is given the source playlist first, so the later null check shows that
    // expanding and saving left it without one.
    AudioService.onPlaylistLoaded(source);
    Intent expand = intent(PlaylistManager.ACTION_EXPAND, path("p3.json"))
        .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
        .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
        .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
        .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
        .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

    // handle returns only the last broadcast, the save; the expansion broadcast is read at index
    // 0.
    Intent saved = handle(expand);

    assertEquals("broadcast.PLAYLIST_EXPANDED", action(broadcasts.get(0)));
    assertEquals("broadcast.PLAYLIST_SAVED", action(saved));
    Playlist expanded = PlaylistManager.getCurrentPlaylist();
    assertEquals("p3 7 2 3 4 backup", expanded.id + " " + expanded.revision + " " + expanded.version + " "
        + expanded.artistsCount + " " + expanded.tracksCount + " " + expanded.backupId);
    String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
    assertEquals(titles.length, expanded.tracks.size());
    // Comparing index 1 relies on the titles array holding at least two entries.
    assertEquals(titles[1], expanded.tracks.get(1).title);
    assertNull(AudioService.playlist);
    assertTrue(new File(path("p3.json")).exists());
  }

  @Test
  public void cancelReachesLaterLoadsAndExpansions() {
    PlaylistManager.setCurrentPlaylist(playlist("p4"));
    Intent cancel = intent(PlaylistManager.ACTION_CANCEL, null);
    IntentServiceController<PlaylistManager> controller =
        Robolectric.buildIntentService(PlaylistManager.class, cancel).create();
    // The cancel intent goes through onStartCommand rather than onHandleIntent, on the same
    // service instance that then receives the load and the expand.
    controller.get().onStartCommand(cancel, 0, 1);

    controller.get().onHandleIntent(intent(PlaylistManager.ACTION_LOAD, path("p4.json")));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("CANCELLED_LOADING", status(broadcasts.get(0)));

    // An empty file name is used here, yet the expected status is CANCELLED_EXPANDING, not
    // ERROR_EXPANDING.
    controller.get().onHandleIntent(intent(PlaylistManager.ACTION_EXPAND, ""));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(1)));
    assertFalse(PlaylistManager.isLoadingOrExpanding(app));
  }

  @Test
  public void statusReadsWhatIsStored() {
    // commit writes synchronously, so the status helpers read "EXPANDING" straight from
    // preferences without running the service.
    app.getSharedPreferences(PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
        .putString("STATUS", "EXPANDING").commit();
    assertTrue(PlaylistManager.isExpanding(app));
    assertTrue(PlaylistManager.isLoadingOrExpanding(app));
    assertTrue(PlaylistManager.isSavingOrExpanding(app));
  }

  @Test
  public void errorsCarryTheStatus() throws Exception {
    // Three load failures: a missing file gives NOT_FOUND, while an empty name and a non-playlist
    // text file both give ERROR_LOADING.
    Intent missing = handle(PlaylistManager.createLoadIntent(app, path("missing.json")));
    assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(missing));
    assertEquals("NOT_FOUND", status(missing));

    assertEquals("ERROR_LOADING", status(handle(PlaylistManager.createLoadIntent(app, ""))));

    Files.write(new File(path("notes.txt")).toPath(), "not a playlist".getBytes());
    Intent unreadable = handle(PlaylistManager.createLoadIntent(app, path("notes.txt")));
    assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(unreadable));
    assertEquals("ERROR_LOADING", status(unreadable));
    assertFalse(PlaylistManager.isLoadingOrExpanding(app));

    PlaylistManager.setCurrentPlaylist(playlist("p5"));
    handle(intent(PlaylistManager.ACTION_SAVE, path("old.json")));
    // Backdating the file by 60000 ms against a 1000 ms maximum age puts it 60 s old against a 1 s
    // limit, which must yield STALE.
    new File(path("old.json")).setLastModified(System.currentTimeMillis() - 60000);
    Intent stale = handle(intent(PlaylistManager.ACTION_LOAD, path("old.json"))
        .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000L));
    assertEquals("broadcast.PLAYLIST_NOT_LOADED", action(stale));
    assertEquals("STALE", status(stale));

    // Saving fails with a playlist but no usable path, and also, below, with a valid path but no
    // current playlist.
    assertEquals("ERROR_SAVING", status(handle(intent(PlaylistManager.ACTION_SAVE, ""))));

    PlaylistManager.setCurrentPlaylist(null);
    assertEquals("ERROR_SAVING", status(handle(intent(PlaylistManager.ACTION_SAVE, path("x.json")))));
    assertEquals("ERROR_EXPANDING", status(handle(intent(PlaylistManager.ACTION_EXPAND, ""))));
  }
}
