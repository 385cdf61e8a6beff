/*
 * Keeps one writable SQLite database of downloaded tracks, user playlists and a subscription
 * record, and turns TrackAlbum objects and plain ids into rows and back. Each method follows the
 * same steps: it clears the one shared DBParamHelper, fills in the table, selection or where
 * clause and values, then passes it to DBActionHelper for a query, insert, update or delete. The
 * parameter object and the static cursor are shared, so a method that calls another method, such
 * as addTrack calling trackExists, must let that call finish before it clears and refills the
 * parameters. Tracks are matched by their IDRing column. A track's playlist membership is one text
 * column of playlist ids joined together.
 */
package com.garsalia.smartmusik.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garsalia.smartmusik.Constants;
import com.garsalia.smartmusik.api.entity.TrackAlbum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBHandler
{
	/**
	 * Static, so every DBHandler instance writes this same field. Each query method reassigns it
	 * and closes it before returning.
	 */
	public static Cursor mCursor = null;
	public SQLiteDatabase db = null;
	public DBOpenHelper dbOpenHelper = null;
	/**
	 * Reused by every call; anything set on it stays set until the next clearAllParam.
	 */
	private DBActionHelper dbActionHelper = null;
	private DBParamHelper dbParamHelper = null;

	/**
	 * getWritableDatabase creates the database, or upgrades it through DBOpenHelper, as needed.
	 * Any exception is only printed, and fields not yet assigned stay null.
	 */
	public DBHandler(Context context)
	{		
		try
		{
			dbOpenHelper = new DBOpenHelper(context);
			db = dbOpenHelper.getWritableDatabase();
			
			dbParamHelper = new DBParamHelper();
			dbActionHelper = new DBActionHelper(db);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// add download'ed data
	public void addTrack(TrackAlbum item)
	{
		// Duplicates by IDRing are skipped without notice. This check must run before
		// clearAllParam below, because trackExists clears and refills the shared parameters
		// itself.
		if(true == this.trackExists(item))
		{
			// don't add this item
			return;
		}
		
		dbParamHelper.clearAllParam();		
		dbParamHelper.TABLE_NAME = DBInfo.MyMusics.TABLE_NAME;	
		
		// Playlists is not written, so a new row starts with a null playlists column.
		// addTrackPlaylist treats that null as an empty string.
		dbParamHelper.values = new ContentValues();
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_TRACKID, item.ID);
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_IDRING, item.IDRing);
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_SONG, item.Song);
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_ARTIST, item.Artist);
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_YEAR, item.Year);
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_GENRE, item.Genre);
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_PUBLISHER, item.Publisher);
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_FILESIZE, item.FileSize);
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_PREVIEW, item.Preview);
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_ALBUMART, item.AlbumArt);
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_ALBUMNAME, item.Album);
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_PURCHASE_TYPE, item.PurchaseType);
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_VALID_UNTIL_DATE, item.ValidUntilDate);
		
		dbActionHelper.addList(dbParamHelper);
	}
	
	// update the license fields of an existing track
	public void updateTrackLicense(TrackAlbum item)
	{
		// This check comes before clearAllParam for the same reason as in addTrack. The update
		// then hits every row with this IDRing, and addTrack keeps that to one.
		if(false == this.trackExists(item))
		{
			// nothing to update
			return;
		}
		
		dbParamHelper.clearAllParam();		
		dbParamHelper.TABLE_NAME = DBInfo.MyMusics.TABLE_NAME;
		dbParamHelper.whereClause = DBInfo.MyMusics.KEY_IDRING + "=?";
		dbParamHelper.whereArgs = new String[]{item.IDRing};
	
		dbParamHelper.values = new ContentValues();
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_PURCHASE_TYPE, item.PurchaseType);
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_VALID_UNTIL_DATE, item.ValidUntilDate);
	
		dbActionHelper.updateList(dbParamHelper.values, dbParamHelper);
	}
	
	// check if the item exists
	public boolean trackExists(TrackAlbum item)
	{
		boolean exists = false;
		
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.MyMusics.TABLE_NAME;
		dbParamHelper.selection = DBInfo.MyMusics.KEY_IDRING + "=?";
		dbParamHelper.selectionArgs = new String[]{item.IDRing};
							
		// Any count above zero means the track exists; moveToFirst does not change the count.
		mCursor = dbActionHelper.getList(dbParamHelper);
		mCursor.moveToFirst();
		
		if(mCursor.getCount() > 0)
			exists = true;

		mCursor.close();
		
		return exists;
	}
	
	// get downloaded data
	public List<TrackAlbum> getTracks()
	{		
		dbParamHelper.clearAllParam();		
		dbParamHelper.TABLE_NAME = DBInfo.MyMusics.TABLE_NAME;
		
		// No selection is set, so every mymusics row is read.
		mCursor = dbActionHelper.getList(dbParamHelper);
		// Walking backwards from the last row fills the list in the reverse of the cursor's order:
		// rows A, B, C give C, B, A. An empty cursor gives zero passes and an empty list.
		mCursor.moveToLast();
		
		List<TrackAlbum> list = new ArrayList<TrackAlbum>();
		for(int i=0; i < mCursor.getCount(); i++)
		{
			TrackAlbum item = new TrackAlbum();			
			item.ID = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_TRACKID));
			item.IDRing = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_IDRING));
			item.Song = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_SONG));			
			item.Artist = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_ARTIST));
			item.Year = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_YEAR));
			item.Genre = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_GENRE));
			item.Publisher = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_PUBLISHER));
			item.FileSize = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_FILESIZE));
			item.Preview = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_PREVIEW));
			item.AlbumArt = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_ALBUMART));
			item.Album = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_ALBUMNAME));
			item.PurchaseType = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_PURCHASE_TYPE));
			item.ValidUntilDate = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_VALID_UNTIL_DATE));
			item.Playlists = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_PLAYLISTS));
						
			list.add(item);
			
			mCursor.moveToPrevious();
		}
		mCursor.close();
		
		return list;
	}
	
	// get a track from the downloaded tracks
	public TrackAlbum getTrack(String trackId)
	{
		dbParamHelper.clearAllParam();		
		dbParamHelper.TABLE_NAME = DBInfo.MyMusics.TABLE_NAME;
		dbParamHelper.selection = DBInfo.MyMusics.KEY_IDRING + "=?";
		dbParamHelper.selectionArgs = new String[]{trackId};
		
		// trackId is compared with the IDRing column, not track_id. The method returns null when
		// nothing matches, and uses only the first row when several match.
		mCursor = dbActionHelper.getList(dbParamHelper);
		mCursor.moveToFirst();
		
		TrackAlbum item = null;
		
		if(mCursor.getCount() > 0)
		{
			// return the first item
			item = new TrackAlbum();
			item.ID = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_TRACKID));
			item.IDRing = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_IDRING));
			item.Song = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_SONG));			
			item.Artist = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_ARTIST));
			item.Year = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_YEAR));
			item.Genre = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_GENRE));
			item.Publisher = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_PUBLISHER));
			item.FileSize = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_FILESIZE));
			item.Preview = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_PREVIEW));
			item.AlbumArt = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_ALBUMART));
			item.Album = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_ALBUMNAME));
			item.PurchaseType = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_PURCHASE_TYPE));
			item.ValidUntilDate = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_VALID_UNTIL_DATE));
			item.Playlists = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_PLAYLISTS));
		}
		
		mCursor.close();
		return item;
	}
	
	// get the count of items in mymusics table
	public int getItemCount()
	{
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.MyMusics.TABLE_NAME;
		
		mCursor = dbActionHelper.getList(dbParamHelper);
		// Only the row count is used; no row is read.
		int cnt = mCursor.getCount();
				
		mCursor.close();		
		return cnt;
	}
	
	// update purchase_type of the specified track
	public void updateTrackPurchaseType(String trackId, int purchaseType)
	{
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.MyMusics.TABLE_NAME;
		dbParamHelper.whereClause = DBInfo.MyMusics.KEY_IDRING + "=?";
		dbParamHelper.whereArgs = new String[]{trackId};

		dbParamHelper.values = new ContentValues();
		// Purchase type is stored as text. getSubscribedTracksCnt compares it with "1", and
		// licenseValidation parses it back to an int.
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_PURCHASE_TYPE, String.valueOf(purchaseType));

		dbActionHelper.updateList(dbParamHelper.values, dbParamHelper);
	}
	
	// get the count of tracks with purchase type 1 (subscription)
	public int getSubscribedTracksCnt()
	{
		dbParamHelper.clearAllParam();		
		dbParamHelper.TABLE_NAME = DBInfo.MyMusics.TABLE_NAME;	
		dbParamHelper.selection = DBInfo.MyMusics.KEY_PURCHASE_TYPE + "=?";
		// The comparison is on text, so only rows storing exactly "1" are counted.
		dbParamHelper.selectionArgs = new String[]{"1"};
		
		mCursor = dbActionHelper.getList(dbParamHelper);
		mCursor.moveToFirst();
		
		int cnt = mCursor.getCount();				
		mCursor.close();		
		return cnt;
	}

	// get playlists the track belongs to
	public String getTrackPlaylist(String trackId)
	{
		dbParamHelper.clearAllParam();		
		dbParamHelper.TABLE_NAME = DBInfo.MyMusics.TABLE_NAME;	
		dbParamHelper.selection = DBInfo.MyMusics.KEY_IDRING + "=?";
		dbParamHelper.selectionArgs = new String[]{trackId};
		
		mCursor = dbActionHelper.getList(dbParamHelper);
		mCursor.moveToFirst();
		
		// Reads the first matching row. A null column comes back as null, which addTrackPlaylist
		// turns into an empty string and removeTrackPlaylist checks for.
		String playlists = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_PLAYLISTS));		
		mCursor.close();		
		return playlists;		
	}
	
	// update playlist row
	public void updateTrackPlaylist(String trackId, String playlists)
	{
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.MyMusics.TABLE_NAME;
		dbParamHelper.whereClause = DBInfo.MyMusics.KEY_IDRING + "=?";
		dbParamHelper.whereArgs = new String[]{trackId};

		dbParamHelper.values = new ContentValues();
		dbParamHelper.values.put(DBInfo.MyMusics.KEY_PLAYLISTS, playlists);

		dbActionHelper.updateList(dbParamHelper.values, dbParamHelper);
	}
	
	// add the track to a playlist
	public boolean addTrackPlaylist(String trackId, String playlistId)
	{
		// Ids are appended with no separator: a track in playlist "2" that is added to "3" ends up
		// with "23". contains is a substring test, so the method returns false and writes nothing
		// when the id's text already appears anywhere in the field.
		boolean status = false;
		String playlists = this.getTrackPlaylist(trackId);
		
		if (null == playlists)
			playlists = "";

		// check if the playlist has already added
		if (false == playlists.contains(playlistId))
		{
			playlists += playlistId;
			
			// update track playlists			
			this.updateTrackPlaylist(trackId, playlists);
			status = true;
		}
		
		return status;
	}	

	// remove the track from a playlist
	public void removeTrackPlaylist(String trackId, String playlistId)
	{
		String playlists = this.getTrackPlaylist(trackId);		

		// check if the playlist contains the provided playlist id
		if (null != playlists && true == playlists.contains(playlistId))
		{
			// remove the playlist from the playlists field
			playlists = playlists.replace(playlistId, "");
			
			// update track playlists			
			this.updateTrackPlaylist(trackId, playlists);
		}
	}	
	
	// remove a track from downloaded list
	public void removeTrack(String trackId)
	{
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.MyMusics.TABLE_NAME;
		dbParamHelper.whereClause = DBInfo.MyMusics.KEY_IDRING + "=?";
		dbParamHelper.whereArgs = new String[]{trackId};
		// Deletes every row with this IDRing.
		dbActionHelper.delList(dbParamHelper);
	}
	
	// get songs in the playlist
	public List<TrackAlbum> getPlaylist(String playlistId)
	{
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.MyMusics.TABLE_NAME;	
		// Wrapping the id in % makes LIKE a substring match, the same as the contains test used
		// when adding. Rows whose playlists column is null never match.
		dbParamHelper.selection = DBInfo.MyMusics.KEY_PLAYLISTS + " LIKE ?";
		dbParamHelper.selectionArgs = new String[]{"%" + playlistId + "%"};
		
		List<TrackAlbum> list = new ArrayList<TrackAlbum>();
		mCursor = dbActionHelper.getList(dbParamHelper);
		// Walks forward this time, so the list keeps the cursor's order.
		mCursor.moveToFirst();
		for(int i=0; i < mCursor.getCount(); i++)
		{
			TrackAlbum item = new TrackAlbum();			
			item.ID = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_TRACKID));
			item.IDRing = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_IDRING));
			item.Song = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_SONG));			
			item.Artist = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_ARTIST));
			item.Year = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_YEAR));
			item.Genre = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_GENRE));
			item.Publisher = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_PUBLISHER));
			item.FileSize = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_FILESIZE));
			item.Preview = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_PREVIEW));
			item.AlbumArt = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_ALBUMART));
			item.Album = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_ALBUMNAME));
			item.PurchaseType = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_PURCHASE_TYPE));
			item.ValidUntilDate = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_VALID_UNTIL_DATE));
			item.Playlists = mCursor.getString(mCursor.getColumnIndex(DBInfo.MyMusics.KEY_PLAYLISTS));
			
			list.add(item);			
			mCursor.moveToNext();
		}
				
		mCursor.close();
		return list;
	}

	// get playlist members count
	public int getPlaylistMembersCnt(String playlistId)
	{
		int cnt = 0;
		
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.MyMusics.TABLE_NAME;	
		dbParamHelper.selection = DBInfo.MyMusics.KEY_PLAYLISTS + " LIKE ?";
		// Uses the same substring match as getPlaylist, so the two agree on which tracks are
		// members.
		dbParamHelper.selectionArgs = new String[]{"%" + playlistId + "%"};
		
		mCursor = dbActionHelper.getList(dbParamHelper);
		mCursor.moveToFirst();
		
		if(mCursor.getCount() > 0)
			cnt = mCursor.getCount();
		
		mCursor.close();
		
		return cnt;
	}

	// start a new subscription
	public void startSubscription(String purchase_date, String check_date)
	{
		// remove any existing subscription, then add the new one
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.Subscription.TABLE_NAME;
		
		// Only the table is set, so the query reads every subscription row. The same parameters,
		// with no where clause, then go to delList.
		mCursor = dbActionHelper.getList(dbParamHelper);
		if(mCursor.getCount() > 0)
		{
			// delete the existing subscription
			dbActionHelper.delList(dbParamHelper);
		}
		
		mCursor.close();
		
		// add the subscription
		dbParamHelper.values = new ContentValues();
		dbParamHelper.values.put(DBInfo.Subscription.KEY_STATUS, "0"); // active
		dbParamHelper.values.put(DBInfo.Subscription.KEY_PURCHASE_DATE, purchase_date);
		dbParamHelper.values.put(DBInfo.Subscription.KEY_CHECK_DATE, check_date);
				
		dbActionHelper.addList(dbParamHelper);
	}
	
	// delete the active subscription
	public void stopSubscription()
	{
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.Subscription.TABLE_NAME;
		// Only rows whose status is "0", the value startSubscription writes, are deleted.
		dbParamHelper.whereClause = DBInfo.Subscription.KEY_STATUS + "=?";
		dbParamHelper.whereArgs = new String[]{"0"};		
		
		dbActionHelper.delList(dbParamHelper);
	}
	
	// check subscription
	public boolean checkSubscription()
	{
		boolean subscription = false;
		
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.Subscription.TABLE_NAME;
		
		mCursor = dbActionHelper.getList(dbParamHelper);
		// Only the first row is read. An empty table gives false.
		if(mCursor.getCount() > 0)
		{
			mCursor.moveToFirst();
			String status = mCursor.getString(mCursor.getColumnIndex(DBInfo.Subscription.KEY_STATUS));
			if(status.equals("0"))
			{
				// the subscription is active
				subscription = true;
			}
			else
			{
				// the subscription has been stopped
				subscription = false;
			}
		}
		
		mCursor.close();
		
		return subscription;
	}
	
	// get the subscription start date
	public String getSubscriptionStartDate()
	{
		// Returns an empty string when there is no subscription row; otherwise it reads only the
		// first row.
		String purchase_date = "";
		
		// check the subscription first
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.Subscription.TABLE_NAME;
		
		mCursor = dbActionHelper.getList(dbParamHelper);
		if(mCursor.getCount() > 0)
		{
			mCursor.moveToFirst();
			purchase_date = mCursor.getString(mCursor.getColumnIndex(DBInfo.Subscription.KEY_PURCHASE_DATE));
		}
		
		mCursor.close();
		
		return purchase_date;
	}
	
	// get the subscription check date
	public String getSubscriptionCheckDate()
	{
		// Same pattern as the start date: an empty string when there is no row, else the first
		// row's value.
		String check_date = "";
		
		// check the subscription first
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.Subscription.TABLE_NAME;
		
		mCursor = dbActionHelper.getList(dbParamHelper);
		if(mCursor.getCount() > 0)
		{
			mCursor.moveToFirst();
			check_date = mCursor.getString(mCursor.getColumnIndex(DBInfo.Subscription.KEY_CHECK_DATE));
		}
		
		mCursor.close();
		
		return check_date;
	}
	
	// set new check date for the subscription
	public void setSubscriptionCheckDate(String check_date)
	{
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.Subscription.TABLE_NAME;		
		// Only rows with status "0" are updated, so after stopSubscription this changes nothing.
		dbParamHelper.whereClause = DBInfo.Subscription.KEY_STATUS + "=?";
		dbParamHelper.whereArgs = new String[]{"0"};
		
		dbParamHelper.values = new ContentValues();
		dbParamHelper.values.put(DBInfo.Subscription.KEY_CHECK_DATE, check_date);
		
		dbActionHelper.updateList(dbParamHelper.values, dbParamHelper);
	}
	
	// ----------- my playlists
	// create a new playlist
	public boolean createPlaylist(String playlistName)
	{
		boolean status = false;
		
		// check if the playlistName exists
		boolean nameExists = false;
		// Names are checked with exact, case-sensitive equals against every stored name. A
		// duplicate makes the method return false without inserting.
		for(HashMap<String, String> playlist : getPlaylists())
			nameExists |= playlistName.equals(playlist.get("PlaylistName"));
		if(false == nameExists)
		{
			// we need feasible playlist id
			// we can create maximum 5 playlists				
			if(getPlaylistCnt() < Constants.MAX_PLAYLIST)
			{
				// get feasible playlist id
				int playlistId = getFeasiblePlaylistId();
				
				// create playlist
				dbParamHelper.clearAllParam();
				dbParamHelper.TABLE_NAME = DBInfo.MyPlaylist.TABLE_NAME;		
	
				dbParamHelper.values = new ContentValues();
				// The int id goes into a TEXT column. getPlaylists reads it back as a string, and
				// getFeasiblePlaylistId parses it again.
				dbParamHelper.values.put(DBInfo.MyPlaylist.KEY_PLAYLIST_ID, playlistId);
				dbParamHelper.values.put(DBInfo.MyPlaylist.KEY_PLAYLIST_NAME, playlistName);
				
				dbActionHelper.addList(dbParamHelper);
				status = true;
			}
			else
			{
				// we can't create the playlist
				status = false;
			}
		}
		
		return status;
	}
	
	// remove the specified playlist id
	public boolean removePlaylist(String playlistId)
	{
		boolean status = false;
		
		// check if the playlistId exists
		if(true == playlistExists(playlistId))
		{				
			// remove the playlist from tracks
			this.removeTracksFromPlaylist(playlistId);
			
			// remove the playlist from myplaylist table
			dbParamHelper.clearAllParam();
			dbParamHelper.TABLE_NAME = DBInfo.MyPlaylist.TABLE_NAME;
			dbParamHelper.whereClause = DBInfo.MyPlaylist.KEY_PLAYLIST_ID + "=?";
			dbParamHelper.whereArgs = new String[]{playlistId};
			
			dbActionHelper.delList(dbParamHelper);
			status = true;
		}
		
		return status;
	}
	
	// remove specified playlist from the playlists field of tracks
	public void removeTracksFromPlaylist(String playlistId)
	{
		// getPlaylist returns only rows whose playlists column contains the id, so every Playlists
		// string here is non-null.
		List<TrackAlbum> list = this.getPlaylist(playlistId);
		for(int i = 0; i < list.size(); i++)
		{
			String playlists = list.get(i).Playlists;
			playlists = playlists.replace(playlistId, "");
			
			// update the playlists row
			this.updateTrackPlaylist(list.get(i).IDRing, playlists);
		}
	}
	
	// get available playlists
	public List<HashMap<String, String>> getPlaylists()
	{
		// Each map holds the keys "PlaylistId" and "PlaylistName". createPlaylist and
		// getFeasiblePlaylistId read them by these exact strings.
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		
		dbParamHelper.clearAllParam();		
		dbParamHelper.TABLE_NAME = DBInfo.MyPlaylist.TABLE_NAME;
		
		mCursor = dbActionHelper.getList(dbParamHelper);
		mCursor.moveToFirst();
				
		for(int i = 0; i < mCursor.getCount(); i++)
		{
			HashMap<String, String> map = new HashMap<String, String>();
			
			map.put("PlaylistId", mCursor.getString(mCursor.getColumnIndex(DBInfo.MyPlaylist.KEY_PLAYLIST_ID)));
			map.put("PlaylistName", mCursor.getString(mCursor.getColumnIndex(DBInfo.MyPlaylist.KEY_PLAYLIST_NAME)));
			
			list.add(map);
			mCursor.moveToNext();
		}
		
		mCursor.close();
		
		return list;
	}
	
	// check if the provided playlist exists
	public boolean playlistExists(String playlistId)
	{
		boolean exists = false;
		
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.MyPlaylist.TABLE_NAME;
		dbParamHelper.selection = DBInfo.MyPlaylist.KEY_PLAYLIST_ID + "=?";
		dbParamHelper.selectionArgs = new String[]{playlistId};
							
		mCursor = dbActionHelper.getList(dbParamHelper);
		mCursor.moveToFirst();
		
		if(mCursor.getCount() > 0)
			exists = true;

		mCursor.close();		
		return exists;
	}
	
	// get the number of playlists
	public int getPlaylistCnt()
	{
		dbParamHelper.clearAllParam();
		dbParamHelper.TABLE_NAME = DBInfo.MyPlaylist.TABLE_NAME;
		
		mCursor = dbActionHelper.getList(dbParamHelper);
		// Only the row count is used; it is the number that createPlaylist checks against
		// MAX_PLAYLIST.
		int cnt = mCursor.getCount();
				
		mCursor.close();		
		return cnt;
	}
	
	// get feasible unique playlist id
	public int getFeasiblePlaylistId()
	{
		// Gives the lowest id that no playlist has: a taken candidate is counted up and checked
		// against every id again; ids 0, 1, 2 give 3.
		int feasiblePlaylistId = 0;

		List<HashMap<String, String>> list = this.getPlaylists();
		for (int i = 0; i < list.size(); i++)
		{
			int id = Integer.parseInt(list.get(i).get("PlaylistId"));
			if (feasiblePlaylistId == id)
			{
				feasiblePlaylistId++;
				// Setting i to -1 makes the loop's i++ restart the scan at 0, because ids are not
				// read in sorted order. With ids 1, 0 the candidate goes 0, 1, 2, and 2 is
				// returned.
				i = -1;
			}
			else
			{				
				// When the current id does not match and the candidate has reached MAX_PLAYLIST,
				// the candidate drops to -1. An empty playlist table returns 0.
				if (feasiblePlaylistId >= Constants.MAX_PLAYLIST)
					feasiblePlaylistId = -1;
			}
		}
		
		return feasiblePlaylistId;
	}
	
	// close the existing db object
	public void closeDatabase()
	{
		// The helpers are set to null, so this handler must not be used after closing. The
		// database is closed before its open helper.
		dbParamHelper.clearAllParam();
		dbActionHelper = null;
		dbParamHelper = null;
		
		db.close();
		dbOpenHelper.close();
	}
	
	// check license validation
	public boolean licenseValidation(TrackAlbum item)
	{
		// 1 = valid while the subscription is active
		// 2 = 7 days
		// 3 = 14 days
		// 4 = 30 days
		// 5 = always valid
		
		boolean validity = false;
		
		long time_now = System.currentTimeMillis(); // current time
		
		// ValidUntilDate is parsed before the type is looked at, so a non-numeric value throws
		// NumberFormatException even for types 1 and 5.
		long validUntilDate = Long.parseLong(item.ValidUntilDate);
		
		long period = 0;
		int purchaseType = Integer.parseInt(item.PurchaseType);
		
		// period only works as a marker: 0 sends the check to the subscription, 1 means unlimited,
		// and any other value means compare with the stored expiry. Its length is never added to
		// anything. A type outside 1 to 5 leaves period at 0, so it is judged by the subscription.
		if (purchaseType == 2)
			period = 7 * 24 * 60 * 60 * 1000L;
		else if (purchaseType == 3)
			period = 14 * 24 * 60 * 60 * 1000L;
		else if (purchaseType == 4)
			period = 30 * 24 * 60 * 60 * 1000L;
		else if (purchaseType == 5)
			period = 1L;
		else if (purchaseType == 1)
			period = 0L;
		
		// check the type of license and check if it's valid
		if(period == 0L)
		{
			// check subscription
			validity = this.checkSubscription();
		}
		else if(period == 1L)
		{
			// indeterminate license
			validity = true;
		}
		else
		{			
			// ValidUntilDate must be in the same milliseconds-since-epoch units as
			// currentTimeMillis. For example, type 3 with ValidUntilDate one hour before now gives
			// false.
			if(validUntilDate > time_now)
			{
				// still valid
				validity = true;
			}
		}
		
		return validity;
	}
}
