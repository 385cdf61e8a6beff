/*
 * Holds shared constants: layout and list mode codes, menu ids, storage paths built from the
 * external storage directory, service addresses, playlist modes, day-based durations and expiry
 * type codes. All are plain ints and strings, so codes from different groups overlap and carry
 * meaning only within their own group.
 */
package com.garsalia.smartmusik;

import android.os.Environment;

public class Constants {

	public static final String APP_NAME = "com.garsalia.smartfren.musik";
	 
	/* application mode */
	public static final int LOGIN_LAYOUT = 0;
	public static final int LOADING_LAYOUT = 1;
	public static final int MENU_LAYOUT = 2;

	public static final String BUFFER_FILE = "Error.log";
	/**
	 * Evaluated once when the class is first loaded, so it reflects the external storage path at
	 * that moment.
	 */
	public static final String SMART_MUSIK_DIR = Environment.getExternalStorageDirectory() + "/SmartFren";
	public static final String SHARED_PREFERENCES_FILE = "SystemError.log";

	public static final String TRACK_PREVIEW_URL = "http://preview.vendor.example/";  // preview url ...

	/*
	 * Branded Services Constants ...
	 */
	public static final String SERVICE_URL_ADDR = "http://secure.store.example/";
	public static final String UPDATE_URL = "http://wap.vendor.example/auto/download/service.php";
	public static final String MEDIA_CACHE_DIR = Environment.getExternalStorageDirectory() + "/Android/data/" + "com.garsalia.smartmusik/" + ".cache";
	/**
	 * Built from SMART_MUSIK_DIR, so it inherits that path as captured at class load.
	 */
	public static final String PRELOAD_XML_FILE = SMART_MUSIK_DIR + "/preload.xml";

	/*
	 * Menu layout ...
	 */
	public static final int CATALOG_MENU = 0;
	/**
	 * Catalogues matches CATALOG_MENU and SEARCH_MENU in its options menu handler.
	 */
	public static final int SEARCH_MENU = 1;
	public static final int CREATE_MENU = 2;

	// notification id base ;)
	public static final int NOTIF_ID_BASE = 7117;

	/*
	 * List Mode Constants ...
	 */
	public static final int LIST_MODE_ARTISTS = 0;
	public static final int LIST_MODE_ALBUMS = 1;
	public static final int LIST_MODE_TRACKS = 2;
	public static final int LIST_MODE_PLAYLISTS = 3;
	public static final int MY_MUSICS = 0;
	/**
	 * Main passes ONLINE_CATALOGUE as the "Type" extra when it opens Catalogues.
	 */
	public static final int ONLINE_CATALOGUE = 0;
	public static final int PRELOAD_CATALOGUE = 1;

	/**
	 * Playlist modes ...
	 */
	public static final int PLAYLIST_SINGLE = 0;
	public static final int PLAYLIST_NORMAL = 1;
	public static final int PLAYLIST_SHUFFLE = 2;
	public static final int PLAYLIST_REPEAT = 3;

	/**
	 * max playlist item 
	 */
	public static final int MAX_PLAYLIST = 5;

	/**
	 * default max retrieval limit
	 */
	public static final int DEFAULT_LIMIT = 20;

	/**
	 * logging and debugging features ...
	 */
	public static final boolean debugEnabled = false;

	public static final boolean rbtEnabled = false;  // rbt feature ...

	public static final String TYPE_NEW_RELEASES = "NEW";
	/**
	 * Same strings as the tags Catalogues gives its new and top tabs.
	 */
	public static final String TYPE_TOP_DOWNLOADS = "TOP";
	public static final String TYPE_ONLINE = "ONLINE";
	public static final String TYPE_PRELOAD = "PRELOAD";

	/**
	 * Computed in int arithmetic: 24*3600*1000 = 86,400,000 ms, which fits in an int before
	 * widening to long.
	 */
	public static final long ONE_DAY = 24*3600*1000;

	public static final long RENTAL_7_DURATION = 7*ONE_DAY;
	public static final long RENTAL_14_DURATION = 14*ONE_DAY;
	/**
	 * ONE_DAY is a long, so these products are long; 30 days is 2,592,000,000 ms, which is above
	 * the int maximum.
	 */
	public static final long RENTAL_30_DURATION = 30*ONE_DAY;

	/**
	 * Constants associated with expires
	 */
	public static final int TYPE_EXPIRED = 0;
	public static final int TYPE_SUBSCRIBE = 1;
	public static final int TYPE_RENTAL_7 = 2;
	public static final int TYPE_RENTAL_14 = 3;
	public static final int TYPE_RENTAL_30 = 4;
	public static final int TYPE_PERMANENT = 5;
	public static final int TYPE_RBT = 6;
}
