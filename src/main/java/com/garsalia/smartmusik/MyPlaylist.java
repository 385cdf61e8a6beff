/*
 * Shows the user's saved playlists and, once one is opened, its tracks in a single ListView, with
 * play, previous and next controls that drive the static PlayerService. One list, mDataList, backs
 * whichever SimpleAdapter is current. initList builds the adapter for listMode, and the refresh
 * methods clear that list and refill it from DBHandler. Tapping a row stores its position in
 * playlistIdx or selectedIdx and opens a quick action menu whose items act on that position. The
 * back key returns from tracks to playlists, and the options menu opens a dialog that creates a
 * new playlist.
 */
package com.garsalia.smartmusik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garsalia.smartmusik.api.entity.TrackAlbum;
import com.garsalia.smartmusik.data.DBHandler;
import com.garsalia.smartmusik.service.PlayerService;
import com.garsalia.smartmusik.utils.NetUtils;
import com.garsalia.smartmusik.widget.QuickActionMenu;
import com.garsalia.smartmusik.widget.quickaction.ActionItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyPlaylist extends Activity {
	
	LinearLayout loadingLayout;
	ListView mListView;
	LinearLayout mCurrTrackLayout;
	TextView mSongTxt, mSubtitleTxt, mTimeTxt;
	ToggleButton mPlaybackBtn;
	Button mPrevBtn, mNextBtn;
	
	SimpleAdapter mListAdapter = null;

	/**
	 * Backing list of the current adapter in both modes. Its contents are replaced but the list
	 * itself is assigned only once, so every adapter built on it keeps seeing the current rows.
	 */
	List<HashMap<String, String>> mDataList;
	/**
	 * Playlist rows as read from the database. In playlist mode mDataList holds the same rows in
	 * the same order, so playlistIdx indexes both.
	 */
	List<HashMap<String, String>> mPlaylists;
	/**
	 * Set when a playlist is opened. parseData and the remove action read its PlaylistId, so it
	 * must be set before track mode is entered.
	 */
	HashMap<String, String> mSelectedPlaylist;
	List<TrackAlbum> mTracks;

	LinearLayout selectedView = null;
	/**
	 * Position of the chosen track in the track list, or -1 when none has been chosen.
	 */
	int selectedIdx = -1;
	/**
	 * Position of the chosen playlist row, or -1 when none. playTrack and getTrackCount fall back
	 * to the first playlist for -1.
	 */
	int playlistIdx = -1;
	
	// the list of playlists, or the tracks of the selected playlist
	int listMode = Constants.LIST_MODE_PLAYLISTS;

	QuickActionMenu mQuickTrackMenu;
	QuickActionMenu mQuickPlaylistMenu;
	
	ActionItem playItem;
	ActionItem removeItem;
	ActionItem openItem;
	ActionItem deleteItem;

	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	final private static int CREATE_DIALOG = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_playlist);
		
		initUserInterface();
	}

	protected void initUserInterface() {
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		mListView = (ListView) findViewById(R.id.myMusicsList);
		mCurrTrackLayout = (LinearLayout) findViewById(R.id.currTrackLayout);
		mSongTxt = (TextView) findViewById(R.id.musicTitleTxt);
		mPlaybackBtn = (ToggleButton) findViewById(R.id.playbackBtn);
		mPrevBtn = (Button) findViewById(R.id.prevBtn);
		mNextBtn = (Button) findViewById(R.id.nextBtn);

		mDataList = new ArrayList<HashMap<String, String>>();
		mPlaylists = new ArrayList<HashMap<String, String>>();
		mSubtitleTxt = (TextView) findViewById(R.id.subtitleTxt);
		
		playItem = new ActionItem();
		playItem.setIcon(getResources().getDrawable(R.drawable.play_quickmenu));
		playItem.setTitle("Play");
		playItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mQuickTrackMenu.dismiss();
				playTrack();
			}
		});

		removeItem = new ActionItem();
		removeItem.setIcon(getResources().getDrawable(R.drawable.remove_quickmenu));
		removeItem.setTitle("Remove from playlist");
		removeItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mQuickTrackMenu.dismiss();
				
				// The row at selectedIdx was set by the tap that opened this menu. After the
				// database change, refreshTracks reloads the rows so the removed track disappears.
				DBHandler db = new DBHandler(getBaseContext());
				db.removeTrackPlaylist(mDataList.get(selectedIdx).get("IdRing"),
						mSelectedPlaylist.get("PlaylistId"));
				db.closeDatabase();
				
				refreshTracks();
				
				Toast.makeText(getBaseContext(), "Track removed from playlist.", Toast.LENGTH_SHORT).show();
			}
		});

		openItem = new ActionItem();
		openItem.setIcon(getResources().getDrawable(R.drawable.playlist_quickmenu));
		openItem.setTitle("Open");
		openItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mQuickPlaylistMenu.dismiss();
				// Must be set before initList, because in track mode initList calls refreshTracks,
				// which reads the playlist id from this map.
				mSelectedPlaylist = mDataList.get(playlistIdx);
				mSubtitleTxt.setText(mSelectedPlaylist.get("PlaylistName"));
				// A position in another playlist's tracks means nothing here.
				selectedIdx = -1;
				listMode = Constants.LIST_MODE_TRACKS;
				initList();
			}
		});

		deleteItem = new ActionItem();
		deleteItem.setIcon(getResources().getDrawable(R.drawable.remove_quickmenu));
		deleteItem.setTitle("Delete");
		deleteItem.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mQuickPlaylistMenu.dismiss();
				
				DBHandler db = new DBHandler(getBaseContext());
				boolean status = db.removePlaylist(mDataList.get(playlistIdx).get("PlaylistId")); 
				db.closeDatabase();
				
				// The name is read before refreshPlaylists replaces the rows of mDataList, so it
				// still names the deleted playlist.
				if (status)
					Toast.makeText(getBaseContext(), mDataList.get(playlistIdx).get("PlaylistName") + " has been deleted", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getBaseContext(), "Failed, please try again later", Toast.LENGTH_SHORT).show();
				
				refreshPlaylists();
				// The deleted row's position may now be past the end of the list.
				playlistIdx = -1;
			}
		});
		
		// validate runs only when the service is already running with a playlist loaded.
		if (PlayerService.serviceStarted) {
			// We should update the playback status
			if (PlayerService.mPlayList != null) {
				PlayerService.validate(this);
			}
		}

		// Set listeners
		mPlaybackBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Fires on every change of checked state, including changes made in code, not only on
			// taps.
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// With an empty playlist the toggle changes state but nothing is played or paused.
				if (getTrackCount() > 0) {
					if (buttonView.isChecked()) {
						// -1 means no track was chosen yet, so checking starts the first track
						// instead of resuming. A chosen track that is not playing yet is started.
						if (selectedIdx == -1) {
							selectedIdx = 0;
							playTrack();
						} else if (!PlayerService.serviceStarted) {
							playTrack();
						} else {
							PlayerService.resume();
						}
					} else {
						PlayerService.pause();
					}
				}
			}

		});
		mPrevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves back one track and wraps from the first to the last. With 5 tracks, 0
				// becomes 4 and 3 becomes 2. With no track chosen it starts at 0.
				int trackCount = getTrackCount();
				if (trackCount > 0) {
					if (selectedIdx == -1) {
						selectedIdx = 0;
					} else {
						if (selectedIdx == 0) {
							selectedIdx = trackCount - 1;
						} else {
							selectedIdx--;
						}
					}
					playTrack();
				}
			}
		});
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves forward one track and wraps from the last to the first. With 5 tracks, 4
				// becomes 0 and 1 becomes 2.
				int trackCount = getTrackCount();
				if (trackCount > 0) {
					if (selectedIdx == -1) {
						selectedIdx = 0;
					} else {
						if (selectedIdx == trackCount - 1) {
							selectedIdx = 0;
						} else {
							selectedIdx++;
						}
					}
					playTrack();
				}

			}
		});

		initList();
	}

	/**
	 * A new adapter and click listener are set on each mode change because the two modes use
	 * different row layouts and keys. Both adapters share mDataList, which the refresh call at the
	 * end fills.
	 */
	protected void initList() {
		if (listMode == Constants.LIST_MODE_PLAYLISTS) {
			mListAdapter = new SimpleAdapter(this, mDataList,
					R.layout.artist_item, new String[] { "PlaylistName" },
					new int[] { R.id.artistNameTxt });
			mListView.setAdapter(mListAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					playlistIdx = position;
					showQuickPlaylistMenu(view);
				}
			});

			refreshPlaylists();
		}
		else if (listMode == Constants.LIST_MODE_TRACKS) {
			mListAdapter = new SimpleAdapter(this, mDataList,
					R.layout.track_item,
					new String[] { "Song", "TrackInfo","ValidStatus" },
					new int[] { R.id.musicTitleTxt,
							R.id.artistNameTxt, R.id.infoTxt }) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// The base adapter fills the three text fields. This override then colours the
					// info text and loads the album art for the row.
					View v = super.getView(position, convertView, parent);
					ImageView albumImg = (ImageView) v
					.findViewById(R.id.albumArtImg);
					TextView infoTxt = (TextView)v.findViewById(R.id.infoTxt);
					// The colours follow the same groups parseData uses for the status text: 1
					// subscribed is blue, 5 permanent is black, 2 to 4 with an end date are
					// magenta, and anything else (expired) is red.
					int purchaseType = Integer.parseInt(mDataList.get(position).get("PurchaseType"));
					switch( purchaseType ) {
					case 2:
					case 3:
					case 4:
						infoTxt.setTextColor(Color.MAGENTA);
						break;
					case 5:
						infoTxt.setTextColor(Color.BLACK);
						break;
					case 1:
						infoTxt.setTextColor(Color.BLUE);
						break;
					default:
						infoTxt.setTextColor(Color.RED);
						break;
					}
					NetUtils.getAlbumArt(getBaseContext(), albumImg, mDataList.get(position).get("AlbumArt"), mDataList.get(position).get("AlbumId"));
					return v;
				}
			};
			mListView.setAdapter(mListAdapter);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					selectedIdx = position;
					showQuickTrackMenu(view);
				}
			});

			refreshTracks();
		}
	}
	
	/**
	 * Copies the playlists into mDataList instead of assigning the field, because the adapter
	 * holds that list. mPlaylists keeps the same order, so row positions agree.
	 */
	protected void refreshPlaylists() {
		DBHandler db = new DBHandler(this);
		mPlaylists = db.getPlaylists();
		db.closeDatabase();
		
		mDataList.clear();
		for (int i = 0; i < mPlaylists.size(); i++) {
			mDataList.add(mPlaylists.get(i));
		}
		
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Any exception from parseData is printed and swallowed. mDataList then keeps the rows added
	 * before the failure, and notifyDataSetChanged is skipped.
	 */
	protected void refreshTracks() {
		try {
			mDataList.clear();
			parseData();
			mListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one row map per track of mSelectedPlaylist and appends it to mDataList. The caller
	 * clears the list first.
	 */
	protected void parseData() {
		DBHandler db = new DBHandler(this);
		mTracks = db.getPlaylist(mSelectedPlaylist.get("PlaylistId"));
		db.closeDatabase();
		
		for (int j = 0; j < mTracks.size(); j++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("TrackId", mTracks.get(j).ID);
			map.put("IdRing", mTracks.get(j).IDRing);
			map.put("Song", mTracks.get(j).Song);
			map.put("Artist", mTracks.get(j).Artist);
			// TrackInfo joins the non-empty parts with " | ". Artist "A" and genre "Pop" with no
			// year give "A | Pop". With no artist the text starts with " | Pop".
			String trackInfo = "";
			String year = mTracks.get(j).Year;
			String genre = mTracks.get(j).Genre;
			String artist = mTracks.get(j).Artist;
			if (!TextUtils.isEmpty(artist))
				trackInfo += artist;
			if (!TextUtils.isEmpty(genre))
				trackInfo += " | " + genre;
			if (!TextUtils.isEmpty(year))
				trackInfo += " | " + year;
			map.put("TrackInfo",  trackInfo);
			map.put("FileSize", mTracks.get(j).FileSize);
			map.put("Preview", mTracks.get(j).Preview);
			map.put("AlbumArt", mTracks.get(j).AlbumArt);
			map.put("AlbumId", mTracks.get(j).Album);
			map.put("PurchaseType", mTracks.get(j).PurchaseType);
			String validStatus = "";
			if (mTracks.get(j).PurchaseType.equals("5")) {
				validStatus = "Status: Permanent";
			} else if (mTracks.get(j).PurchaseType.equals("1")) {
				validStatus = "Status: Subscribed";
			} else 	if (mTracks.get(j).PurchaseType.equals("2") || mTracks.get(j).PurchaseType.equals("3") || mTracks.get(j).PurchaseType.equals("4")) {
				// ValidUntilDate is parsed as milliseconds since the epoch and shown in the device
				// locale's format.
				Date d = new Date(Long.parseLong(mTracks.get(j).ValidUntilDate));
				String validUntil = d.toLocaleString();
				validStatus = "Valid Until: " + validUntil;
			} else {
				validStatus = "Status: Expired";
			}
			map.put("ValidStatus", validStatus);
			mDataList.add(map);
		}
	}

	/**
	 * A new menu is anchored to the tapped row each time while the same action items are reused.
	 * The field keeps the latest menu so the item handlers can dismiss it.
	 */
	protected void showQuickTrackMenu(View v) {
		mQuickTrackMenu = new QuickActionMenu(v);
		mQuickTrackMenu.addActionItem(playItem);
		mQuickTrackMenu.addActionItem(removeItem);
		mQuickTrackMenu.show();
	}

	protected void showQuickPlaylistMenu(View v) {
		mQuickPlaylistMenu = new QuickActionMenu(v);
		mQuickPlaylistMenu.addActionItem(openItem);
		mQuickPlaylistMenu.addActionItem(deleteItem);
		mQuickPlaylistMenu.show();
	}

	/**
	 * The number of tracks in the playlist that playTrack plays: the list shown in track mode, and
	 * in playlist mode the tracks of the playlist at playlistIdx.
	 */
	protected int getTrackCount() {
		// In track mode the adapter count equals the number of rows in mDataList.
		if (listMode == Constants.LIST_MODE_TRACKS)
			return mListView.getAdapter().getCount();
		if (mPlaylists.isEmpty())
			return 0;
		// In playlist mode the count comes from the database. It uses the first playlist when none
		// has been chosen, matching the fallback in playTrack.
		DBHandler db = new DBHandler(this);
		int count = db.getPlaylistMembersCnt(mPlaylists.get(playlistIdx == -1 ? 0 : playlistIdx).get("PlaylistId"));
		db.closeDatabase();
		return count;
	}

	/**
	 * Plays from selectedIdx in the playlist at playlistIdx, choosing the first playlist when none
	 * is chosen. mPlaylists keeps the rows from the last refreshPlaylists, also while tracks are
	 * shown.
	 */
	protected void playTrack() {
		if (playlistIdx == -1)
			playlistIdx = 0;
		
		// the player reads the playlist by its id, not by its position in the list
		PlayerService.play(this, 1, selectedIdx, Integer.parseInt(mPlaylists.get(playlistIdx).get("PlaylistId")));
	}

	/**
	 * The list is refreshed in both cases, whether or not the database accepted the new playlist.
	 */
	public void createPlaylist(String playlistName) {
		DBHandler db = new DBHandler(this);
		boolean status = db.createPlaylist(playlistName);
		db.closeDatabase();
		
		if (status) {
			Toast.makeText(this, "Playlist created", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "You've reached maximum created playlist", Toast.LENGTH_SHORT).show();
		}
		
		refreshPlaylists();
	}

	public void showMainMenu() {
		Intent i = new Intent(this, Main.class);
		// With CLEAR_TOP, an existing Main in the task is brought forward and the activities above
		// it, this one included, are finished.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In track mode back is consumed and only returns to the playlist list. In playlist
			// mode it opens Main and then also goes on to the default key handling.
			if (listMode == Constants.LIST_MODE_TRACKS) {
				listMode = Constants.LIST_MODE_PLAYLISTS;
				mSubtitleTxt.setText("My Playlists");
				initList();
				return true;
			}
			else {
				showMainMenu();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	// /////////////////////////////////////////////////////////////////
	// Menu //
	// ///////////////////////

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, Constants.CREATE_MENU, 1, "Create Playlist").setIcon(R.drawable.playlist_menu);
		return true;
	}

	/**
	 * Returns true for every item, so no selection is passed on to other handlers.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Constants.CREATE_MENU:
			showDialog(CREATE_DIALOG);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CREATE_DIALOG:
			final View textEntryView = LayoutInflater.from(this).inflate(
					R.layout.search_dialog, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle("Playlist Name").setView(textEntryView);
			builder.setPositiveButton("Create",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							TextView queryTxt = (TextView) textEntryView
									.findViewById(R.id.searchQueryTxt);
							String playlistName = queryTxt.getText().toString();
							
							// An empty name closes the dialog without creating anything.
							if (!TextUtils.isEmpty(playlistName)) {
								createPlaylist(playlistName);
							}
						}
					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stop service only if we are not playing
		if (PlayerService.serviceStarted && PlayerService.mediaPlayer != null && 
				!PlayerService.mediaPlayer.isPlaying()) {
			// A player that is still playing keeps its service, so running playback continues
			// after this screen is destroyed.
			PlayerService.stopService();
		}

		super.onDestroy();
	}

}
