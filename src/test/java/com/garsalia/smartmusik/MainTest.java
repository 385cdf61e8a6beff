/*
 * Drives the launcher activity Main under Robolectric and checks its menu, the one-time default
 * playlist, the Help screen, the account dialog and the update check at start-up. Each test builds
 * a fresh Main and waits for its background work to settle. It then reads results back through a
 * new DBHandler that it closes again, or through the latest toast and the started intents. The
 * store field from AppTestSupport decides each outcome: setPaid lets a subscription go through,
 * and setUpdate offers an apk under a version string.
 */
package com.garsalia.smartmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsalia.smartmusik.data.DBHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends AppTestSupport {

	@Test
	public void launchShowsTheMenuAndCreatesTheDefaultPlaylistOnce() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The default playlist is written off the UI thread, so the database is only read after
		// this wait.
		waitForBackgroundWork();

		ViewGroup menu = (ViewGroup) main.findViewById(R.id.menuLayout);
		List<String> labels = new ArrayList<String>();
		// Each menu button is an ImageView whose label is the second child of its parent layout,
		// so the labels are collected in the order of this array.
		for (int id : new int[] { R.id.preloadBtn, R.id.onlineBtn, R.id.musicsBtn, R.id.playlistsBtn, R.id.accountBtn, R.id.helpBtn }) {
			View button = menu.findViewById(id);
			assertTrue(button instanceof ImageView && button.isShown());
			labels.add(((TextView) ((ViewGroup) button.getParent()).getChildAt(1)).getText().toString());
		}
		assertEquals(Arrays.asList("Preload", "Online", "My Musics", "My Playlists", "My Account", "Help"), labels);

		// A second launch must not add another default playlist; the count of exactly one below
		// proves the playlist is created only once.
		Robolectric.buildActivity(Main.class).setup();
		waitForBackgroundWork();
		// A new handler sees what the activity wrote, and it is closed before the asserts so no
		// connection stays open into the next test.
		DBHandler db = new DBHandler(main);
		List<HashMap<String, String>> playlists = db.getPlaylists();
		db.closeDatabase();
		assertEquals(1, playlists.size());
		assertEquals("My Playlist", playlists.get(0).get("PlaylistName"));
	}

	@Test
	public void helpButtonOpensTheHelpText() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.helpBtn).performClick();
		Help help = startedActivity(main, Help.class);
		String text = collectText(help.getWindow().getDecorView());
		// The whole window's text is passed as the message, so a failure shows what the screen
		// held instead.
		assertTrue(text, text.contains(help.getString(R.string.help_text8)));
		assertTrue(shadowOf(help).getContentView().isShown());
	}

	@Test
	public void unpaidSubscribeFails() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		chooseAccountItem(main, 0);
		waitForToast("Subscription failed, please try again later.");
		assertFalse(subscriptionStored(main));
	}

	@Test
	public void paidSubscribeThenStatusThenUnsubscribe() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitForBackgroundWork();
		store.setPaid(true);
		chooseAccountItem(main, 0);
		waitForToast("You are successfully subscribed!");
		assertTrue(subscriptionStored(main));

		// Item 1 checks the status and item 2 unsubscribes; each asks the store and the stored row
		// must follow its answer.
		chooseAccountItem(main, 1);
		waitForToast("You are currently subscribed.");
		assertTrue(subscriptionStored(main));

		chooseAccountItem(main, 2);
		waitForToast("You are now unsubscribed.");
		assertFalse(subscriptionStored(main));

		// the stored row follows the store's answer
		DBHandler db = new DBHandler(main);
		// Writes a subscription row locally while the store says unsubscribed, so the status check
		// must report not subscribed and drop the row again.
		db.startSubscription("1", "2");
		db.closeDatabase();
		chooseAccountItem(main, 1);
		waitForToast("You are not subscribed yet.");
		assertFalse(subscriptionStored(main));
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		File apk = File.createTempFile("smartmusik-2.0", ".apk");
		Files.write(apk.toPath(), "new version".getBytes());
		// The store offers version "2.0" with this apk; launching must download it, show the
		// installer toast and start an install intent.
		store.setUpdate("2.0", apk);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitForToast("Lanjutkan proses instalasi..");
		Intent install = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The intent's data path must hold the same bytes that were written to the temp apk, which
		// proves the file came through the download.
		assertEquals("new version", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
	}

	@Test
	public void sameVersionIsNotUpdated() throws Exception {
		// Offering "1.0" is treated as no update, so neither an install intent nor any toast may
		// appear.
		store.setUpdate("1.0", File.createTempFile("smartmusik-1.0", ".apk"));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitForBackgroundWork();
		assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}

	private static void chooseAccountItem(Main main, int item) {
		main.findViewById(R.id.accountBtn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 0 is checked to be "Subscribe" before clicking, so a reordered dialog fails here
		// instead of running the wrong action.
		assertEquals("Subscribe", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(item);
	}

	private static boolean subscriptionStored(Main main) {
		DBHandler db = new DBHandler(main);
		boolean subscribed = db.checkSubscription();
		db.closeDatabase();
		return subscribed;
	}

	/**
	 * Walks the view tree depth first and ends each TextView's text with a newline, while other
	 * leaf views add nothing; a layout holding TextViews "A" and "B" yields "A\nB\n".
	 */
	private static String collectText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(collectText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
