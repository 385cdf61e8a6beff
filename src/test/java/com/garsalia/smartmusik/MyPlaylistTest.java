/*
 * Exercises MyPlaylist, which shows the list of playlists and, after Open, one playlist's tracks
 * in the same ListView. The tests check the naming rules and the five-playlist limit, deleting,
 * how ids are reused, removing a track, going back, and which list next steps through. create
 * drives the options menu dialog, delete finds a row by name, and addToPlaylist writes straight
 * through DBHandler with a track id and a playlist id. Playlist ids start at "0" for the default
 * playlist and each new one takes the lowest free id.
 */
package com.garsalia.smartmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsalia.smartmusik.data.DBHandler;
import com.garsalia.smartmusik.service.PlayerService;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MyPlaylistTest extends AppTestSupport {

	@Test
	public void createRefusesAnEmptyNameARepeatedNameAndASixthPlaylist() {
		MyPlaylist playlists = openFromMenu(R.id.playlistsBtn, MyPlaylist.class);
		assertEquals("My Playlist", row(playlists, 0).get("PlaylistName"));
		// An empty name is ignored without any toast.
		create(playlists, "");
		assertNull(ShadowToast.getTextOfLatestToast());
		// A repeated name gets the same "maximum" toast as the limit and adds no row.
		create(playlists, "My Playlist");
		assertEquals("You've reached maximum created playlist", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(playlists));
		// Four more names bring the count to five, so the sixth create is refused.
		for (String name : new String[] { "Two", "Three", "Four", "Five" }) {
			create(playlists, name);
			assertEquals("Playlist created", ShadowToast.getTextOfLatestToast());
		}
		create(playlists, "Six");
		assertEquals("You've reached maximum created playlist", ShadowToast.getTextOfLatestToast());
		assertEquals(5, count(playlists));
	}

	@Test
	public void deleteOneThenOpenAnotherAndPlayIt() throws Exception {
		ownTrack("City of Lights", 5, System.currentTimeMillis());
		ownTrack("Low Tide", 5, System.currentTimeMillis());
		MyPlaylist playlists = openFromMenu(R.id.playlistsBtn, MyPlaylist.class);
		create(playlists, "Road Trip");
		// Track "1003" (Low Tide) goes into playlist "1", which is Road Trip.
		addToPlaylist(playlists, "1003", "1");

		tapRowAction(playlists, 0, "Delete");
		assertEquals("My Playlist has been deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(playlists));

		// After My Playlist is deleted, row 0 is Road Trip.
		tapRowAction(playlists, 0, "Open");
		assertEquals("Road Trip", ((TextView) playlists.findViewById(R.id.subtitleTxt)).getText());
		assertEquals(1, count(playlists));
		assertEquals("Low Tide", row(playlists, 0).get("Song"));
		waitForBackgroundWork();
		assertTrue(new File(playlists.getFilesDir(), "AlbumId-Harbour Songs.jpg").exists());
		tapRowAction(playlists, 0, "Play");
		runServices();
		waitForBackgroundWork();
		assertEquals("Low Tide - The Lanterns", title(playlists));
		assertTrue(PlayerService.mediaPlayer.isPlaying());
	}

	@Test
	public void aNewPlaylistTakesTheLowestFreeIdSoDeletingItKeepsTheOthers() throws Exception {
		ownTrack("City of Lights", 5, System.currentTimeMillis());
		MyPlaylist playlists = openFromMenu(R.id.playlistsBtn, MyPlaylist.class);
		for (String name : new String[] { "Road Trip", "Gym", "Sleep", "Work" }) {
			create(playlists, name);
		}
		addToPlaylist(playlists, "1001", "1");
		delete(playlists, "My Playlist");
		create(playlists, "Party");
		delete(playlists, "Gym");
		create(playlists, "Chill");
		delete(playlists, "Chill");
		assertEquals(4, count(playlists));
		assertEquals("Road Trip", row(playlists, 0).get("PlaylistName"));
		tapRowAction(playlists, 0, "Open");
		assertEquals("Road Trip keeps its song", 1, count(playlists));
	}

	@Test
	public void removeFromPlaylistThenBackToTheList() throws Exception {
		ownTrack("City of Lights", 5, System.currentTimeMillis());
		MyPlaylist playlists = openFromMenu(R.id.playlistsBtn, MyPlaylist.class);
		addToPlaylist(playlists, "1001", "0");
		tapRowAction(playlists, 0, "Open");
		assertEquals(1, count(playlists));
		tapRowAction(playlists, 0, "Remove from playlist");
		assertEquals("Track removed from playlist.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(playlists));

		// Back from a playlist's tracks returns to the list of playlists and reports the key as
		// handled.
		assertTrue(playlists.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("My Playlists", ((TextView) playlists.findViewById(R.id.subtitleTxt)).getText());
		assertEquals("My Playlist", row(playlists, 0).get("PlaylistName"));
	}

	@Test
	public void nextStepsThroughThePlayingPlaylistWhicheverListShows() throws Exception {
		// City of Lights, Paper Boats and Low Tide are tracks 1001, 1002 and 1003; all three go
		// into the default playlist and only 1002 into Road Trip.
		for (String song : new String[] { "City of Lights", "Paper Boats", "Low Tide" }) {
			ownTrack(song, 5, System.currentTimeMillis());
		}
		MyPlaylist playlists = openFromMenu(R.id.playlistsBtn, MyPlaylist.class);
		create(playlists, "Road Trip");
		for (String idRing : new String[] { "1001", "1002", "1003" }) {
			addToPlaylist(playlists, idRing, "0");
		}
		addToPlaylist(playlists, "1002", "1");
		tapRowAction(playlists, 0, "Open");
		String third = row(playlists, 2).get("Song");
		// Playing row 1 of the default playlist's three tracks makes that playlist the one
		// playing.
		tapRowAction(playlists, 1, "Play");
		runServices();
		waitForBackgroundWork();

		// Back shows only the two playlists, yet next must still step to the third track of the
		// playing playlist.
		playlists.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		playlists.findViewById(R.id.nextBtn).performClick();
		waitForBackgroundWork();
		assertEquals("the third of three tracks, not wrapped at two playlists", third + " - The Lanterns", title(playlists));
		tapRowAction(playlists, 1, "Open");
		// After Road Trip is opened, next follows that playlist, whose only track is Paper Boats.
		playlists.findViewById(R.id.nextBtn).performClick();
		waitForBackgroundWork();
		assertEquals("the first track of the playlist opened", "Paper Boats - The Lanterns", title(playlists));
	}

	private static String title(MyPlaylist playlists) {
		return ((TextView) playlists.findViewById(R.id.currTrackLayout).findViewById(R.id.musicTitleTxt)).getText().toString();
	}

	private static void create(MyPlaylist playlists, String name) {
		ShadowToast.reset();
		// Menu item 2 opens the dialog for a new playlist, whose name field has the id
		// searchQueryTxt.
		shadowOf(playlists).clickMenuItem(2);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.searchQueryTxt)).setText(name);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's result refresh the list and raise its toast before the caller
		// checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void delete(MyPlaylist playlists, String name) {
		// Searches the rows in order and deletes the first one named so; the test fails if none
		// matches.
		for (int i = 0; i < count(playlists); i++) {
			if (name.equals(row(playlists, i).get("PlaylistName"))) {
				tapRowAction(playlists, i, "Delete");
				return;
			}
		}
		fail("no playlist " + name);
	}

	private static void addToPlaylist(MyPlaylist playlists, String idRing, String playlistId) {
		// Writes straight to the database without the UI, so the screen shows the track only after
		// it reloads.
		DBHandler db = new DBHandler(playlists);
		db.addTrackPlaylist(idRing, playlistId);
		db.closeDatabase();
	}

	private static int count(MyPlaylist playlists) {
		return ((ListView) playlists.findViewById(R.id.myMusicsList)).getAdapter().getCount();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> row(MyPlaylist playlists, int position) {
		return (Map<String, String>) ((ListView) playlists.findViewById(R.id.myMusicsList)).getItemAtPosition(position);
	}
}
