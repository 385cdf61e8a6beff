/*
 * Empty activity: onCreate only calls the superclass and sets no layout.
 */
package com.garsalia.smartmusik;

import android.app.Activity;
import android.os.Bundle;

public class MyAccount extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
