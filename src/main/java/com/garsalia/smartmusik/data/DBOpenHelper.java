/*
 * Creates the three tables defined in DBInfo the first time the database is opened. When
 * DATABASE_VERSION rises, it drops them and creates them again empty.
 */
package com.garsalia.smartmusik.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper
{
	private final static String CLASSTAG = DBOpenHelper.class.getSimpleName();

	public DBOpenHelper(Context context)
	{
		super(context, DBInfo.DATABASE_NAME, null, DBInfo.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// All three statements share one try, so if one throws, the ones after it do not run and
		// the error is only logged.
		try
		{
			// my musics table
			db.execSQL(DBInfo.MyMusics.TABLE_CREATE);
				
			// my playlists
			db.execSQL(DBInfo.MyPlaylist.TABLE_CREATE);
			
			// subscription table
			db.execSQL(DBInfo.Subscription.TABLE_CREATE);

		}
		catch (SQLException e)
		{
			Log.e(CLASSTAG, "Failed create table!");
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drop the table and recreate it
		// All old data will be lost!!

		db.execSQL(DBInfo.MyMusics.TABLE_DROP);
		db.execSQL(DBInfo.MyPlaylist.TABLE_DROP);
		db.execSQL(DBInfo.Subscription.TABLE_DROP);

		// The old and new version numbers are ignored, and the tables are recreated through
		// onCreate.
		onCreate(db);
	}
}
