package com.garsalia.smartmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsalia.smartmusik.data.DBHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTest extends AppTestSupport {

	@Test
	public void launchShowsTheMenuAndCreatesTheDefaultPlaylistOnce() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		waitForBackgroundWork();

		ViewGroup menu = (ViewGroup) main.findViewById(R.id.menuLayout);
		List<String> labels = new ArrayList<String>();
		for (int id : new int[] { R.id.preloadBtn, R.id.onlineBtn, R.id.musicsBtn, R.id.playlistsBtn, R.id.accountBtn, R.id.helpBtn }) {
			View button = menu.findViewById(id);
			assertTrue(button instanceof ImageView && button.isShown());
			labels.add(((TextView) ((ViewGroup) button.getParent()).getChildAt(1)).getText().toString());
		}
		assertEquals(Arrays.asList("Preload", "Online", "My Musics", "My Playlists", "My Account", "Help"), labels);

		Robolectric.buildActivity(Main.class).setup();
		waitForBackgroundWork();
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
		assertTrue(text, text.contains(help.getString(R.string.help_text8)));
		assertTrue(shadowOf(help).getContentView().isShown());
	}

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
