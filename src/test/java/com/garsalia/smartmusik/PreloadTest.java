/*
 * Exercises PreloadCatalogue, which reads an album catalogue from PRELOAD_XML_FILE into an
 * expandable list of albums and their tracks. openPreload first copies the stub catalogue into
 * place or deletes it, then opens the screen and waits until the list shows. clickTrack expands an
 * album, clicks one track row and returns that row so its progress bar can be checked. Buying a
 * rental goes through the rental dialog, the store's payment answer, a download service and
 * finally an entry in My Musics that plays.
 */
package com.garsalia.smartmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsalia.smartmusik.api.entity.TrackAlbum;
import com.garsalia.smartmusik.service.PlayerService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PreloadTest extends AppTestSupport {

	@Test
	public void listsTheAlbumsOfPreloadXmlWithTheirTracks() throws Exception {
		PreloadCatalogue preload = openPreload(true);
		ExpandableListView list = (ExpandableListView) preload.findViewById(R.id.preCatalogueList);
		// The stub catalogue holds five albums, and album 3 has two tracks.
		assertEquals(5, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Night Lanterns", group(list, 0).get("AlbumName"));
		list.expandGroup(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(3));
		Map<String, String> track = child(list, 3, 1);
		assertEquals("Monsoon", track.get("Song"));
		assertEquals("Rivermouth", track.get("Artist"));
		// TrackInfo joins size, genre, label and year with " | ".
		assertEquals("210KB | Rock | Batu Music | 2008", track.get("TrackInfo"));
	}

	@Test
	public void withoutPreloadXmlTheListIsEmptyAndTheScreenStays() throws Exception {
		PreloadCatalogue preload = openPreload(false);
		assertEquals(0, ((ExpandableListView) preload.findViewById(R.id.preCatalogueList)).getExpandableListAdapter().getGroupCount());
		// A missing catalogue leaves the list empty but must not close the screen.
		assertFalse(preload.isFinishing());
	}

	@Test
	public void previewStreamsFromThePreviewServer() throws Exception {
		PreloadCatalogue preload = openPreload(true);
		View row = clickTrack(preload, 0, 0);
		tapQuickAction("Play preview");
		ProgressBar progress = (ProgressBar) row.findViewById(R.id.progressBar);
		// The secondary progress reaches 100 once the whole preview has been fetched.
		waitUntil("the preview is fetched", () -> progress.getSecondaryProgress() == 100);
		assertEquals(View.VISIBLE, progress.getVisibility());
	}

	@Test
	public void aPaidPurchaseIsDownloadedIntoMyMusicsAndPlaysThereAndAnUnpaidOneIsNot() throws Exception {
		PreloadCatalogue preload = openPreload(true);
		clickTrack(preload, 2, 0);
		tapQuickAction("Rental");
		// Item 2 is the rental choice that leads to purchase type "4" with RENTAL_30_DURATION.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitForToast("Purchase failed: your balance is not enough.");
		assertNull(ownedTrack(preload, "2001"));
		// An unpaid purchase must not start the download service.
		assertNull(shadowOf(preload.getApplication()).getNextStartedService());

		store.setPaid(true);
		long before = System.currentTimeMillis();
		clickTrack(preload, 2, 0);
		tapQuickAction("Rental");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitForToast("Thank you for your purchase of Seribu Bintang.");
		// Runs the download service that the purchase started.
		runServices();
		waitForToast("Track added to My Musics");
		TrackAlbum owned = ownedTrack(preload, "2001");
		assertEquals("4", owned.PurchaseType);
		assertEquals("Maya Putri", owned.Artist);
		assertFalse(Long.parseLong(owned.ValidUntilDate) < before + Constants.RENTAL_30_DURATION);
		// The bought file is saved in SMART_MUSIK_DIR as "Artist - Song.g3n".
		File file = new File(Constants.SMART_MUSIK_DIR, "Maya Putri - Seribu Bintang.g3n");
		assertEquals(file.getPath(), owned.Preview);
		assertTrue("the bought file is downloaded", file.length() > 0);

		waitForBackgroundWork();
		// Finishes any service still pending from the download before My Musics is opened.
		runServices();
		MyMusics musics = openFromMenu(R.id.musicsBtn, MyMusics.class);
		tapRowAction(musics, 0, "Play");
		runServices();
		waitForBackgroundWork();
		assertEquals("Seribu Bintang - Maya Putri", ((TextView) musics.findViewById(R.id.currTrackLayout).findViewById(R.id.musicTitleTxt)).getText());
		assertTrue(PlayerService.mediaPlayer.isPlaying());
	}

	private static PreloadCatalogue openPreload(boolean withPreloadXml) throws Exception {
		// The directory is made first, because Files.copy does not create missing parent
		// directories.
		new File(Constants.SMART_MUSIK_DIR).mkdirs();
		if (withPreloadXml) {
			// The stub path is resolved against the working directory the tests run from.
			Files.copy(new File("stubs/preload.xml").toPath(), new File(Constants.PRELOAD_XML_FILE).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} else {
			new File(Constants.PRELOAD_XML_FILE).delete();
		}
		PreloadCatalogue preload = openFromMenu(R.id.preloadBtn, PreloadCatalogue.class);
		waitUntil("the catalogue is read", () -> preload.findViewById(R.id.preCatalogueList).isShown());
		return preload;
	}

	private static View clickTrack(PreloadCatalogue preload, int album, int track) {
		ShadowToast.reset();
		ExpandableListView list = (ExpandableListView) preload.findViewById(R.id.preCatalogueList);
		list.expandGroup(album);
		shadowOf(Looper.getMainLooper()).idle();
		// The album and track indexes become a packed position and then a flat list position;
		// getChildAt counts only the laid-out rows, so the first visible position is subtracted.
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(album, track));
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return row;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> group(ExpandableListView list, int group) {
		return (Map<String, String>) list.getExpandableListAdapter().getGroup(group);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> child(ExpandableListView list, int group, int child) {
		return (Map<String, String>) list.getExpandableListAdapter().getChild(group, child);
	}
}
