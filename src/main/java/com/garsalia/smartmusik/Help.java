/*
 * Sets the help layout as this activity's content when the activity is created.
 */
package com.garsalia.smartmusik;

import android.app.Activity;
import android.os.Bundle;

public class Help extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
