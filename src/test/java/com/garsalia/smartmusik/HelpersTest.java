/*
 * Tests the app's helpers apart from the catalogue screens: album art fetching with its file cache
 * and default image, the API's streamed and update downloads, parcelling of track objects, and the
 * Packages calls that start system screens, back up an APK and list packages. Activities are built
 * with Robolectric only to give the helpers a context and views.
 */
package com.garsalia.smartmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garsalia.smartmusik.api.SmartMusikAPI;
import com.garsalia.smartmusik.api.entity.Track;
import com.garsalia.smartmusik.api.entity.TrackAlbum;
import com.garsalia.smartmusik.utils.NetUtils;
import com.garsalia.smartmusik.utils.Packages;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HelpersTest extends AppTestSupport {

	@Test
	public void albumArtIsFetchedThenReadFromTheCacheElseTheDefaultArtShows() throws Exception {
		// The help screen serves only as a live activity that hosts the image views.
		Activity activity = Robolectric.buildActivity(Help.class).setup().get();
		LinearLayout screen = new LinearLayout(activity);
		activity.setContentView(screen);
		ImageView fetched = new ImageView(activity), cached = new ImageView(activity), missing = new ImageView(activity);
		screen.addView(fetched);
		screen.addView(cached);
		screen.addView(missing);
		// Fetched art is saved as AlbumId-<id>.jpg in the files directory.
		NetUtils.getAlbumArt(activity, fetched, "http://catalog.example/art/101.png", "101");
		waitUntil("the art is shown", () -> fetched.getDrawable() != null);
		assertNotEquals(R.drawable.default_art, shadowOf(fetched.getDrawable()).getCreatedFromResId());
		assertTrue(new File(activity.getFilesDir(), "AlbumId-101.jpg").exists());

		// With the store down, art 101 must come from the cached file, while art 301, never
		// fetched, falls back to default_art.
		store.stop();
		NetUtils.getAlbumArt(activity, cached, "http://catalog.example/art/101.png", "101");
		waitUntil("the cached art is shown", () -> cached.getDrawable() != null);
		assertNotEquals(R.drawable.default_art, shadowOf(cached.getDrawable()).getCreatedFromResId());
		NetUtils.getAlbumArt(activity, missing, "http://catalog.example/art/301.png", "301");
		waitUntil("the default art is shown", () -> missing.getDrawable() != null);
		assertEquals(R.drawable.default_art, shadowOf(missing.getDrawable()).getCreatedFromResId());
		// Restarted so that stopHost can stop it.
		store.start();
	}

	@Test
	public void aDownloadHandsBackAnOpenStreamAndNothingForAnErrorPage() throws Exception {
		SmartMusikAPI api = new SmartMusikAPI(RuntimeEnvironment.getApplication());
		File update = File.createTempFile("update", ".apk");
		Files.write(update.toPath(), "apk".getBytes());
		// The store serves this file as the update for version 9.0.
		store.setUpdate("9.0", update);
		GetMethod get = new GetMethod("http://updates.example/auto/download/" + update.getName());
		// With AS_INPUT_STREAM the call returns the open response stream, which the caller closes.
		try (InputStream in = (InputStream) api.getRequestAsStream(get, SmartMusikAPI.AS_INPUT_STREAM, null)) {
			assertEquals("apk", new String(in.readAllBytes()));
		}
		File target = new File(update.getParent(), "tmp-" + update.getName());
		// none.apk is answered with an error page, which downloadUpdate reports as null and does
		// not save as the target file.
		assertNull(api.downloadUpdate("http://updates.example/auto/download/none.apk", target.getPath()));
		assertFalse("an error page is saved as no update", target.exists());
	}

	@Test
	public void tracksComeBackWholeFromAParcel() {
		Track track = new Track();
		track.PurchaseDate = "1700000000000";
		TrackAlbum albumTrack = new TrackAlbum();
		albumTrack.Composer = "Composer";
		albumTrack.Label = "Label";
		albumTrack.ContentType = "audio";
		albumTrack.Update = "2012-01-01";
		// Both objects share one parcel and are read back in the order they were written, after
		// rewinding to position 0.
		Parcel parcel = Parcel.obtain();
		track.writeToParcel(parcel, 0);
		albumTrack.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals("1700000000000", Track.CREATOR.createFromParcel(parcel).PurchaseDate);
		TrackAlbum read = TrackAlbum.CREATOR.createFromParcel(parcel);
		assertEquals(Arrays.asList("Composer", "Label", "audio", "2012-01-01"), Arrays.asList(read.Composer, read.Label, read.ContentType, read.Update));
	}

	@Test
	public void packagesStartTheSystemScreensAndBackUpAnApk() throws Exception {
		Activity activity = Robolectric.buildActivity(Help.class).setup().get();
		Application app = activity.getApplication();
		// Uninstall starts ACTION_DELETE with a package: URI for the system screen.
		assertTrue(Packages.doUninstall(activity, "com.example.old"));
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.old", uninstall.getDataString());

		assertTrue(Packages.doLaunch(activity, app.getPackageName(), Main.class.getName()));
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		File apk = File.createTempFile("app", ".apk");
		Files.write(apk.toPath(), "apk".getBytes());
		assertTrue(Packages.doBackup(app, "com.example.app", apk.getPath()));
		// The backup goes under My Backups/apps on external storage and is named after the
		// package.
		File backup = new File(Environment.getExternalStorageDirectory(), "My Backups/apps/com.example.app.apk");
		assertEquals("apk", new String(Files.readAllBytes(backup.toPath())));

		// The test app's own entry comes first, and its name is Main's class name.
		assertEquals(Main.class.getName(), Packages.getInstalledPackages(app).get(0).name);
	}
}
