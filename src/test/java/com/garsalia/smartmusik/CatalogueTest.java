/*
 * Drives the online catalogue screens against the store server. The tests cover paging of artists,
 * albums and tracks with the footer, the back key between levels, the New and Top tabs, search,
 * the preview player, and purchases through to the download service and the My Musics rows. Each
 * test opens screens through the AppTestSupport helpers, waits with loadedList or waitUntil for
 * the background loads, then checks the list, toasts, started services and stored rows.
 * useCatalogueOf swaps in a generated catalogue of numbered artists, each with one album and one
 * track.
 */
package com.garsalia.smartmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsalia.smartmusik.api.SmartMusikAPI;
import com.garsalia.smartmusik.api.entity.TrackAlbum;
import com.garsalia.smartmusik.service.DownloadService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StoreServer;

public class CatalogueTest extends AppTestSupport {

	@Test
	public void browsesArtistsAlbumsAndTracksTwentyAPageWithBack() throws Exception {
		// 25 artists make one full page of 20 and a second page of 5.
		useCatalogueOf(25);
		OnlineCatalogue catalogue = (OnlineCatalogue) openTab(openCatalogues(), null);
		ListView list = loadedList(catalogue, 20);
		assertEquals("Artist 01", item(list, 0, "ArtistName"));

		// After the short page the footer still reads More; only a further tap turns it into the
		// end marker, which can no longer be clicked.
		catalogue.footerView.performClick();
		loadedList(catalogue, 25);
		assertEquals("More", footerText(catalogue));
		catalogue.footerView.performClick();
		waitUntil("the last page", () -> "No more data available".equals(footerText(catalogue)));
		assertFalse(catalogue.footerView.isClickable());

		// Row 24 is Artist 25, with one album and one track. 1999 + 25 gives the year 2024, and
		// 160044 bytes show as 160044 / 1024 = 156 KB.
		clickRow(list, 24);
		list = loadedList(catalogue, 1);
		assertEquals("Album 25", item(list, 0, "AlbumName"));
		assertEquals("Pop | 2024", item(list, 0, "AlbumInfo"));
		clickRow(list, 0);
		list = loadedList(catalogue, 1);
		assertEquals("Song 25", item(list, 0, "Song"));
		assertEquals("156KB | Pop | Label 25 | 2024", item(list, 0, "TrackInfo"));

		// Back goes up one level at a time, and the artists level shows its first page of 20
		// again.
		assertTrue(catalogue.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("Album 25", item(loadedList(catalogue, 1), 0, "AlbumName"));
		assertTrue(catalogue.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("Artist 01", item(loadedList(catalogue, 20), 0, "ArtistName"));
	}

	@Test
	public void aPageIsAskedForOnceAndNotShownOnceItsLevelIsLeft() throws Exception {
		// 40 artists fill exactly two pages.
		useCatalogueOf(40);
		OnlineCatalogue catalogue = (OnlineCatalogue) openTab(openCatalogues(), null);
		ListView list = loadedList(catalogue, 20);
		// The footer cannot be clicked while a page loads, so a second tap sends no second
		// request.
		catalogue.footerView.performClick();
		assertFalse("a second tap while the page loads asks for nothing", catalogue.footerView.isClickable());
		loadedList(catalogue, 40);

		// The third-page request is still pending when row 0 opens its album, so the artists'
		// reply must not be added to the album list.
		catalogue.footerView.performClick();
		list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), 0);
		loadedList(catalogue, 1);
		waitForBackgroundWork();
		assertEquals("the artists' last page is not shown as albums", 1, listCount(list));
		assertEquals("More", footerText(catalogue));
		assertEquals(21, catalogue.startIdx);
	}

	@Test
	public void togglesAndMenuSwitchBetweenNewTopAndCatalogue() throws Exception {
		Catalogues catalogues = openCatalogues();
		assertEquals("CATALOGUE", catalogues.getTabHost().getCurrentTabTag());

		Activity newRelease = openTab(catalogues, catalogues.newToggleBtn);
		assertEquals("NEW", catalogues.getTabHost().getCurrentTabTag());
		assertTrue(catalogues.newToggleBtn.isChecked() && !catalogues.topToggleBtn.isChecked());
		// the artist with the newest album comes first
		assertEquals("Maya Putri", item(loadedList(newRelease, 4), 0, "ArtistName"));

		Activity top = openTab(catalogues, catalogues.topToggleBtn);
		assertEquals("TOP", catalogues.getTabHost().getCurrentTabTag());
		assertTrue(catalogues.topToggleBtn.isChecked() && !catalogues.newToggleBtn.isChecked());
		assertEquals(4, listCount(loadedList(top, 4)));

		// Menu item 0 goes back to the catalogue tab and unchecks both toggles.
		shadowOf(catalogues).clickMenuItem(0);
		assertEquals("CATALOGUE", catalogues.getTabHost().getCurrentTabTag());
		assertFalse(catalogues.newToggleBtn.isChecked() || catalogues.topToggleBtn.isChecked());
	}

	@Test
	public void searchShowsPagedResultsAndAnEmptyQueryOpensNothing() throws Exception {
		useCatalogueOf(25);
		Catalogues catalogues = openCatalogues();
		// An empty query starts no results screen.
		search(catalogues, "");
		assertNull(shadowOf(catalogues).getNextStartedActivity());

		search(catalogues, "song");
		SearchCatalogue results = startedActivity(catalogues, SearchCatalogue.class);
		ListView list = loadedList(results, 20);
		assertEquals("Song 01", item(list, 0, "Song"));
		// Art loads on background threads, so the image is checked only after those threads end.
		waitForBackgroundWork();
		ImageView art = (ImageView) list.getChildAt(0).findViewById(R.id.albumArtImg);
		assertNotEquals("the track's art shows", R.drawable.default_art, shadowOf(art.getDrawable()).getCreatedFromResId());
		// Song 02 has no FileSize, so the text before the first bar is empty.
		assertEquals("a track with no size is listed without one", " | Pop | Label 02 | 2001", item(list, 1, "TrackInfo"));
		results.footerView.performClick();
		loadedList(results, 25);
	}

	@Test
	public void previewStreamsIntoTheTrackRow() throws Exception {
		OnlineCatalogue catalogue = openTracksOf("The Lanterns", "Night Lanterns");
		ListView list = (ListView) catalogue.findViewById(R.id.onlineCatalogueList);
		// Row 1 is the album's second track.
		View row = clickRow(list, 1);
		tapQuickAction("Play preview");
		ProgressBar progress = (ProgressBar) row.findViewById(R.id.progressBar);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Secondary progress at 100 with primary at 0 means the fetch has ended and no second of
		// play has been counted yet.
		waitUntil("the preview is fetched", () -> progress.getSecondaryProgress() == 100 && progress.getProgress() == 0);
		// 5 s of the 20000 ms media length gives 5000 * 100 / 20000 = 25.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(25, progress.getProgress());
		catalogue.onDestroy();
		// Destroying the screen stops the preview, which deletes the preview temp file from the
		// cache directory.
		assertEquals("the preview stops with the screen", 0, catalogue.getCacheDir().list((dir, name) -> name.startsWith("preview")).length);
	}

	@Test
	public void unpaidPurchaseShowsTheStoreMessageAndDownloadsNothing() throws Exception {
		OnlineCatalogue catalogue = openTracksOf("The Lanterns", "Night Lanterns");
		clickRow((ListView) catalogue.findViewById(R.id.onlineCatalogueList), 0);
		tapQuickAction("Permanent");
		// The store is unpaid by default, so confirming the purchase brings back the store's
		// balance message.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("Purchase failed: your balance is not enough.");
		assertNull(shadowOf(catalogue.getApplication()).getNextStartedService());
		assertNull(ownedTrack(catalogue, "1001"));
	}

	@Test
	public void paidPurchaseIsDownloadedIntoMyMusics() throws Exception {
		store.setPaid(true);
		OnlineCatalogue catalogue = openTracksOf("The Lanterns", "Night Lanterns");
		long before = System.currentTimeMillis();
		// Rental entry 0 is stored as purchase type 2, valid for RENTAL_7_DURATION from the
		// purchase.
		buyRental(catalogue, 0, 0);
		TrackAlbum owned = ownedTrack(catalogue, "1001");
		assertEquals("2", owned.PurchaseType);
		assertTrue(Long.parseLong(owned.ValidUntilDate) >= before + Constants.RENTAL_7_DURATION);
		File file = new File(Constants.SMART_MUSIK_DIR, "The Lanterns - City of Lights.g3n");
		// 160044 is the catalogue's FileSize for this track, so the whole file was written.
		assertEquals(160044, file.length());
		assertEquals(file.getPath(), owned.Preview);
	}

	@Test
	public void aLongerRentalRenewsAnOwnedTrack() throws Exception {
		store.setPaid(true);
		OnlineCatalogue catalogue = openTracksOf("The Lanterns", "Night Lanterns");
		buyRental(catalogue, 0, 0);
		long before = System.currentTimeMillis();
		// Entry 2 for the same track replaces its row with type 4 and a RENTAL_30_DURATION
		// validity.
		buyRental(catalogue, 0, 2);
		TrackAlbum owned = ownedTrack(catalogue, "1001");
		assertEquals("4", owned.PurchaseType);
		assertTrue(Long.parseLong(owned.ValidUntilDate) >= before + Constants.RENTAL_30_DURATION);
	}

	@Test
	public void aPurchaseDownloadsTheTrackBoughtThoughAnotherRowIsTappedBeforeTheAnswer() throws Exception {
		store.setPaid(true);
		Activity newRelease = openNewTracks();
		ListView list = loadedList(newRelease, 2);
		clickRow(list, 0);
		tapQuickAction("Rental");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Row 1 is tapped while row 0's rental is still pending, so the download must use the
		// track that was bought, not the last one tapped.
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitUntil("the purchase", () -> shadowOf(newRelease.getApplication()).peekNextStartedService() != null);
		runServices();
		waitForToast("Track added to My Musics");
		waitForBackgroundWork();
		assertEquals("Maya Putri - Seribu Bintang.g3n", new File(ownedTrack(newRelease, "2001").Preview).getName());
		assertNull(ownedTrack(newRelease, "2002"));
	}

	@Test
	public void aFailedDownloadIsDroppedWithAMessageAndTheQueueGoesOn() throws Exception {
		OnlineCatalogue catalogue = openTracksOf("The Lanterns", "Night Lanterns");
		TrackAlbum bought = catalogue.mTrackList.get(0), unpaid = catalogue.mTrackList.get(1);
		store.setPaid(true);
		String uri = new SmartMusikAPI(catalogue).buyTrack("ONLINE", bought.IDRing, "5").uri;
		// the last queued goes first: a refused connection, then the store's error page for a file not bought
		DownloadService.queue(catalogue, uri, Constants.SMART_MUSIK_DIR, "bought.g3n", bought);
		// The same purchase URI with the unpaid track's IDRing, which the store answers with an
		// error page.
		DownloadService.queue(catalogue, uri.replace(bought.IDRing, unpaid.IDRing), Constants.SMART_MUSIK_DIR, "unpaid.g3n", unpaid);
		// Nothing accepts connections on port 81, so this download fails at once.
		DownloadService.queue(catalogue, "http://catalog.example:81/files/1.g3n", Constants.SMART_MUSIK_DIR, "refused.g3n", unpaid);
		runServices();
		waitForToast("Track added to My Musics");
		waitForBackgroundWork();
		// Both failures are reported by file name and dropped, and the bought file still arrives.
		assertTrue(ShadowToast.showedToast("Download failed: refused.g3n") && ShadowToast.showedToast("Download failed: unpaid.g3n"));
		assertNotNull(ownedTrack(catalogue, bought.IDRing));
		assertNull(ownedTrack(catalogue, unpaid.IDRing));
		NotificationManager notifications = (NotificationManager) catalogue.getSystemService(Context.NOTIFICATION_SERVICE);
		// The progress notification is gone after the failures as well as after the success.
		assertEquals("no download shows as going on", 0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void setRbtDownloadsNothing() throws Exception {
		store.setPaid(true);
		Activity newRelease = openNewTracks();
		clickRow(loadedList(newRelease, 2), 0);
		tapQuickAction("Set RBT");
		// Set RBT ends with the store's thank-you and queues no download.
		waitForToast("Thank you for your purchase of Seribu Bintang.");
		assertNull(shadowOf(newRelease.getApplication()).getNextStartedService());
	}

	/** Rents row's track for the rental_items entry, as a finger does, and lets the download run. */
	private void buyRental(OnlineCatalogue catalogue, int row, int rental) throws Exception {
		ShadowToast.reset();
		clickRow((ListView) catalogue.findViewById(R.id.onlineCatalogueList), row);
		tapQuickAction("Rental");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(rental);
		// The purchase runs in the background; the test waits until it asks for the download
		// service.
		waitUntil("the purchase", () -> shadowOf(catalogue.getApplication()).peekNextStartedService() != null);
		runServices();
		waitForToast("Track added to My Musics");
		waitForBackgroundWork();
		// The second call destroys the download service once it has stopped itself, so the next
		// buyRental creates the service anew.
		runServices();
	}

	private void useCatalogueOf(int artists) throws Exception {
		// Builds one artist per number, each with one album and one track: i = 7 gives Album 07,
		// IDRing 5007 and the year 2006.
		StringBuilder xml = new StringBuilder("<Reply>");
		for (int i = 1; i <= artists; i++) {
			String n = String.format("%02d", i);
			// Song 02 comes with no size
			xml.append("<Album name=\"Album " + n + "\" id=\"" + i + "\"><Track ID=\"" + i + "\"><IDRing>" + (5000 + i)
					+ "</IDRing><Song>Song " + n + "</Song><Artist>Artist " + n + "</Artist><Year>" + (1999 + i)
					+ "</Year><Genre>Pop</Genre><Publisher>Label " + n + "</Publisher>" + (i == 2 ? "" : "<FileSize>160044</FileSize>")
					+ "<AlbumArt>http://catalog.example/art/" + i + ".png</AlbumArt></Track></Album>");
		}
		File file = File.createTempFile("catalogue", ".xml");
		Files.write(file.toPath(), (xml + "</Reply>").getBytes());
		// The store started in startHost is replaced, so only this catalogue is served.
		store.stop();
		store = new StoreServer(file);
		store.start();
	}

	private static Catalogues openCatalogues() {
		return openFromMenu(R.id.onlineBtn, Catalogues.class);
	}

	/** Touches the toggle as a finger does (none for the current tab), then starts the tab's content as the host. */
	private static Activity openTab(Catalogues catalogues, View toggle) throws Exception {
		if (toggle != null) {
			long now = SystemClock.uptimeMillis();
			toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			toggle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The tab host only records the content intent, so the activity is built from it here as
		// the host would build it.
		Intent content = shadowOf(shadowOf(catalogues.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		return Robolectric.buildActivity(Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content)
				.setup().get();
	}

	private static OnlineCatalogue openTracksOf(String artist, String album) throws Exception {
		OnlineCatalogue catalogue = (OnlineCatalogue) openTab(openCatalogues(), null);
		// The sample catalogue lists four artists; The Lanterns has two albums, and Night Lanterns
		// has two tracks.
		ListView list = loadedList(catalogue, 4);
		clickRow(list, indexOf(list, "ArtistName", artist));
		list = loadedList(catalogue, 2);
		clickRow(list, indexOf(list, "AlbumName", album));
		loadedList(catalogue, 2);
		return catalogue;
	}

	/** Opens the New tab's first artist's album, with its two tracks. */
	private static Activity openNewTracks() throws Exception {
		Catalogues catalogues = openCatalogues();
		Activity newRelease = openTab(catalogues, catalogues.newToggleBtn);
		// The New tab lists four artists; the first has one album, which holds two tracks.
		clickRow(loadedList(newRelease, 4), 0);
		clickRow(loadedList(newRelease, 1), 0);
		return newRelease;
	}

	private static void search(Catalogues catalogues, String query) {
		// Menu item 1 opens the search dialog.
		shadowOf(catalogues).clickMenuItem(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.searchQueryTxt)).setText(query);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the activity's list has loaded the given number of rows. */
	private static ListView loadedList(Activity activity, int rows) {
		waitUntil(rows + " rows", () -> {
			ListView list = (ListView) activity.findViewById(R.id.onlineCatalogueList);
			// Besides the count, more than min(rows, 3) child views must be laid out, e.g. 2 for
			// one row plus its footer, so rows are on screen before they are clicked.
			return list.isShown() && listCount(list) == rows && list.getChildCount() > Math.min(rows, 3);
		});
		return (ListView) activity.findViewById(R.id.onlineCatalogueList);
	}

	private static int listCount(ListView list) {
		// The footer counts as an adapter item, so it is subtracted.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	@SuppressWarnings("unchecked")
	private static String item(ListView list, int position, String key) {
		// Each row is a map from a column key such as ArtistName to the text shown.
		return ((Map<String, String>) list.getItemAtPosition(position)).get(key);
	}

	private static int indexOf(ListView list, String key, String value) {
		for (int i = 0; i < listCount(list); i++) {
			if (value.equals(item(list, i, key))) {
				return i;
			}
		}
		// Fails the test when no row shows the value.
		throw new AssertionError(value + " not listed");
	}

	private static String footerText(OnlineCatalogue catalogue) {
		return ((TextView) catalogue.footerView.findViewById(R.id.footerTxt)).getText().toString();
	}
}
