/*
 * Base for the Robolectric tests, doing the device's and the store's part. Before each test it
 * mounts external storage, gives every media source a 20-second length and starts a StoreServer on
 * the sample catalogue with payment off. Tests drive the app through the helpers here, which idle
 * the main looper and poll while the app's background threads work. runServices does Android's
 * part for started and stopped services and keeps the controllers it creates, so that stopHost can
 * destroy them after background work has ended.
 */
package com.garsalia.smartmusik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garsalia.smartmusik.api.SmartMusikAPI;
import com.garsalia.smartmusik.api.entity.Response;
import com.garsalia.smartmusik.api.entity.TrackAlbum;
import com.garsalia.smartmusik.data.DBHandler;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.StoreServer;

/**
 * Does the host's part for the tests: a mounted SD card, the store's stand-in with the sample
 * catalogue (unpaid), media info for MediaPlayer, and the services that the app asks to start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected StoreServer store;
	/**
	 * Controllers of the services that runServices created, at most one per service class.
	 */
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

	@Before
	public void startHost() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaInfo(20000, 0) gives every data source a 20000 ms duration and no preparation
		// delay; the preview test's 25% after 5 s depends on this.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(20000, 0));
		store = new StoreServer(new File("stubs/preload.xml"));
		store.start();
	}

	@After
	public void stopHost() {
		// Waiting first lets threads that are still calling the store finish before the store
		// stops and the services are destroyed.
		waitForBackgroundWork();
		for (ServiceController<? extends Service> service : services) {
			service.destroy();
		}
		store.stop();
	}

	/** Idles the main looper until the condition holds, while background threads do their work. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		// Up to 400 rounds with 25 ms sleeps, about 10 seconds plus idle time; runnables that
		// background threads post to the main looper run only during idle().
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting until " + what);
	}

	/** Waits until the app's own background threads have ended and their results are shown. */
	protected static void waitForBackgroundWork() {
		// Java names threads made without a name "Thread-" plus a number, so this matches threads
		// started with new Thread(...), as the app's fetchers are, and skips named threads.
		waitUntil("the background threads end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().startsWith("Thread-") && thread.isAlive()));
		// One more idle runs whatever the last thread posted before it ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitForToast(String text) {
		waitUntil("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Does Android's part for the services: destroys those stopped by the app or by themselves,
	 * then creates those that the app has asked to start, one of each class.
	 */
	@SuppressWarnings("unchecked")
	protected void runServices() throws ClassNotFoundException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		List<String> stopped = new ArrayList<String>();
		// Drains every stop request, so each request is handled only once.
		for (Intent intent; (intent = app.getNextStoppedService()) != null;) {
			stopped.add(intent.getComponent().getClassName());
		}
		for (Iterator<ServiceController<? extends Service>> i = services.iterator(); i.hasNext();) {
			ServiceController<? extends Service> service = i.next();
			// A service is destroyed if the app stopped its class or if the service called
			// stopSelf.
			if (stopped.contains(service.get().getClass().getName()) || shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				i.remove();
			}
		}
		// Because destroying comes first, a class that was stopped can be created anew from a
		// start in the same call.
		for (Intent intent; (intent = app.getNextStartedService()) != null;) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// A start for a class that already runs is consumed without a second startCommand.
			if (services.stream().noneMatch(service -> type.isInstance(service.get()))) {
				// The service is created and given one start command with flags 0 and start id 1.
				services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
			}
		}
	}

	/** Taps the list's row as a finger does. */
	protected static View clickRow(ListView list, int position) {
		// Selecting first brings the row into view so that it has a child view. The child index is
		// the position minus the first visible position: position 24 with 20 first visible gives
		// child 4.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
		return row;
	}

	/** Taps the row of the screen's list (myMusicsList), then the quick action that it offers. */
	protected static void tapRowAction(Activity activity, int row, String action) {
		clickRow((ListView) activity.findViewById(R.id.myMusicsList), row);
		tapQuickAction(action);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the item of the latest quick action menu that shows the given title. */
	protected static void tapQuickAction(String title) {
		// The popup's content view is the container whose children are the items, as
		// QuickActionMenu.show builds it.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			View item = items.getChildAt(i);
			if (title.equals(((TextView) item.findViewById(R.id.title)).getText().toString())) {
				item.performClick();
				return;
			}
		}
		fail("no quick action " + title);
	}

	/** Launches the app and taps the main menu's button, which opens the given screen. */
	protected static <T extends Activity> T openFromMenu(int button, Class<T> type) {
		// setup takes the activity through create, start and resume, so its buttons exist before
		// the click.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(button).performClick();
		return startedActivity(main, type);
	}

	/**
	 * Buys the catalogue's song from the store as the given purchase and stores its file and row
	 * as a download does, so that it is owned.
	 */
	protected TrackAlbum ownTrack(String song, int purchaseType, long validUntil) throws Exception {
		SmartMusikAPI api = new SmartMusikAPI(RuntimeEnvironment.getApplication());
		TrackAlbum track = api.searchTracks(song, 1).tracks.get(0);
		// Payment is on only for this purchase, so the store stays unpaid for the test's own
		// purchases unless the test turns payment on.
		store.setPaid(true);
		Response bought = api.buyTrack("ONLINE", track.IDRing, "5");
		store.setPaid(false);
		// This is the folder and the "Artist - Song.g3n" name that CatalogueTest expects a
		// download to use.
		File file = new File(Constants.SMART_MUSIK_DIR, track.Artist + " - " + track.Song + ".g3n");
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(bought.uri).openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The row's Preview field holds the local file path, as CatalogueTest checks for
		// downloaded tracks.
		track.Preview = file.getPath();
		track.PurchaseType = String.valueOf(purchaseType);
		track.ValidUntilDate = String.valueOf(validUntil);
		DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
		db.addTrack(track);
		db.closeDatabase();
		return track;
	}

	protected static TrackAlbum ownedTrack(Activity activity, String idRing) {
		DBHandler db = new DBHandler(activity);
		TrackAlbum track = db.getTrack(idRing);
		db.closeDatabase();
		return track;
	}

	protected static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails with the actual intent, or null, when the app started nothing or another screen;
		// otherwise it builds that screen from the intent so the intent's extras reach it.
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
