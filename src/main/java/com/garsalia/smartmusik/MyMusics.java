/*
 * Lists the tracks stored in the local database and lets the user play them, step through them,
 * remove them, add them to playlists, subscribe to them or renew their licenses, with playback
 * driven through PlayerService. parseData turns each database TrackAlbum into a map row for the
 * SimpleAdapter, so mTracks and trackList stay index-aligned and selectedIdx addresses both. A row
 * tap records selectedIdx and opens a quick-action menu; the menu items, the prev/next buttons and
 * the play toggle all act on that index. Purchases and subscription removals call SmartMusikAPI on
 * a background thread and apply the result on the UI thread, then reload the list. The database
 * handler opened in initUserInterface is shared by most methods and closed in onDestroy.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garsalia.smartmusik.api.SmartMusikAPI;
import com.garsalia.smartmusik.api.entity.Response;
import com.garsalia.smartmusik.api.entity.TrackAlbum;
import com.garsalia.smartmusik.audio.StreamingMediaPlayer;
import com.garsalia.smartmusik.data.DBHandler;
import com.garsalia.smartmusik.service.PlayerService;
import com.garsalia.smartmusik.utils.NetUtils;
import com.garsalia.smartmusik.widget.QuickActionMenu;
import com.garsalia.smartmusik.widget.quickaction.ActionItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
public class MyMusics extends Activity {
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; the framework creates each
	 * managed dialog once per id and reuses it afterwards.
	 */
	private static final int DIALOG_RENEW_LICENSE = 0;
	private static final int DIALOG_PLAYLIST = 1;
	private static final int DIALOG_PERMANENT = 2;
	
	LinearLayout loadingLayout;
	ListView myMusicsList;
	LinearLayout mCurrTrackLayout;
	TextView mSongTxt;
	ToggleButton mPlaybackBtn;
	Button mPrevBtn;
	Button mNextBtn;
	TextView mTimeTxt;

	QuickActionMenu mQuickPlaylistMenu;	
	ActionItem playItem;
	ActionItem playlistItem;
	ActionItem renewItem;
	ActionItem subscribeItem;
	ActionItem removeItem;
	
	StreamingMediaPlayer mMediaPlayer;
	
	/**
	 * mTracks holds the database records and trackList holds the display maps built from them in
	 * the same order, so index j in one matches index j in the other after every refresh.
	 */
	List<TrackAlbum> mTracks;
	List<HashMap<String, String>> trackList;
	SimpleAdapter listAdapter = null;
	
	DBHandler dbHandler = null;
	SmartMusikAPI mMusikClient;
	
	LinearLayout selectedView = null;
	/**
	 * Index of the row the quick menu, the dialogs and the transport buttons act on; -1 means no
	 * row has been chosen yet, which makes the first play or prev/next start at row 0.
	 */
	int selectedIdx = -1;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_musics);
        // All views, listeners, the API client and the shared database handler are set up here,
        // ending with the first list load.
        initUserInterface();
    }

    protected void initUserInterface() {
    	loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
    	myMusicsList = (ListView) findViewById(R.id.myMusicsList);
    	mCurrTrackLayout = (LinearLayout) findViewById(R.id.currTrackLayout);
    	mSongTxt = (TextView) findViewById(R.id.musicTitleTxt);
    	mPlaybackBtn = (ToggleButton) findViewById(R.id.playbackBtn);
    	mPrevBtn = (Button) findViewById(R.id.prevBtn);
    	mNextBtn = (Button) findViewById(R.id.nextBtn);
    	
    	trackList = new ArrayList<HashMap<String, String>>();
    	listAdapter = new SimpleAdapter(this, trackList, R.layout.track_item,
		        new String[] {"Song", "TrackInfo", "ValidStatus"}, 
		        new int[] {R.id.musicTitleTxt, R.id.artistNameTxt, R.id.infoTxt}) {
		    // Colours the status line by the row's purchase-type code: 2, 3 and 4 are timed
		    // licenses, 5 is permanent, 1 is subscribed, and any other value counts as expired.
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View v = super.getView(position, convertView, parent);
		        ImageView albumImg = (ImageView) v.findViewById(R.id.albumArtImg);
		        
		        TextView infoTxt = (TextView) v.findViewById(R.id.infoTxt);		        
		        // The code is read from the map row rather than from mTracks, so both must come
		        // from the same refresh.
		        int purchaseType = Integer.parseInt(trackList.get(position).get("PurchaseType"));
		        if (purchaseType == 2 || purchaseType == 3 || purchaseType == 4) { //weekly,fortnightly,monthly
		        	infoTxt.setTextColor(Color.MAGENTA);
		        } else if (purchaseType == 5) { //permanent
		        	infoTxt.setTextColor(Color.BLACK);
		        } else if (purchaseType == 1) { // subscribed
		        	infoTxt.setTextColor(Color.BLUE);
		        } else { // expired
		        	infoTxt.setTextColor(Color.RED);
		        }
		        
		        // Album art is loaded into the recycled row's image view on every bind, keyed by
		        // the art URL and album id stored in the row.
		        NetUtils.getAlbumArt(getBaseContext(), albumImg, trackList.get(position).get("AlbumArt"),
						trackList.get(position).get("AlbumId"));
		        
		        return v;
		    }
		};
    	
		myMusicsList.setAdapter(listAdapter);
		myMusicsList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // The chosen row's inner layout and position are recorded before the menu opens,
              // because every menu action reads selectedIdx later.
              selectedView = (LinearLayout) view.findViewById(R.id.trackLayout);				
              selectedIdx = position;
              
              showQuickCatalogueMenu(view);
            }  
        });
		
		playItem = new ActionItem();
		playItem.setIcon(getResources().getDrawable(R.drawable.play_quickmenu));
		playItem.setTitle("Play");
		playItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickPlaylistMenu.dismiss();
				playTrack();
			}			
		});
		
		playlistItem = new ActionItem();
		playlistItem.setIcon(getResources().getDrawable(R.drawable.playlist_quickmenu));
		playlistItem.setTitle("Add to Playlist");
		playlistItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickPlaylistMenu.dismiss();
				
				// A separate handler is opened and closed just for the playlist count; with no
				// playlists the dialog is not shown, since it would have no items.
				DBHandler dbHandler = new DBHandler(getBaseContext());
				if (dbHandler.getPlaylistCnt() > 0) {
					showDialog(DIALOG_PLAYLIST);
				} else {
					Toast.makeText(getBaseContext(), "Create playlist first at My Playlists menu",
							Toast.LENGTH_SHORT).show();
				}
				dbHandler.closeDatabase();
			}			
		});
		
		renewItem = new ActionItem();
		renewItem.setIcon(getResources().getDrawable(R.drawable.buy_quickmenu));
		renewItem.setTitle("Renew License");
		renewItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickPlaylistMenu.dismiss();
				showDialog(DIALOG_RENEW_LICENSE);
			}			
		});
		
		removeItem = new ActionItem();
		removeItem.setIcon(getResources().getDrawable(R.drawable.remove_quickmenu));
		removeItem.setTitle("Remove");
		removeItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickPlaylistMenu.dismiss();
				
				// The map is captured as final so the background thread below still removes the
				// track that was selected when Remove was pressed, even if selectedIdx changes
				// meanwhile.
				final HashMap<String, String> dTrack = trackList.get(selectedIdx);
				// Subscribed tracks are dropped on the server first, off the UI thread. The local
				// row is deleted only when the server answers status "0", and a null result
				// changes nothing and shows no message.
				if (dTrack.get("PurchaseType").equals("1")) {
					new Thread(new Runnable() {
						public void run() {
							final Response result = 
								mMusikClient.removeSongFromSubscription(dTrack.get("IdRing")); 
							runOnUiThread(new Runnable() {
								public void run() {
									if (result != null) {
										if (result.status.equals("0")) {
											// the screen may have closed its own handler by now
											DBHandler db = new DBHandler(getBaseContext());
											db.removeTrack(dTrack.get("IdRing"));
											db.closeDatabase();
											refreshData(true);
											
											Toast.makeText(getBaseContext(), "Track removed", Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(getBaseContext(), "Check your data connection",
													Toast.LENGTH_SHORT).show();
										}
									}
								}
							});
						}
					}).start();
				} else {
					// Tracks that are not subscribed are deleted locally at once through the
					// shared handler, with no server call.
					dbHandler.removeTrack(dTrack.get("IdRing"));
					refreshData(true);
					
					Toast.makeText(getBaseContext(), "Track removed", Toast.LENGTH_SHORT).show();
				}				
			}			
		});
		
		// Only when the service is already running and holds a playlist is it asked to validate
		// against this screen.
		if (PlayerService.serviceStarted && PlayerService.mPlayList != null) {			
			PlayerService.validate(this);
	    }
		
		mPlaybackBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    		@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The toggle does nothing to playback while the list is empty.
				if (myMusicsList.getAdapter().getCount() > 0) {
					if (buttonView.isChecked()) {
						// The first press starts from row 0. Later presses resume whatever the
						// service holds, or start the chosen row when no service runs.
						if (selectedIdx == -1) {
							selectedIdx = 0;
							
							playTrack();						
						} else if (!PlayerService.serviceStarted) {
							playTrack();
						} else {							
							PlayerService.resume();
						}
					} else {
						// Unchecking the toggle always pauses through the service, whichever row
						// is selected.
						PlayerService.pause();
					}
				}
			}
    	});
		
		mPrevBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (myMusicsList.getAdapter().getCount() > 0) {
					// Prev wraps around: with 5 rows, index 0 becomes 4, index 3 becomes 2, and no
					// selection starts at 0.
					if (selectedIdx == -1) {
						selectedIdx = 0;
					} else {
						if (selectedIdx == 0) {
							selectedIdx = myMusicsList.getAdapter().getCount() - 1;
						} else {
							selectedIdx--;
						}
					}
					
					playTrack();
				}
			}			
		});
		
		mNextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (myMusicsList.getAdapter().getCount() > 0) {
					// Next wraps the other way: with 5 rows, index 4 becomes 0 and index 1 becomes
					// 2.
					if (selectedIdx == -1) {
						selectedIdx = 0;
					} else {
						if (selectedIdx == myMusicsList.getAdapter().getCount() - 1) {
							selectedIdx = 0;
						} else {
							selectedIdx++;
						}
					}
					
					playTrack();
				}
			}			
		});
		
	    mMusikClient = new SmartMusikAPI(this);
	    // The handler created here stays open for the life of the screen and is closed in
	    // onDestroy.
	    dbHandler = new DBHandler(this);
	    
	    // false because trackList is still empty on first load; onResume then runs a full reload
	    // with clearing.
	    refreshData(false);
    }
    
    /**
     * Pass true whenever trackList may already hold rows, otherwise parseData appends a second
     * copy of every track. Any exception from parsing is only printed, which can leave the list
     * partly filled.
     */
    protected void refreshData(boolean refresh) {
    	try {
    		if (refresh) {
    			trackList.clear();
    		}
    		
    		parseData();
    		listAdapter.notifyDataSetChanged();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Appends one display map per database track; for artist "A", genre "Pop" and an empty year
     * the info line is "A | Pop".
     */
    protected void parseData() {
    	mTracks = dbHandler.getTracks();
		for (int j = 0; j < mTracks.size(); j++) {
			HashMap<String, String> trackItem = new HashMap<String, String>();
			
			trackItem.put("TrackId", mTracks.get(j).ID);
			trackItem.put("IdRing", mTracks.get(j).IDRing);
			trackItem.put("Song", mTracks.get(j).Song);			
			trackItem.put("Artist", mTracks.get(j).Artist);
			
			String trackInfo = "";
			String year = mTracks.get(j).Year;
			String genre = mTracks.get(j).Genre;
			String artist = mTracks.get(j).Artist;
			
			if (!TextUtils.isEmpty(artist)) {
				trackInfo += artist;
			}
			if (!TextUtils.isEmpty(genre)) {
				trackInfo += " | "+genre;
			}
			if (!TextUtils.isEmpty(year)) {
				trackInfo += " | "+year;
			}
			trackItem.put("TrackInfo", trackInfo);
			
			trackItem.put("FileSize", mTracks.get(j).FileSize);
			trackItem.put("Preview", mTracks.get(j).Preview);
			trackItem.put("AlbumArt", mTracks.get(j).AlbumArt);
			trackItem.put("AlbumId", mTracks.get(j).Album);
			trackItem.put("PurchaseType", mTracks.get(j).PurchaseType);
			String validStatus = "";
			// The status text follows the same purchase-type codes as the row colours; timed
			// licenses show their expiry date.
			if (mTracks.get(j).PurchaseType.equals("5")) { // permanent status
				validStatus = "Status: Permanent";
			} else if (mTracks.get(j).PurchaseType.equals("1")) { // subscribed status
		    	 validStatus = "Status: Subscribed";
		     } else if (mTracks.get(j).PurchaseType.equals("2") || // weekly
		    		 	mTracks.get(j).PurchaseType.equals("3") || // fortnightly
		    		 	mTracks.get(j).PurchaseType.equals("4")) { // monthly
		    	 // ValidUntilDate is stored as epoch milliseconds in a string, the same form
		    	 // renewTrack writes, and a non-numeric value throws here and aborts the refresh.
		    	 Date date = new Date(Long.parseLong(mTracks.get(j).ValidUntilDate));
		    	 
		    	 validStatus = "Valid Until: " + date.toLocaleString();
		     } else {
		    	 validStatus = "Status: Expired";
		     }
			trackItem.put("ValidStatus", validStatus);
			
			trackList.add(trackItem);
		}
    }
    
    /**
     * Any earlier stream is interrupted and its progress view hidden before a new player is
     * created for the given row layout.
     */
    protected void initStreamPlayer(LinearLayout trackLayout, HashMap<String, String> trackInfo) {    	
    	if (mMediaPlayer != null) {
    		mMediaPlayer.interrupt();
    		mMediaPlayer.showTrackProgress(false);
    	}
    	
		try {
			mMediaPlayer = new StreamingMediaPlayer(MyMusics.this, trackLayout);
			// Streams the track's preview URL stored in the map row; a failure to start is only
			// printed.
			mMediaPlayer.startStreaming(trackInfo.get("Preview"), 5208, 20);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    protected void showQuickCatalogueMenu(View v) {    	
    	mQuickPlaylistMenu = new QuickActionMenu(v);
    	
    	subscribeItem = new ActionItem();
    	// The subscribe item's icon and title depend on whether the selected track is currently
    	// subscribed (code 1).
    	if (Integer.parseInt(mTracks.get(selectedIdx).PurchaseType) != 1) {
    		subscribeItem.setIcon(getResources().getDrawable(R.drawable.subscribe_quickmenu));
    		subscribeItem.setTitle("Subscribe");
		} else {
			subscribeItem.setIcon(getResources().getDrawable(R.drawable.unsubscribe_quickmenu));
    		subscribeItem.setTitle("Unsubscribe");
		}
    	subscribeItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickPlaylistMenu.dismiss();
				
				// The track is read from mTracks when the item is tapped, using the selection
				// current at that moment.
				final TrackAlbum track = mTracks.get(selectedIdx);
				
				DBHandler dbHandler = new DBHandler(getBaseContext());
				if (Integer.parseInt(track.PurchaseType) != 1) {
					// Any code other than 1 buys a subscription, which runs asynchronously through
					// buyTrack.
					buyTrack(track, 1);
				} else {
					if (Integer.parseInt(track.PurchaseType) == 1) {
						// The local record and the in-memory track are set to code 0 before the
						// server is asked to drop the subscription, and the server's description,
						// if any, is shown.
						dbHandler.updateTrackPurchaseType(track.IDRing, 0);
						mTracks.get(selectedIdx).PurchaseType = "0";
						
						Response response = mMusikClient.removeSongFromSubscription(track.IDRing); 
						if (response != null && !TextUtils.isEmpty(response.desc)) {
							Toast.makeText(getBaseContext(), response.desc, Toast.LENGTH_SHORT).show();
						}
					}
				}
				
				dbHandler.closeDatabase();
			}			
		});
    	
    	mQuickPlaylistMenu.addActionItem(playItem);
    	mQuickPlaylistMenu.addActionItem(playlistItem);
    	mQuickPlaylistMenu.addActionItem(renewItem);
    	// The subscribe item is added only for tracks that are not subscribed; the other items
    	// appear for every row.
    	if (Integer.parseInt(mTracks.get(selectedIdx).PurchaseType) != 1) {
    		mQuickPlaylistMenu.addActionItem(subscribeItem);
		}    	
    	mQuickPlaylistMenu.addActionItem(removeItem);
    	mQuickPlaylistMenu.show();    	
	}
    
    protected void playTrack() {
    	// Playback always goes through the service, using the selected row index.
    	PlayerService.play(this, 0, selectedIdx, -1);
    }
    
    @Override
	protected void onResume() {		
		super.onResume();
		
		// Reloads on every return to the screen so changes made elsewhere, such as licenses or
		// removals, show up.
		refreshData(true);
	}
    
    @Override
	protected void onDestroy() {
		// Closes the handler shared across this screen; callbacks that run after this open their
		// own handler.
		dbHandler.closeDatabase();
		
		// The service is stopped only when its player exists and is not playing, so music that is
		// playing keeps going after the screen closes.
		if (PlayerService.serviceStarted && PlayerService.mediaPlayer != null) {
			if (!PlayerService.mediaPlayer.isPlaying()) {
				PlayerService.stopService();
			}			
		}
		
		super.onDestroy();
	}
    
    /**
     * The purchase runs off the UI thread; cid is the purchase-type code sent to the server and
     * later stored locally. The server's description is always shown, and only status "0" updates
     * the local license and reloads the list; a null response does nothing.
     */
    public void buyTrack(final TrackAlbum track, final int cid) {
		Thread subscribeThread = new Thread(new Runnable() {		
			@Override
			public void run() {				
				final Response response = mMusikClient.buyTrack("ONLINE", track.IDRing, cid+"");
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (response != null) {
							String message = "";							
							message = response.desc;							
							
							Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
							if ("0".equals(response.status)) {
								renewTrack(track, cid);
								refreshData(true);
							}
						}
					}					
				});
			}
		});
		subscribeThread.start();
    }
    
    public void renewTrack(TrackAlbum track, int cid) {
		// Applies the new license when the bought code is higher than the current one or the
		// stored license is no longer valid. For example, a weekly track (2) renewed as monthly
		// (4) passes because 2 < 4, while a permanent track (5) bought weekly passes only if its
		// license has lapsed.
		if (Integer.parseInt(track.PurchaseType) < cid || !dbHandler.licenseValidation(track)) {
			// Codes 1 and 5 add no time, so their stored date is simply the purchase moment.
			long validUntil = System.currentTimeMillis();
			if (cid == 2) { // weekly
				validUntil += 1000*60*60*24*7;
			} else if (cid == 3) { // fortnightly
				validUntil += 1000*60*60*24*14;
			} else if (cid == 4) { // monthly
				// A long literal is needed because 30 days is 2,592,000,000 ms, past the int
				// maximum, while 7 and 14 days still fit in int.
				validUntil += 1000L*60*60*24*30;
			}
			
			track.PurchaseType = cid+""; 
			track.ValidUntilDate = validUntil+"";
			
			dbHandler.updateTrackLicense(track);
		}
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_RENEW_LICENSE: {
			
			dialog = new AlertDialog.Builder(this)
					.setTitle("Pilih License")
					.setItems(R.array.renew_items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							final TrackAlbum track = mTracks.get(selectedIdx);
							// List positions 0, 1 and 2 buy purchase-type codes 2, 3 and 4;
							// position 3 opens a confirmation that buys code 5.
							if (which == 0) { //weekly 
								buyTrack(track, 2);								
							} else if (which == 1) { //14 hari
								buyTrack(track, 3);								
							} else if (which == 2) { //monthly
								buyTrack(track, 4);								
							} else if (which == 3) { //permanent
								showDialog(DIALOG_PERMANENT);
							}
						}
					}).create();
			
		} break;
		
		case DIALOG_PLAYLIST: {
			// The playlist names are read only when this dialog is first built, because the
			// framework reuses the dialog for later calls with the same id.
			final DBHandler dbHandler = new DBHandler(getBaseContext());
			final List<HashMap<String, String>> playlists = dbHandler.getPlaylists();
			dbHandler.closeDatabase();
			
			String[] playlistArr = new String[playlists.size()];
			for (int i = 0; i < playlists.size(); i++) {		
				playlistArr[i] = playlists.get(i).get("PlaylistName");
			}
			
			dialog = new AlertDialog.Builder(this)
					.setTitle("Pilih Playlist")
					.setItems(playlistArr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {							
							TrackAlbum track = mTracks.get(selectedIdx);
							// which indexes the playlists list captured when the dialog was built,
							// matching the order of the names shown.
							String playlistId = playlists.get(which).get("PlaylistId");
														
							DBHandler dbHandler = new DBHandler(getBaseContext());
							// A playlist holds at most 30 tracks; addTrackPlaylist returning false
							// is treated as the track already being in that playlist.
							if (dbHandler.getPlaylistMembersCnt(playlistId) < 30) {								
								boolean status = dbHandler.addTrackPlaylist(track.IDRing, playlistId);
								dbHandler.closeDatabase();								
								
								if (status) {
									Toast.makeText(getBaseContext(), "Song added to playlist",
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getBaseContext(), "Already added to this playlist",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								dbHandler.closeDatabase();
								Toast.makeText(getBaseContext(), "Playlist is full (max. 30 songs)",
										Toast.LENGTH_SHORT).show();
							}
						}
					}).create();
		} break;
		
		case DIALOG_PERMANENT: {
			dialog = new AlertDialog.Builder(MyMusics.this)
		    .setTitle("Pembelian")
		    .setMessage("Anda dapat menikmati lagu ini secara permanent Rp.5000")
		    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	// Confirming buys purchase-type code 5 for the track selected at the moment
		        	// the button is pressed.
		        	final TrackAlbum track = mTracks.get(selectedIdx);
					
		        	buyTrack(track, 5);					
		        }
		    })
		    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            /* User clicked Cancel */
		        }
		    }).create();
		} break;
		
		default:
			break;
		}
		
		return dialog;
	}
	
    public void showMainMenu() {		
		// CLEAR_TOP brings back an existing main screen and closes the activities stacked above
		// it.
		Intent intent = new Intent(MyMusics.this, Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back first opens the main screen, and the key is then still passed to the default
			// handling.
			showMainMenu();
		}
		
		return super.onKeyDown(keyCode, event); // let system handle the rest of the keys
	}
}
