package com.lanvevel.ahmad;

/**
 * The player's side of the playlists: it keeps the playlist that the player uses.
 */
public class AudioService
{
	static volatile Playlist playlist;

	/**
	 * A newly loaded playlist becomes the player's.
	 */
	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	/**
	 * An expansion replaces the given playlist, so the player drops it if it is the one in use.
	 */
	static void onPlaylistExpanded(Playlist replaced)
	{
		// Compares references: only that exact object is dropped, and a playlist loaded meanwhile
		// stays.
		if (playlist == replaced)
		{
			playlist = null;
		}
	}
}
