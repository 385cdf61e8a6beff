/*
 * Exercises the MyMusics screen over tracks that ownTrack places in the database from a song
 * title, a purchase type and a validity time in milliseconds. The tests cover the rows' status and
 * colour, playback through PlayerService and its static mediaPlayer, pausing for phone calls,
 * adding to playlists, renewing, subscribing and removing. Starting playback takes a fixed order
 * of steps, bundled in play: tap the row action, run the started services, wait for the decoding
 * in the background, then run the services again. The list shows the tracks in reverse order of
 * insertion, so the track owned last is row 0.
 */
package com.garsalia.smartmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsalia.smartmusik.api.SmartMusikAPI;
import com.garsalia.smartmusik.api.entity.TrackAlbum;
import com.garsalia.smartmusik.data.DBHandler;
import com.garsalia.smartmusik.service.PlayerService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

public class MyMusicsTest extends AppTestSupport {

	/**
	 * Read once when the class loads, so every validity time in a test is measured from the same
	 * instant.
	 */
	private static final long NOW = System.currentTimeMillis();

	@Test
	public void listsOwnedTracksWithTheirLicenceStatusAndColour() throws Exception {
		// Purchase types 5, 1, 3 and 0 map to Permanent in black, Subscribed in blue, a "Valid
		// Until" date in magenta and Expired in red, as the row asserts below check.
		ownTrack("City of Lights", 5, NOW);
		ownTrack("Seribu Bintang", 1, NOW);
		ownTrack("Stone Bridge", 3, NOW + Constants.RENTAL_14_DURATION);
		ownTrack("Blue Verandah", 0, NOW);
		MyMusics musics = openMyMusics();
		ListView list = (ListView) musics.findViewById(R.id.myMusicsList);
		assertEquals(4, list.getAdapter().getCount());
		assertRow(list, 0, "Blue Verandah", "Status: Expired", Color.RED);
		assertRow(list, 1, "Stone Bridge", "Valid Until: ", Color.MAGENTA);
		assertRow(list, 2, "Seribu Bintang", "Status: Subscribed", Color.BLUE);
		assertRow(list, 3, "City of Lights", "Status: Permanent", Color.BLACK);
		assertEquals("Sora Trio | Jazz | 2010", ((TextView) list.getChildAt(0).findViewById(R.id.artistNameTxt)).getText());
		waitForBackgroundWork();
		// Album art is cached per album name in the files directory, so two albums must leave two
		// separate files once the background fetch is done.
		for (String album : new String[] { "Quiet Hours", "Night Lanterns" }) {
			assertTrue("each album's art is cached apart", new File(musics.getFilesDir(), "AlbumId-" + album + ".jpg").exists());
		}
	}

	@Test
	public void playDecodesAndPlaysThenPausesResumesAndWrapsAround() throws Exception {
		ownTrack("City of Lights", 5, NOW);
		ownTrack("Low Tide", 5, NOW);
		MyMusics musics = openMyMusics();
		// Tapping row 1 (City of Lights, as the list is reversed) opens the quick action popup;
		// dismissing it picks no action but leaves that row as the one the playback toggle will
		// play.
		clickRow((ListView) musics.findViewById(R.id.myMusicsList), 1);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		// The decoder takes the lock on PlayerService.class, so while this block holds it the
		// click and the service start must return with mediaPlayer still null; the decoding
		// finishes only after the block ends and the wait below.
		synchronized (PlayerService.class) {
			// the decoder waits for this lock: the tap comes back before the file is decoded
			musics.findViewById(R.id.playbackBtn).performClick();
			runServices();
			assertNull("the file is decoded off the UI thread", PlayerService.mediaPlayer);
		}
		waitForBackgroundWork();
		assertEquals("the toggle plays the row tapped last", "City of Lights - The Lanterns", text(musics, R.id.musicTitleTxt));
		play(musics, 0);
		assertEquals("Low Tide - The Lanterns", text(musics, R.id.musicTitleTxt));
		assertEquals("00:20", text(musics, R.id.totalTimeTxt));
		assertTrue(PlayerService.mediaPlayer.isPlaying());
		// The decoded audio is written to the cache file named Error.log, and its first four bytes
		// must be a RIFF header.
		byte[] decoded = Files.readAllBytes(new File(musics.getCacheDir(), "Error.log").toPath());
		assertEquals("RIFF", new String(decoded, 0, 4));
		NotificationManager notifications = (NotificationManager) musics.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(PlayerService.NOTIFICATION_ID));
		// Moving the main looper three seconds ahead lets the elapsed-time updates run, so the
		// current time can no longer read "00:00".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotEquals("the time goes on", "00:00", text(musics, R.id.currTimeTxt));

		musics.findViewById(R.id.playbackBtn).performClick();
		assertFalse(PlayerService.mediaPlayer.isPlaying());
		musics.findViewById(R.id.playbackBtn).performClick();
		assertTrue(PlayerService.mediaPlayer.isPlaying());

		// The old player is kept to prove that switching tracks releases it, leaving its shadow in
		// the END state.
		MediaPlayer replaced = PlayerService.mediaPlayer;
		// Row 0 is Low Tide and row 1 is City of Lights: next goes 0 to 1, next again wraps from 1
		// to 0, and prev wraps from 0 back to 1.
		tap(musics, R.id.nextBtn);
		assertEquals("City of Lights - The Lanterns", text(musics, R.id.musicTitleTxt));
		assertEquals("the replaced player is released", ShadowMediaPlayer.State.END, shadowOf(replaced).getState());
		tap(musics, R.id.nextBtn);
		assertEquals("Low Tide - The Lanterns", text(musics, R.id.musicTitleTxt));
		tap(musics, R.id.prevBtn);
		assertEquals("City of Lights - The Lanterns", text(musics, R.id.musicTitleTxt));
		assertTrue(PlayerService.mediaPlayer.isPlaying());
	}

	@Test
	public void aRingingPhonePausesAndTheEndOfTheCallResumes() throws Exception {
		ownTrack("City of Lights", 5, NOW);
		MyMusics musics = openMyMusics();
		play(musics, 0);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) musics.getSystemService(Context.TELEPHONY_SERVICE));
		// Setting the call state through the shadow notifies the app's phone listener, so ringing
		// must pause the player and going idle must resume it.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(PlayerService.mediaPlayer.isPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(PlayerService.mediaPlayer.isPlaying());
	}

	@Test
	public void anExpiredTrackOrAMissingFileIsNotPlayedAndTheNextTrackStillPlays() throws Exception {
		// Rows end up as 0 Low Tide, 1 Paper Boats and 2 City of Lights; City of Lights is a type
		// 2 licence that ran out a day ago, and Paper Boats loses its file, whose path ownTrack
		// returns in Preview.
		ownTrack("City of Lights", 2, NOW - Constants.ONE_DAY);
		new File(ownTrack("Paper Boats", 5, NOW).Preview).delete();
		ownTrack("Low Tide", 5, NOW);
		MyMusics musics = openMyMusics();
		play(musics, 2);
		assertEquals("Song has expired, please renew license or subscribe", ShadowToast.getTextOfLatestToast());
		assertNull(PlayerService.mediaPlayer);
		// A refused track must neither create a player nor start the service.
		assertFalse(PlayerService.serviceStarted);
		play(musics, 1);
		assertEquals("File not found or corrupt", ShadowToast.getTextOfLatestToast());
		assertFalse(PlayerService.serviceStarted);
		play(musics, 0);
		assertEquals("Low Tide - The Lanterns", text(musics, R.id.musicTitleTxt));
		assertTrue(PlayerService.mediaPlayer.isPlaying());
	}

	@Test
	public void addToPlaylistAddsTheTrackOnceToTheTappedPlaylist() throws Exception {
		ownTrack("City of Lights", 5, NOW);
		MyMusics musics = openMyMusics();
		DBHandler db = new DBHandler(musics);
		// Removing playlist id "0", the default one, leaves no playlist, so the action shows a
		// hint instead of the playlist dialog.
		db.removePlaylist("0");
		tapRowAction(musics, 0, "Add to Playlist");
		assertEquals("Create playlist first at My Playlists menu", ShadowToast.getTextOfLatestToast());

		// Each new playlist takes the lowest free id: Gym 0, Road Trip 1, Sleep 2, Work 3;
		// removing 0 and 2 leaves Road Trip and Work, so Work is item 1 of the dialog.
		for (String name : new String[] { "Gym", "Road Trip", "Sleep", "Work" }) {
			db.createPlaylist(name);
		}
		db.removePlaylist("0");
		db.removePlaylist("2");
		db.closeDatabase();
		// The same track is added twice to Work: the first tap adds it and the second is refused
		// as already present.
		for (String expected : new String[] { "Song added to playlist", "Already added to this playlist" }) {
			tapRowAction(musics, 0, "Add to Playlist");
			assertEquals("Work", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			assertEquals(expected, ShadowToast.getTextOfLatestToast());
		}
		db = new DBHandler(musics);
		// Exactly one track under id "3" proves the dialog item maps to Work's own id and not to
		// its position in the list.
		assertEquals("added to Work's own id", 1, db.getPlaylist("3").size());
		db.closeDatabase();
	}

	@Test
	public void renewingALicenceNeedsAPaidPurchase() throws Exception {
		ownTrack("City of Lights", 2, NOW + Constants.ONE_DAY);
		MyMusics musics = openMyMusics();
		// Item 2 of the renewal dialog is the rental choice; unpaid, the purchase type stays "2",
		// and paid, it becomes "4" with a validity of at least RENTAL_30_DURATION from NOW.
		renew(musics, 2);
		waitForToast("Purchase failed: your balance is not enough.");
		assertEquals("2", ownedTrack(musics, "1001").PurchaseType);

		store.setPaid(true);
		renew(musics, 2);
		waitForToast("Thank you for your purchase of City of Lights.");
		TrackAlbum owned = ownedTrack(musics, "1001");
		assertEquals("4", owned.PurchaseType);
		assertTrue(Long.parseLong(owned.ValidUntilDate) >= NOW + Constants.RENTAL_30_DURATION);
	}

	@Test
	public void subscribingAnExpiredTrackStoresItAsSubscribed() throws Exception {
		ownTrack("City of Lights", 0, NOW);
		store.setPaid(true);
		// The account is subscribed through the API before the screen opens, so the Subscribe row
		// action finds an active subscription.
		new SmartMusikAPI(RuntimeEnvironment.getApplication()).subscribe();
		MyMusics musics = openMyMusics();
		waitForBackgroundWork();
		DBHandler db = new DBHandler(musics);
		assertTrue("the account's subscription is active", db.checkSubscription());
		db.closeDatabase();
		tapRowAction(musics, 0, "Subscribe");
		waitForToast("Thank you for your purchase of City of Lights.");
		assertEquals("1", ownedTrack(musics, "1001").PurchaseType);
		assertRow((ListView) musics.findViewById(R.id.myMusicsList), 0, "City of Lights", "Status: Subscribed", Color.BLUE);
	}

	@Test
	public void removeDeletesTheTrackAndASubscribedOneAtTheStoreFirst() throws Exception {
		// Row 0 is City of Lights (type 5) and row 1 is Seribu Bintang (type 1, subscribed); the
		// subscribed track is removed at the store before it is deleted locally.
		ownTrack("Seribu Bintang", 1, NOW);
		ownTrack("City of Lights", 5, NOW);
		MyMusics musics = openMyMusics();
		tapRowAction(musics, 0, "Remove");
		assertEquals("Track removed", ShadowToast.getTextOfLatestToast());
		assertNull(ownedTrack(musics, "1001"));
		// With the store stopped, removing the subscribed track cannot finish, so the row must
		// stay.
		store.stop();
		tapRowAction(musics, 0, "Remove");
		waitForBackgroundWork();
		assertNotNull("kept while the store can't be reached", ownedTrack(musics, "2001"));
		store.start();
		// Clearing the toasts stops the earlier "Track removed" from satisfying the wait below.
		ShadowToast.reset();
		clickRow((ListView) musics.findViewById(R.id.myMusicsList), 0);
		tapQuickAction("Remove");
		assertNotNull("the tap does not wait for the store", ownedTrack(musics, "2001"));
		waitForToast("Track removed");
		assertNull(ownedTrack(musics, "2001"));
		assertEquals(0, ((ListView) musics.findViewById(R.id.myMusicsList)).getAdapter().getCount());
	}

	private static MyMusics openMyMusics() {
		MyMusics musics = openFromMenu(R.id.musicsBtn, MyMusics.class);
		// Idling the main looper lets the list fill before the caller reads its rows.
		shadowOf(Looper.getMainLooper()).idle();
		return musics;
	}

	private void play(MyMusics musics, int row) throws Exception {
		tapRowAction(musics, row, "Play");
		runServices();
		waitForBackgroundWork();
		// The second run starts any service that was only requested once decoding finished in the
		// background.
		runServices();
	}

	private static void tap(MyMusics musics, int button) {
		musics.findViewById(button).performClick();
		waitForBackgroundWork();
	}

	private static void renew(MyMusics musics, int rental) {
		// Reset first so that the toast the caller waits for can only come from this renewal.
		ShadowToast.reset();
		tapRowAction(musics, 0, "Renew License");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(rental);
	}

	private static void assertRow(ListView list, int position, String song, String status, int colour) {
		// getView with a null convertView builds a fresh row, so the check does not depend on
		// which rows the ListView has laid out.
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(song, ((TextView) row.findViewById(R.id.musicTitleTxt)).getText());
		TextView info = (TextView) row.findViewById(R.id.infoTxt);
		assertTrue(info.getText().toString(), info.getText().toString().startsWith(status));
		assertEquals(colour, info.getCurrentTextColor());
	}

	private static String text(MyMusics musics, int id) {
		// Reads from the now-playing layout, since the list rows use the same view ids.
		return ((TextView) musics.findViewById(R.id.currTrackLayout).findViewById(id)).getText().toString();
	}
}
