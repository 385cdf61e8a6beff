/*
 * Holds the database name and version, and for each of the three tables (downloaded tracks, user
 * playlists, subscription) its column names and the CREATE and DROP statements that DBOpenHelper
 * runs. DBHandler builds its queries from these constants, so a column name is changed here only.
 */
package com.garsalia.smartmusik.data;

import android.provider.BaseColumns;

public class DBInfo
{
	public static final String DATABASE_NAME = "smartmusik.db";
	/**
	 * Raising this number makes DBOpenHelper.onUpgrade drop and recreate all three tables on
	 * existing installs. That erases stored tracks, playlists and subscription.
	 */
	public static final int DATABASE_VERSION = 16;
	
	public static final String DEFAULT_NULL_COLUMN = null;
	/**
	 * On an AUTOINCREMENT key, ascending _id is insertion order.
	 */
	public static final String DEFAULT_ORDER_BY = "_id ASC";
	
	public static class MyMusics
	{
		// constants for mymusics table/columns
		public static final String TABLE_NAME = "mymusics";
		public static final String KEY_ID = BaseColumns._ID;
		public static final String KEY_TRACKID = "track_id";
		public static final String KEY_IDRING = "id_ring";
		public static final String KEY_SONG = "song";
		public static final String KEY_ARTIST = "artist";
		public static final String KEY_YEAR = "year";
		public static final String KEY_GENRE = "genre";
		public static final String KEY_PUBLISHER = "publisher";
		public static final String KEY_FILESIZE = "file_size";
		public static final String KEY_PREVIEW = "preview_link";
		public static final String KEY_ALBUMART = "album_art";
		public static final String KEY_ALBUMNAME = "album_name";
		public static final String KEY_PURCHASE_TYPE = "purchase_type";
		public static final String KEY_VALID_UNTIL_DATE = "valid_until";
		public static final String KEY_PLAYLISTS = "playlists";
		public static final String TABLE_SORT_ORDER = DBInfo.DEFAULT_ORDER_BY;
		
		/**
		 * Every column except the key is TEXT, so purchase type and the valid-until time are
		 * stored as strings. Only track_id is NOT NULL.
		 */
		public static final String TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " +
				TABLE_NAME + " (" +
				KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_TRACKID + " TEXT NOT NULL, " +
				KEY_IDRING + " TEXT, " +
				KEY_SONG + " TEXT, " +
				KEY_ARTIST + " TEXT, " +
				KEY_YEAR + " TEXT, " +
				KEY_GENRE +	" TEXT, " +
				KEY_PUBLISHER + " TEXT, " +
				KEY_FILESIZE + " TEXT, " +
				KEY_PREVIEW + " TEXT, " +
				KEY_ALBUMART + " TEXT, " +
				KEY_ALBUMNAME + " TEXT, " +
				KEY_PURCHASE_TYPE + " TEXT, " +
				KEY_VALID_UNTIL_DATE + " TEXT, " +
				KEY_PLAYLISTS + " TEXT " + 
				");";	
				
		/**
		 * Run by DBOpenHelper.onUpgrade before the table is created again.
		 */
		public static final String TABLE_DROP =	"DROP TABLE IF EXISTS " + TABLE_NAME;			
	}
	
	public static class MyPlaylist
	{
		// constants for myplaylist table/columns
		public static final String TABLE_NAME = "myplaylist";
		public static final String KEY_ID = BaseColumns._ID;
		public static final String KEY_PLAYLIST_ID = "playlist_id";
		public static final String KEY_PLAYLIST_NAME = "playlist_name";
		public static final String TABLE_SORT_ORDER = DBInfo.DEFAULT_ORDER_BY;
		
		/**
		 * playlist_id is TEXT even though createPlaylist inserts an int. Nothing here makes it or
		 * playlist_name unique; DBHandler's checks do that.
		 */
		public static final String TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " +
				TABLE_NAME + " (" +
				KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_PLAYLIST_ID + " TEXT NOT NULL, " +
				KEY_PLAYLIST_NAME + " TEXT " +
				");";	
				
		public static final String TABLE_DROP =	"DROP TABLE IF EXISTS " + TABLE_NAME;		
	}
	
	public static class Subscription
	{
		// constants for subscription table/columns
		public static final String TABLE_NAME = "subscription";
		public static final String KEY_ID = BaseColumns._ID;
		public static final String KEY_STATUS = "status";
		public static final String KEY_PURCHASE_DATE = "purchase_date";
		public static final String KEY_CHECK_DATE = "check_date";
		public static final String TABLE_SORT_ORDER = DBInfo.DEFAULT_ORDER_BY;
		
		/**
		 * No constraint limits this table to one row; startSubscription runs a delete before its
		 * insert.
		 */
		public static final String TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " +
				TABLE_NAME + " (" +
				KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_STATUS + " TEXT, " +
				KEY_PURCHASE_DATE + " TEXT, " +
				KEY_CHECK_DATE + " TEXT " +
				");";	
				
		public static final String TABLE_DROP =	"DROP TABLE IF EXISTS " + TABLE_NAME;	
	}
}
