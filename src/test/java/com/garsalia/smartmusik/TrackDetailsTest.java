/*
 * Opens TrackDetails with the extra TrackId "7", waits until the info layout shows, and checks
 * that the loading layout is gone and each field shows its value with its label.
 */
package com.garsalia.smartmusik;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TrackDetailsTest extends AppTestSupport {

	@Test
	public void showsTheDetailsOfTheTrack() {
		// The activity reads the track id from the "TrackId" extra as a string.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackDetails.class).putExtra("TrackId", "7");
		TrackDetails details = Robolectric.buildActivity(TrackDetails.class, intent).setup().get();
		waitUntil("the details are loaded", () -> details.findViewById(R.id.infoLayout).isShown());
		assertEquals(View.GONE, details.findViewById(R.id.loadingLayout).getVisibility());
		assertEquals("Stone Bridge", text(details, R.id.trackTitleTxt));
		assertEquals("Rivermouth", text(details, R.id.artistTxt));
		// For this track the album text reads the same as the artist.
		assertEquals("Rivermouth", text(details, R.id.albumTxt));
		assertEquals("Year: 2008", text(details, R.id.yearTxt));
		assertEquals("Genre: Rock", text(details, R.id.genreTxt));
		assertEquals("Composer : Adi Nugroho", text(details, R.id.composerTxt));
		assertEquals("Label: Batu Music", text(details, R.id.labelTxt));
	}

	/**
	 * Reads one view's text as a plain String so it compares directly with the expected value.
	 */
	private static String text(TrackDetails details, int id) {
		return ((TextView) details.findViewById(id)).getText().toString();
	}
}
