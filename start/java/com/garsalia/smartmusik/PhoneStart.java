/*
 * Boots the app's launcher activity under Robolectric with native graphics after preparing what it
 * expects on a phone, lets the main looper run for about two seconds, then renders the activity's
 * window into a bitmap and writes it as a PNG. The store server is started before the activity and
 * stopped in the finally block, so it is shut down even when setup or drawing throws.
 */
package com.garsalia.smartmusik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StoreServer;

/**
 * The start: runs the app in Robolectric as a phone would. It does the host's part (a mounted SD
 * card with the maker's preload.xml, the store's stand-in server with the sample catalogue,
 * unpaid), starts the launcher activity and saves what the screen shows as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Constants.SMART_MUSIK_DIR).mkdirs();
		Files.copy(new File("stubs/preload.xml").toPath(), new File(Constants.PRELOAD_XML_FILE).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// Every data source reports a 20000 ms duration with no preparation delay, so media
		// players the app creates can prepare under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(20000, 0));
		// The server reads the same preload.xml that was copied to the SD card, so the store
		// answers from the same catalogue the app finds there.
		StoreServer store = new StoreServer(new File("stubs/preload.xml"));
		store.start();
		try {
			Activity main = Robolectric.buildActivity(Main.class).setup().get();
			// Twenty rounds of a 100 ms sleep followed by running the queued main-looper tasks
			// give work on other threads time to post results back before the screenshot. A single
			// idle would run only what was queued at that moment.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			View screen = main.getWindow().getDecorView();
			// setup has already laid out the decor view, so its size gives the bitmap dimensions.
			// A zero width or height would make createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The path is relative to the working directory, and FileOutputStream throws if the
			// target folder does not exist.
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("The screen is saved as target/screen.png");
		} finally {
			store.stop();
		}
	}
}
