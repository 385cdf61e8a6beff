/*
 * Drives a three-level browse of an online catalogue: top-download artists, then the albums of a
 * chosen artist, then the tracks of a chosen album, with listMode naming the level shown. Each
 * level change goes through initList, which swaps the adapter and click handler and fetches page 1
 * on a background thread; the footer appends further pages, and the back key steps up one level.
 * mDataList holds the rows of whichever level is shown and is rebuilt from mArtistList, mAlbumList
 * or mTrackList after each page arrives. Tapping a track opens a quick menu whose purchase actions
 * call buyTrack, which queues a download for most purchase codes once the store reports success.
 */
package com.garsalia.smartmusik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garsalia.smartmusik.api.SmartMusikAPI;
import com.garsalia.smartmusik.api.entity.AlbumCatalogue;
import com.garsalia.smartmusik.api.entity.AlbumInfo;
import com.garsalia.smartmusik.api.entity.AlbumTracks;
import com.garsalia.smartmusik.api.entity.ArtistCatalogue;
import com.garsalia.smartmusik.api.entity.Catalogue;
import com.garsalia.smartmusik.api.entity.Response;
import com.garsalia.smartmusik.api.entity.Track;
import com.garsalia.smartmusik.api.entity.TrackAlbum;
import com.garsalia.smartmusik.audio.StreamingMediaPlayer;
import com.garsalia.smartmusik.data.DBHandler;
import com.garsalia.smartmusik.service.DownloadService;
import com.garsalia.smartmusik.utils.FileUtils;
import com.garsalia.smartmusik.utils.NetUtils;
import com.garsalia.smartmusik.widget.QuickActionMenu;
import com.garsalia.smartmusik.widget.quickaction.ActionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopDownloads extends Activity {
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_RENTAL = 0;
	private static final int DIALOG_PERMANENT = 1;
	
	SmartMusikAPI mMusikClient;
	LinearLayout mLoadingLayout;
	ListView mListView;
	SimpleAdapter mListAdapter;
	/**
	 * Rows of the level shown, keyed by the names each SimpleAdapter binds; row i mirrors entry i
	 * of that level's entity list.
	 */
	List<HashMap<String, String> > mDataList;
	RelativeLayout footerView;
	
	QuickActionMenu mQuickCatalogueMenu;
	ActionItem playPreviewItem; 
	ActionItem subscribeItem;
	ActionItem rentalItem;
	ActionItem permanentItem;
	ActionItem rbtItem;
	StreamingMediaPlayer mMediaPlayer;
	
	/**
	 * Every fetched page of the current level is appended here, and the matching refresh method
	 * rebuilds all of mDataList from the whole list.
	 */
	List<String> mArtistList;
	List<AlbumInfo> mAlbumList;
	List<TrackAlbum> mTrackList;
	Catalogue mCatalogue;
	/**
	 * Set by a tap on the level above; the back key and footer paging reuse them, so they must
	 * still hold the parent's key while the child level is shown.
	 */
	String mAlbumId = "";
	String mArtistName = "";
	int startIdx = 1;
	/** Counts the levels shown; a page that arrives after its level has been left is dropped. */
	int mLoadCount = 0;
	
	/**
	 * Set together with selectedView by a tap on a track row; the preview, subscribe, RBT and
	 * dialog actions all read it when they run.
	 */
	int selectedTrackIdx = 0;
	int listMode = Constants.LIST_MODE_ARTISTS;
	LinearLayout selectedView;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_catalogue);
        
        initUserInterface();
    }
    
    /**
     * Builds the views, shared lists, footer and the five quick-menu items once, then loads the
     * artist level, because listMode starts there.
     */
    protected void initUserInterface() {
    	mMusikClient = new SmartMusikAPI(this);
    	mLoadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
    	mListView = (ListView) findViewById(R.id.onlineCatalogueList);
    	mDataList = new ArrayList<HashMap<String, String>>();
    	mArtistList = new ArrayList<String>();
    	mAlbumList = new ArrayList<AlbumInfo>();
    	mTrackList = new ArrayList<TrackAlbum>();
    	
    	// The footer stays attached to the same ListView for the life of the activity; clearViews
    	// and initList only swap adapters, so its listener keeps working across levels.
    	footerView = new RelativeLayout(this);
		View.inflate(getBaseContext(), R.layout.footer_layout, footerView);
		footerView.setClickable(true);
		footerView.setFocusable(true);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// listMode picks the level: artists, albums of mArtistName, or tracks of
				// mAlbumId. A footer click appends the next page of the current level.
				if (listMode == Constants.LIST_MODE_ARTISTS) {
					updateArtistCatalogue(false);
				}else if (listMode == Constants.LIST_MODE_ALBUMS) {
					updateAlbumCatalogue(mArtistName, false);
				}else if (listMode == Constants.LIST_MODE_TRACKS) {
					updateTrackCatalogue(mAlbumId, false);
				}
			}
		});
		mListView.addFooterView(footerView);	
		
		playPreviewItem = new ActionItem();
		playPreviewItem.setIcon(getResources().getDrawable(R.drawable.play_quickmenu));
		playPreviewItem.setTitle("Play preview");
		playPreviewItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickCatalogueMenu.dismiss();
				playTrackPreview();
			}
		});
		subscribeItem = new ActionItem();
		subscribeItem.setIcon(getResources().getDrawable(R.drawable.subscribe_quickmenu));
		subscribeItem.setTitle("Subscribe");
		subscribeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickCatalogueMenu.dismiss();
				
				DBHandler dbHandler = new DBHandler(getBaseContext());
				TrackAlbum track = mTrackList.get(selectedTrackIdx);
				// Purchase code 1 is sent for Subscribe; buyTrack downloads on success for every
				// code except 6, and downloadTrack adds no validity time for code 1.
				buyTrack(track.IDRing, 1);
				dbHandler.closeDatabase();
			}
		});
		rentalItem = new ActionItem();
		rentalItem.setIcon(getResources().getDrawable(R.drawable.rental_quickmenu));
		rentalItem.setTitle("Rental");
		rentalItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickCatalogueMenu.dismiss();
				// The rental choice is made in the dialog, which maps its rows to codes 2, 3 and
				// 4.
				showDialog(DIALOG_RENTAL);
			}
		});
		permanentItem = new ActionItem();
		permanentItem.setIcon(getResources().getDrawable(R.drawable.buy_quickmenu));
		permanentItem.setTitle("Permanent");
		permanentItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickCatalogueMenu.dismiss();
				TopDownloads.this.showDialog(DIALOG_PERMANENT);
			}
		});
		rbtItem = new ActionItem();
		rbtItem.setIcon(getResources().getDrawable(R.drawable.rbt_quickmenu));
		rbtItem.setTitle("Set RBT");
		rbtItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickCatalogueMenu.dismiss();
				TrackAlbum track = mTrackList.get(selectedTrackIdx);
				// Code 6 asks the store to set the track as RBT; buyTrack shows the reply but
				// never downloads for this code.
				buyTrack(track.IDRing, 6);
			}
		});
		
		initList();
    }
    
    /**
     * Order matters: clearViews bumps mLoadCount so pages still in flight for the old level are
     * dropped, and it nulls mListView, which must be looked up again before setAdapter.
     */
    protected void initList() {
    	clearViews();
    	mListView = (ListView) findViewById(R.id.onlineCatalogueList);
    	if (listMode == Constants.LIST_MODE_ARTISTS) {
	    	mListAdapter = new SimpleAdapter(this, mDataList, R.layout.artist_item, 
	    			new String[] { "ArtistName" }, new int[] { R.id.artistNameTxt });
	    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped row's artist becomes the key for the album fetch that initList
					// starts.
					listMode = Constants.LIST_MODE_ALBUMS;
					mArtistName = mDataList.get(position).get("ArtistName");
					initList();
				}
			});
	    	// The entity list is emptied at once so a refresh method run before page 1 arrives
	    	// shows nothing from the old level.
	    	mArtistList.clear();
    	}else if (listMode == Constants.LIST_MODE_ALBUMS) {
	    	mListAdapter = new SimpleAdapter(this, mDataList, R.layout.album_item, 
	    			new String[] { "AlbumName", "AlbumInfo" }, new int[] { R.id.albumNameTxt, R.id.albumInfoTxt }) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					ImageView albumImg = (ImageView) v.findViewById(R.id.albumArtImg);
					NetUtils.getAlbumArt(getBaseContext(), albumImg, mDataList.get(position).get("AlbumArt"), mDataList.get(position).get("AlbumId"));
					return v;
				}
	    	};
	    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Album id is read from the row map; the track adapter below also uses it to
					// fetch art for every row.
					listMode = Constants.LIST_MODE_TRACKS;
					mAlbumId = mDataList.get(position).get("AlbumId");
					initList();
				}
			});
	    	mAlbumList.clear();
    	}else if (listMode == Constants.LIST_MODE_TRACKS) {
    		mListAdapter = new SimpleAdapter(this, mDataList, R.layout.track_item, 
	    			new String[] { "Song", "Artist", "TrackInfo" },
	    			new int[] { R.id.musicTitleTxt, R.id.artistNameTxt, R.id.infoTxt }) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					ImageView albumImg = (ImageView) v.findViewById(R.id.albumArtImg);
					NetUtils.getAlbumArt(getBaseContext(), albumImg, mDataList.get(position).get("AlbumArt"), mAlbumId);
					return v;
				}
	    	};
    		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Row positions equal mTrackList indices because refreshTrackList builds one
					// row per track in list order and the footer comes after them.
					selectedTrackIdx = position;
					selectedView = (LinearLayout)view;
					showQuickCatalogueMenu(view);
				}
			});
    		mTrackList.clear();
    	}
    	// The level's first fetch is always a refresh, which shows the full-screen loader and
    	// resets paging to index 1.
    	mListView.setAdapter(mListAdapter);
    	if (listMode == Constants.LIST_MODE_ARTISTS)
    		updateArtistCatalogue(true);
    	else if (listMode == Constants.LIST_MODE_ALBUMS)
    		updateAlbumCatalogue(mArtistName, true);
    	else if (listMode == Constants.LIST_MODE_TRACKS)
    		updateTrackCatalogue(mAlbumId, true);
    }
    
    /**
     * Bumping mLoadCount first makes every fetch started before this call fail its load check when
     * its result reaches the UI thread.
     */
    protected void clearViews() {
    	mLoadCount++;
    	mDataList.clear();
    	mListView.setAdapter(null);
    	mListView = null;
    	
    	((TextView)footerView.findViewById(R.id.footerTxt)).setText("More");
		footerView.findViewById(R.id.footerProgressBar).setVisibility(View.GONE);
		footerView.setClickable(true);
    }
    
    /**
     * Any running preview is interrupted and its progress hidden before a new player is built on
     * the tapped row's layout, so one preview plays at a time.
     */
    protected void initStreamPlayer(LinearLayout trackLayout, HashMap<String, String> trackInfo) {
    	if (mMediaPlayer != null) {
    		mMediaPlayer.interrupt();
    		mMediaPlayer.showTrackProgress(false);
    	}
    	try {
	    	mMediaPlayer = new StreamingMediaPlayer(this, trackLayout);
			mMediaPlayer.startStreaming(trackInfo.get("Preview"), 5208, 20);
    	}catch (Exception e) {
    		e.printStackTrace();
			Toast.makeText(this, "Preview not available", Toast.LENGTH_SHORT).show();
    	}
    }
    
    protected void updateArtistCatalogue(boolean refresh) {
    	if (refresh) {
    		showLoading(true);
    	}else{
    		showFooterLoading(true, true);
    	}
    	
    	// The fetch runs off the main thread; a refresh always asks for index 1. The lists and the
    	// cursor are changed on the UI thread, and only while the level that asked is shown.
    	final int start = refresh ? 1 : startIdx;
    	final int load = mLoadCount;
    	new Thread(new Runnable() {
			@Override
			public void run() {
				final ArtistCatalogue aCatalogue = mMusikClient.getCatalogue(Constants.TYPE_TOP_DOWNLOADS, start);
				
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						if (load != mLoadCount) {
							return;
						}
						if (refresh) {
							mArtistList.clear();
						}
						mArtistList.addAll(aCatalogue.artists);
						// startIdx is shared by all three list modes and moves in steps of 20:
						// pages start at 1, 21, 41, and so on. Every mode change goes through a
						// refresh that starts again at 1.
						startIdx = start + Constants.DEFAULT_LIMIT;
						refreshArtistList();
						if (refresh){
							showLoading(false);
						}else{
							// An empty page means the catalogue is exhausted: the footer then
							// reads "No more data available" and stops taking clicks until a later
							// reset.
							showFooterLoading(false, (aCatalogue.artists.size()>0)?true:false);
						}
					}
				});
			}
		}).start();
    }
    
    /**
     * The whole list is turned into rows again on each page, so row order follows the order pages
     * arrived in.
     */
    protected void refreshArtistList() {
    	mDataList.clear();
    	for (int i=0;i < mArtistList.size(); i++) {
    		HashMap<String, String> mItem = new HashMap<String, String>();
    		mItem.put("ArtistName", mArtistList.get(i));
    		mDataList.add(mItem);
    	}
    	
    	mListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Same flow as the artist fetch, keyed by artistName; the loaded page is kept only while the
     * album level that asked is still shown.
     */
    protected void updateAlbumCatalogue(String artistName, boolean refresh) {
    	if (refresh) {
    		showLoading(true);
    	}else{
    		showFooterLoading(true, true);
    	}
    	
    	final int start = refresh ? 1 : startIdx;
    	final int load = mLoadCount;
    	new Thread(new Runnable() {
			@Override
			public void run() {
				final AlbumCatalogue aCatalogue = mMusikClient.getAlbumCatalogue(artistName, start);
				
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						if (load != mLoadCount) {
							return;
						}
						if (refresh) {
							mAlbumList.clear();
						}
						mAlbumList.addAll(aCatalogue.albums);
						// The cursor moves only when a page is accepted, so a page dropped by the
						// load check does not move it.
						startIdx = start + Constants.DEFAULT_LIMIT;
						refreshAlbumList();
						if (refresh){
							showLoading(false);
						}else{
							showFooterLoading(false, (aCatalogue.albums.size()>0)?true:false);
						}
					}
				});
			}
		}).start();
    }
    
    /**
     * Each row keeps the album id and art URL beside the shown text, since the item click and
     * getView read them back from the row map.
     */
    protected void refreshAlbumList() {
    	mDataList.clear();
    	for (int i=0;i < mAlbumList.size(); i++) {
    		HashMap<String, String> mItem = new HashMap<String, String>();
    		mItem.put("AlbumId", mAlbumList.get(i).AlbumID);
    		mItem.put("AlbumName", mAlbumList.get(i).Name);
    		mItem.put("AlbumArt", mAlbumList.get(i).AlbumArt);
    		
    		// Genre "Pop" with year "2005" gives "Pop | 2005"; an empty genre gives " | 2005", and
    		// an empty year leaves just "Pop".
    		String albumInfo = "";
    		String year = mAlbumList.get(i).Year;
    		String genre = mAlbumList.get(i).Genre;
    		if (!TextUtils.isEmpty(genre)) {
    			albumInfo = genre;
    		}
    		if (!TextUtils.isEmpty(year)) {
    			albumInfo+= " | " + year;
    		}
    		mItem.put("AlbumInfo", albumInfo);
    		mDataList.add(mItem);
    	}
    	
    	mListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Same flow as the other fetches, keyed by albumId; accepted pages go into mTrackList, which
     * the purchase actions index.
     */
    protected void updateTrackCatalogue(String albumId, boolean refresh) {
    	if (refresh) {
    		showLoading(true);
    	}else{
    		showFooterLoading(true, true);
    	}
    	
    	final int start = refresh ? 1 : startIdx;
    	final int load = mLoadCount;
    	new Thread(new Runnable() {
			@Override
			public void run() {
				final AlbumTracks aCatalogue = mMusikClient.getAlbumTracks(albumId, start);
				
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						if (load != mLoadCount) {
							return;
						}
						if (refresh) {
							mTrackList.clear();
						}
						mTrackList.addAll(aCatalogue.tracks);
						startIdx = start + Constants.DEFAULT_LIMIT;
						refreshTrackList();
						if (refresh){
							showLoading(false);
						}else{
							showFooterLoading(false, (aCatalogue.tracks.size()>0)?true:false);
						}
					}
				});
			}
		}).start();
    }
    
    protected void refreshTrackList() {
    	mDataList.clear();
    	for (int i=0;i < mTrackList.size(); i++) {
    		HashMap<String, String> mItem = new HashMap<String, String>();
    		mItem.put("Song", mTrackList.get(i).Song);
    		mItem.put("Artist", mTrackList.get(i).Artist);
    		mItem.put("IdRing", mTrackList.get(i).IDRing);
    		mItem.put("Preview", mTrackList.get(i).Preview);
    		// Parts join in the order size, genre, publisher, year, each after a " | " except the
    		// size; without a size the string starts with " | ", for example " | Pop | 2010".
    		String trackInfo = "";
    		String year = mTrackList.get(i).Year;
    		String genre = mTrackList.get(i).Genre;
    		String label = mTrackList.get(i).Publisher;
    		// A FileSize that is missing or not a number leaves the size out.
    		String fileSize = FileUtils.calcSize(mTrackList.get(i).FileSize);
    		
    		if (!TextUtils.isEmpty(fileSize)) {
    			trackInfo+= fileSize;
    		}
    		if (!TextUtils.isEmpty(genre)) {
    			trackInfo+= " | " + genre;
    		}
    		if (!TextUtils.isEmpty(label)) {
    			trackInfo+= " | " + label;
    		}
    		if (!TextUtils.isEmpty(year)) {
    			trackInfo+= " | " + year;
    		}
    		mItem.put("TrackInfo", trackInfo);
    		mDataList.add(mItem);
    	}
    	
    	mListAdapter.notifyDataSetChanged();
    }
    
    /**
     * The row map supplies the "Preview" URL, and selectedView is the row layout the player draws
     * its progress in.
     */
    protected void playTrackPreview() {
    	initStreamPlayer(selectedView, mDataList.get(selectedTrackIdx));
    }
    
    /**
     * A new menu is built on each tap around the tapped row, reusing the same five items; their
     * listeners dismiss whichever menu the field holds last.
     */
    protected void showQuickCatalogueMenu(View v) {
		mQuickCatalogueMenu = new QuickActionMenu(v);
		mQuickCatalogueMenu.addActionItem(playPreviewItem);
		mQuickCatalogueMenu.addActionItem(subscribeItem);
		mQuickCatalogueMenu.addActionItem(rentalItem);
		mQuickCatalogueMenu.addActionItem(permanentItem);
		mQuickCatalogueMenu.addActionItem(rbtItem);
		mQuickCatalogueMenu.show();
    }
    
    protected void addToPlaylist(int playlistType, Track track) {
    	Toast.makeText(getBaseContext(), "Track added to My Collection", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Swaps the full-screen loader and the list, and in both cases leaves the footer reading
     * "More" and clickable.
     */
    protected void showLoading(boolean show) {
    	TextView progressTxt = (TextView) footerView.findViewById(R.id.footerTxt);
		if (show){
			mLoadingLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}else{
			mLoadingLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		progressTxt.setText("More");
		footerView.setClickable(true);
    }
    
    /**
     * The hasNext argument only matters when show is false. While loading, the footer is not
     * clickable, so a second tap does not ask for the same page again.
     */
    protected void showFooterLoading(boolean show, boolean hasNext) {
    	ProgressBar progressBar = (ProgressBar) footerView.findViewById(R.id.footerProgressBar);
		TextView progressTxt = (TextView) footerView.findViewById(R.id.footerTxt);
		if (show) {
			progressBar.setVisibility(View.VISIBLE);
			progressTxt.setText("Loading...");
			footerView.setClickable(false);
		}else{
			progressBar.setVisibility(View.GONE);
			if (hasNext){
				progressTxt.setText("More");
				footerView.setClickable(true);
			}else{
				footerView.setClickable(false);
				progressTxt.setText("No more data available");
			}
		}
    }
    
    /**
     * Builds the target name as "Artist - Song.g3n" and writes the local path into Preview,
     * PurchaseType and ValidUntilDate of the passed track, which is the object held in mTrackList.
     */
    protected void downloadTrack(String url, int cid, TrackAlbum track) {
    	// download the file
		String fileName = fileNamePart(track.Artist) + " - "  + fileNamePart(track.Song) + ".g3n";
		track.Preview = Constants.SMART_MUSIK_DIR + "/" + fileName;
		// Rental codes add days to the current time: code 2 adds 7 days, or 604,800,000 ms; codes
		// 3 and 4 add 14 and 30 days; any other code leaves the value at the current time.
		long  validUntil = System.currentTimeMillis();
		if (cid == 2) {
			validUntil += (7L*24*3600*1000);
		}else if (cid == 3) {
			validUntil += (14L*24*3600*1000);
		}else if (cid == 4) {
			// The long literal keeps the product out of int range: 30 days in ms is 2,592,000,000,
			// above the int maximum of 2,147,483,647.
			validUntil += (30L*24*3600*1000);
		}
		track.PurchaseType = ""+cid;
		track.ValidUntilDate = "" + validUntil;
		DownloadService.queue(this, url, Constants.SMART_MUSIK_DIR, fileName, track);
    }
    
    /**
     * Slashes, backslashes and NUL in a name become '_' so they cannot add path segments, for
     * example "AC/DC" becomes "AC_DC"; a null part becomes the text "null".
     */
    private static String fileNamePart(String part) {
    	return String.valueOf(part).replace('/', '_').replace('\\', '_').replace('\0', '_');
    }
    
    @Override
    protected void onDestroy() {
		// Stops a running preview before the activity goes away.
		hidePreviewPlayer();
		super.onDestroy();
		
	}
    
    /**
     * The store call runs on a background thread and its reply is handled on the UI thread; the
     * idRing argument is what is sent, while the captured track is what gets downloaded.
     */
    public void buyTrack(final String idRing, final int cid) {
    	// The track is taken now: by the time the store answers, another row may be selected.
    	final TrackAlbum track = mTrackList.get(selectedTrackIdx);
		new Thread(new Runnable() {
			public void run() {
				final Response response = mMusikClient.buyTrack("ONLINE", idRing, cid+"");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null reply shows nothing; any other reply shows its description,
						// whether the purchase worked or not.
						if (response!=null) {
							String message = response.desc;
							Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
					    	// Only status "0" counts as success, and only then is the returned URI
					    	// queued for download.
					    	if (response.status.equals("0")){
					    		if (cid!=6){
					    			downloadTrack(response.uri, cid, track);
					    		}
					    	}
						}
					}
				});
			}
		}).start();
	}
    
    /**
     * Back from tracks reloads the albums of mArtistName with the preview stopped, and back from
     * albums reloads the artist list; at the artist level the key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (listMode == Constants.LIST_MODE_TRACKS) {
    			listMode = Constants.LIST_MODE_ALBUMS;
    			hidePreviewPlayer();
    			initList();
    			return true;
    		}else if (listMode == Constants.LIST_MODE_ALBUMS) {
    			listMode = Constants.LIST_MODE_ARTISTS;
    			initList();
    			return true;
    		}
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    protected void hidePreviewPlayer() {
    	if (mMediaPlayer != null) {
    		mMediaPlayer.interrupt();
    		mMediaPlayer.showTrackProgress(false);
    	}
    }
    
    /**
     * Managed dialogs are built once per id and reused, so the listeners read selectedTrackIdx
     * when clicked rather than capturing a track here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_RENTAL:
        	dialog = new AlertDialog.Builder(TopDownloads.this)
            .setTitle("Pilih Rental")
            .setItems(R.array.rental_items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	TrackAlbum track = mTrackList.get(selectedTrackIdx);
                    // Rental rows 0, 1 and 2 map to codes 2, 3 and 4, which downloadTrack turns
                    // into 7, 14 and 30 days of validity; any other row does nothing.
                    if(which==0){
                    	buyTrack(track.IDRing, 2);
                    }else if(which==1){
                    	buyTrack(track.IDRing, 3);
                    }else if(which==2){
                    	buyTrack(track.IDRing, 4);
                    }
                }
            }).create();
        	break;
        case DIALOG_PERMANENT:
			// Confirming buys with code 5, which downloads on success with no added validity time;
			// Cancel only closes the dialog.
			dialog = new AlertDialog.Builder(TopDownloads.this)
			.setTitle("Pembelian")
			.setMessage("Anda dapat menikmati lagu ini secara permanent Rp.5000")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					TrackAlbum track = mTrackList.get(selectedTrackIdx);
					buyTrack(track.IDRing, 5);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;
        default:
        	// An unknown id yields no dialog.
        	dialog = null;
        	break;
        }
        return dialog;
    }
}
