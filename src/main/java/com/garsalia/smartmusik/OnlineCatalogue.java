/*
 * Shows the online catalogue as a drill-down list: tapping an artist loads that artist's albums,
 * tapping an album loads its tracks, and the back key steps up one level. Each level change goes
 * through initList, which raises mLoadCount, builds a SimpleAdapter for the level over the shared
 * mDataList and starts a page-1 load; the footer loads the following pages. Each update method
 * fetches on a worker thread, then on the UI thread appends to that level's entity list and
 * rebuilds mDataList from it. Tapping a track opens a quick-action menu whose items play a preview
 * or call buyTrack, which on success queues the file with DownloadService.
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
import android.widget.AbsListView;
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

/**
 * Browses the online catalogue in three levels that share one ListView, one backing list and one
 * paging footer: artists, albums of the chosen artist and tracks of the chosen album (listMode).
 */
public class OnlineCatalogue extends Activity {	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_RENTAL = 0;
	private static final int DIALOG_PERMANENT = 1;
		
	/**
	 * Current preview player; a new one replaces it on each preview, and it stays non-null after
	 * being stopped.
	 */
	StreamingMediaPlayer mMediaPlayer;
	SmartMusikAPI mMusikClient;
	
	ListView mListView;
	
	/**
	 * Rows bound to mListAdapter, rebuilt from mArtistList, mAlbumList or mTrackList after each
	 * page, so a row position equals the index in the current level's list.
	 */
	List<HashMap<String, String>> mDataList;

	/**
	 * Entities per level; only the list for the current listMode is filled, and initList clears it
	 * when the level is entered.
	 */
	List<String> mArtistList;
	List<AlbumInfo> mAlbumList;
	List<TrackAlbum> mTrackList;
	
	Catalogue mCatalogue;
	
	/**
	 * Selections that the footer and the back key reuse when the albums or tracks level is loaded
	 * again.
	 */
	String mAlbumId = "";
	String mArtistName = "";
	String mCatalogueType = "NEW";
	/**
	 * Paging cursor shared by all three levels. It is 1-based and moves by 20 per request, e.g. 1,
	 * 21, 41. A refresh asks for page 1, so switching level always restarts from the first page.
	 * It is only changed inside runOnUiThread callbacks.
	 */
	int startIdx = 1;
	/** Counts the levels shown; a page that arrives after its level has been left is dropped. */
	int mLoadCount = 0;
	
	/**
	 * Row tapped at the tracks level; the menu items and dialogs read mTrackList at this index
	 * when chosen, and selectedView is the row handed to the preview player.
	 */
	int selectedTrackIdx = 0;
	LinearLayout selectedView;
	
	LinearLayout mLoadingLayout;
	
	/**
	 * Picks the adapter in initList, the page loader for the footer, and the target of the back
	 * key.
	 */
	int listMode = Constants.LIST_MODE_ARTISTS;
	
	QuickActionMenu mQuickCatalogueMenu;
	ActionItem playPreviewItem, rentalItem, permanentItem, rbtItem, subscribeItem;
	
	/**
	 * Shared paging footer; its clickable state also stops a second page request while one is
	 * loading.
	 */
	RelativeLayout footerView;
	
	SimpleAdapter mListAdapter;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_catalogue);
        
        initUserInterface();
    }
    
    protected void initUserInterface() {
    	// Everything the callbacks use is created here before initList starts the first load.
    	mMusikClient = new SmartMusikAPI(this);
    	
    	mLoadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
    	
    	mListView = (ListView)findViewById(R.id.onlineCatalogueList);
    	
    	mDataList = new ArrayList<HashMap<String, String>>();
    	
    	mArtistList = new ArrayList<String>();
    	mAlbumList = new ArrayList<AlbumInfo>();
    	mTrackList = new ArrayList<TrackAlbum>();
    	
    	// The footer layout is inflated into a RelativeLayout so clicks and the clickable state
    	// are set on one view.
    	footerView = new RelativeLayout(this);
  	  	
    	View.inflate(getBaseContext(), R.layout.footer_layout, footerView);
    	footerView.setClickable(true);
    	footerView.setFocusable(true);
    	// Dispatches on listMode at tap time, so this single listener serves all three levels.
    	footerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {    				
				if(listMode == Constants.LIST_MODE_ARTISTS) {
					updateArtistCatalogue(false); 
				} else if(listMode == Constants.LIST_MODE_ALBUMS) {
					updateAlbumCatalogue(mArtistName, false);
				} else if(listMode == Constants.LIST_MODE_TRACKS) {
					updateTrackCatalogue(mAlbumId, false);
				}
			}
    	});
    	
    	// Added once, before any setAdapter call, which older Android versions require; clearViews
    	// and initList swap adapters without removing it.
    	mListView.addFooterView(footerView);
    	
    	playPreviewItem = new ActionItem();
    	playPreviewItem.setIcon(OnlineCatalogue.this.getResources().getDrawable(R.drawable.play_quickmenu));
    	playPreviewItem.setTitle("Play preview");
    	playPreviewItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQuickCatalogueMenu.dismiss();
				// selectedTrackIdx was set by the row tap that opened this menu.
				TrackAlbum track = mTrackList.get(selectedTrackIdx);
				playTrackPreview(track);				
			}
    	});
    	
    	subscribeItem = new ActionItem();
    	subscribeItem.setIcon(OnlineCatalogue.this.getResources().getDrawable(R.drawable.subscribe_quickmenu));
    	subscribeItem.setTitle("Subscribe");
    	subscribeItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				mQuickCatalogueMenu.dismiss();
				DBHandler dbHandler = new DBHandler(OnlineCatalogue.this.getBaseContext());				
				TrackAlbum track = mTrackList.get(selectedTrackIdx);
				// Purchase type 1 is the subscription; the same type numbers are used in
				// downloadTrack and onCreateDialog.
				buyTrack(track.IDRing, 1);
				
				dbHandler.closeDatabase();
			}
    	});
    	
    	rentalItem = new ActionItem();
    	rentalItem.setIcon(OnlineCatalogue.this.getResources().getDrawable(R.drawable.rental_quickmenu));
    	rentalItem.setTitle("Rental");
    	rentalItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				mQuickCatalogueMenu.dismiss();
				// Managed dialog: onCreateDialog builds it on first use and the activity reuses it
				// afterwards.
				showDialog(DIALOG_RENTAL);
			}
    	});
    	
    	permanentItem = new ActionItem();
    	permanentItem.setIcon(OnlineCatalogue.this.getResources().getDrawable(R.drawable.buy_quickmenu));
    	permanentItem.setTitle("Permanent");
    	permanentItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				mQuickCatalogueMenu.dismiss();
				showDialog(DIALOG_PERMANENT);
			}
    	});
    	
    	rbtItem = new ActionItem();
    	rbtItem.setIcon(OnlineCatalogue.this.getResources().getDrawable(R.drawable.rbt_quickmenu));
    	rbtItem.setTitle("Set RBT");
    	rbtItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				mQuickCatalogueMenu.dismiss();
				TrackAlbum track = mTrackList.get(selectedTrackIdx);
				// buyTrack skips the download for type 6.
				buyTrack(track.IDRing, 6);
			}
    	});
    	
    	// Starts at the artists level, since listMode begins as LIST_MODE_ARTISTS.
    	initList();
    }
    
    protected void initList() {
    	// Must come before the new adapter: it raises mLoadCount so pages still in flight for the
    	// old level are dropped, and it empties mDataList.
    	clearViews();
    	
    	// clearViews set mListView to null, so it is looked up again.
    	mListView = (ListView)findViewById(R.id.onlineCatalogueList);
    	
    	if(listMode == Constants.LIST_MODE_ARTISTS) {
        	mListAdapter = new SimpleAdapter(this, mDataList, R.layout.artist_item, new String[] { "ArtistName" }, new int[] { R.id.artistNameTxt });
        	
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				// The mode is changed before initList so that it builds the album adapter and
    				// loads page 1 for mArtistName.
    				listMode = Constants.LIST_MODE_ALBUMS;
    				
    				mArtistName = mDataList.get(position).get("ArtistName");
    				
    				initList();
    			}	        	
            });
            
            // Emptied on entering the level; the refresh callback clears it again before adding
            // page 1.
            mArtistList.clear();
    	} else if(listMode == Constants.LIST_MODE_ALBUMS) {
        	mListAdapter = new SimpleAdapter(this, mDataList, R.layout.album_item, new String[] { "AlbumName", "AlbumInfo" }, new int[] { R.id.albumNameTxt, R.id.albumInfoTxt }) {
        		@Override
        		public View getView(int position, View convertView, ViewGroup parent) {      			
                    View v = super.getView(position, convertView, parent);
                    ImageView albumImg = (ImageView) v.findViewById(R.id.albumArtImg);

                    // Each album row fetches its own art, keyed by that row's album id.
                    NetUtils.getAlbumArt(getBaseContext(), albumImg, mDataList.get(position).get("AlbumArt"), mDataList.get(position).get("AlbumId"));
                    
                    return v;
        		}
            };
            
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				listMode = Constants.LIST_MODE_TRACKS;
    				
    				mAlbumId = mDataList.get(position).get("AlbumId");
    				
    				initList();
    			}	        	
            });

            mAlbumList.clear();
    	} else if(listMode == Constants.LIST_MODE_TRACKS) {
        	mListAdapter = new SimpleAdapter(this, mDataList, R.layout.track_item, new String[] { "Song", "Artist", "TrackInfo" }, new int[] { R.id.musicTitleTxt, R.id.artistNameTxt, R.id.infoTxt }) {
        		@Override
        		public View getView(int position, View convertView, ViewGroup parent) {      			
                    View v = super.getView(position, convertView, parent);
                    ImageView albumImg = (ImageView) v.findViewById(R.id.albumArtImg);

                    // All track rows belong to mAlbumId, so that id keys the art for every row.
                    NetUtils.getAlbumArt(getBaseContext(), albumImg, mDataList.get(position).get("AlbumArt"), mAlbumId);
                    
                    return v;
        		}
            };            
            
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
    			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
    					int totalItemCount) {
    			}

    			// Any change of scroll state, including the return to idle, stops a running
    			// preview.
    			public void onScrollStateChanged(AbsListView view, int scrollState) {
    				// When user list scrolling, stop track preview
    				hidePreviewPlayer();
    			}
    		});

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
    				// position matches the index in mTrackList because mDataList is built from it
    				// in order and the list has no header view.
    				selectedTrackIdx = position;
    				selectedView = (LinearLayout)view;
    				showQuickCatalogueMenu(view);
    			}
            });
            
            mTrackList.clear();
    	}

    	// Set before the load starts, because the load callback calls notifyDataSetChanged on
    	// mListAdapter.
    	mListView.setAdapter(mListAdapter);    	

    	if(listMode == Constants.LIST_MODE_ARTISTS) {
    		updateArtistCatalogue(true);
    	} else if(listMode == Constants.LIST_MODE_ALBUMS) {
    		updateAlbumCatalogue(mArtistName, true);
    	} else if(listMode == Constants.LIST_MODE_TRACKS) {
    		updateTrackCatalogue(mAlbumId, true);
    	}
    }
    
    protected void clearViews() {
    	// E.g. tapping an artist while artist page 2 is loading raises the count, so that page is
    	// ignored when it arrives.
    	mLoadCount++;
    	mDataList.clear();
		mListView.setAdapter(null);
		mListView = null;
		((TextView)footerView.findViewById(R.id.footerTxt)).setText("More");
		// The footer text and spinner are reset here because the previous level may have left them
		// as loading or as no more data, and a refresh load never updates the footer.
		footerView.findViewById(R.id.footerProgressBar).setVisibility(View.GONE);
    	footerView.setClickable(true);
    }
    
    protected void initStreamPlayer(LinearLayout trackLayout, TrackAlbum track) { 
        // Stops the previous preview before a new one starts, so only one plays at a time.
        if(mMediaPlayer != null) {
        	mMediaPlayer.interrupt();
        	mMediaPlayer.showTrackProgress(false);
        }
    	
        try {        
        	// Buka StreamingMediaPlayer
        	mMediaPlayer = new StreamingMediaPlayer(this, trackLayout);
        	mMediaPlayer.startStreaming(track.Preview, 5208, 20);
        } catch (Exception e) {
          e.printStackTrace();
          // Any failure to create or start the stream shows a toast instead of ending the
          // activity.
          Toast.makeText(this, "Preview not available", Toast.LENGTH_SHORT).show();
        }
    }
    
    protected void updateArtistCatalogue(final boolean refresh) {
    	if(refresh) {
    		// A first page hides the list behind the loading layout; later pages only change the
    		// footer.
    		showLoading(true);
    	} else {
    		showFooterLoading(true, true);
    	}
    	
    	// The worker only fetches. The list and the cursor are changed on the UI thread, and only
    	// while the level that asked is still shown.
    	final int start = refresh ? 1 : startIdx;
    	// Snapshot of the level counter, compared on the UI thread before anything is changed.
    	final int load = mLoadCount;
    	Thread th = new Thread(new Runnable() {
			public void run() {        		
        		final ArtistCatalogue artistCatalogue = mMusikClient.getArtistCatalogue(start);
        		
        		OnlineCatalogue.this.runOnUiThread(new Runnable() {
            		public void run() {                      
            			if(load != mLoadCount) {
            				return;
            			}
            			if(refresh) {
            				mArtistList.clear();
            			}
            			mArtistList.addAll(artistCatalogue.artists);
            			// With a limit of 20, page 1 leaves the cursor at 21, and the next footer
            			// tap requests 21 and leaves 41.
            			startIdx = start + Constants.DEFAULT_LIMIT;
                        refreshArtistList();

                        if(refresh) {
                        	showLoading(false);
                        } else {
                    		// An empty page marks the end: the footer shows that no more data is
                    		// available and stops taking taps.
                    		showFooterLoading(false, (artistCatalogue.artists.size() > 0));
                    	}

                    }
                });
			}
    	});
    	
    	th.start();
    }
    
    protected void refreshArtistList() {
    	// Rebuilt in full from mArtistList each time, so mDataList always matches it index for
    	// index.
    	mDataList.clear();
    	
    	for(int i = 0; i < mArtistList.size(); i++) {
    		HashMap<String, String> mItem = new HashMap<String, String>();   	    	  
        	  
    		mItem.put("ArtistName", mArtistList.get(i));   		
        	mDataList.add(mItem);
    	}
    	
    	mListAdapter.notifyDataSetChanged();
    }    
    
    protected void updateAlbumCatalogue(final String artistName, final boolean refresh) {
    	if(refresh) {
    		showLoading(true);
    	} else {
    		showFooterLoading(true, true);
    	}
    	
    	// Same flow as updateArtistCatalogue; artistName is a parameter, so the request keeps the
    	// artist it was started for.
    	final int start = refresh ? 1 : startIdx;
    	final int load = mLoadCount;
    	Thread th = new Thread(new Runnable() {
			public void run() {				
        		final AlbumCatalogue albumCatalogue = mMusikClient.getAlbumCatalogue(artistName, start);        
        		
        		OnlineCatalogue.this.runOnUiThread(new Runnable() {
            		public void run() {                      
            			if(load != mLoadCount) {
            				return;
            			}
            			if(refresh) {
            				mAlbumList.clear();
            			}
            			mAlbumList.addAll(albumCatalogue.albums);
            			startIdx = start + Constants.DEFAULT_LIMIT;
                        refreshAlbumList();

                        if(refresh) {
                        	showLoading(false);
                        } else {
                    		showFooterLoading(false, (albumCatalogue.albums.size() > 0));
                    	}
                    }
                });
			}
    	});
    	
    	th.start();
    }
    
    /**
     * Rebuilds every album row from mAlbumList, keeping each album id so row taps and art loading
     * can find it.
     */
    protected void refreshAlbumList() {
    	mDataList.clear();
    	
    	for(int i = 0; i < mAlbumList.size(); i++) {
    		HashMap<String, String> mItem = new HashMap<String, String>();   	    	  
        	  
    		mItem.put("AlbumId", mAlbumList.get(i).AlbumID);
        	mItem.put("AlbumName", mAlbumList.get(i).Name);
        	mItem.put("AlbumArt", mAlbumList.get(i).AlbumArt);
        	
        	String albumInfo = "";
        	
        	String albumYear = mAlbumList.get(i).Year;
        	String albumGenre = mAlbumList.get(i).Genre;
        	
        	// Genre "Pop" and year "2005" give "Pop | 2005"; with no genre the text is " | 2005".
        	if(!TextUtils.isEmpty(albumGenre)) {
            	albumInfo += albumGenre;        		
        	}
        	
        	if(!TextUtils.isEmpty(albumYear)) {
            	albumInfo += " | "+albumYear;        		
        	}
        	
        	mItem.put("AlbumInfo", albumInfo);
        	mDataList.add(mItem);
    	}
    	
    	mListAdapter.notifyDataSetChanged();
    }
    
    protected void updateTrackCatalogue(final String albumId, final boolean refresh) {
    	if(refresh) {
    		showLoading(true);
    	} else {
    		showFooterLoading(true, true);
    	}
    	
    	// Same flow as updateArtistCatalogue, keyed by the albumId passed in.
    	final int start = refresh ? 1 : startIdx;
    	final int load = mLoadCount;
    	Thread th = new Thread(new Runnable() {
			public void run() {				
        		final AlbumTracks albumTracks = mMusikClient.getAlbumTracks(albumId, start);        
        		
        		OnlineCatalogue.this.runOnUiThread(new Runnable() {
            		public void run() {                      
            			if(load != mLoadCount) {
            				return;
            			}
            			if(refresh) {
            				mTrackList.clear();
            			}
            			mTrackList.addAll(albumTracks.tracks);
            			startIdx = start + Constants.DEFAULT_LIMIT;
                        refreshTrackList();

                        if(refresh) {
                        	showLoading(false);
                        } else {
                    		showFooterLoading(false, (albumTracks.tracks.size() > 0));
                    	}
                    }
                });
			}
    	});
    	
    	th.start();
    }
    
    /**
     * Rebuilds every track row from mTrackList in order, so a row position is also its mTrackList
     * index.
     */
    protected void refreshTrackList() {
    	mDataList.clear();
    	
    	for(int i = 0; i < mTrackList.size(); i++) {
    		HashMap<String, String> mItem = new HashMap<String, String>();   	    	  
        	  
    		mItem.put("Song", mTrackList.get(i).Song);
        	mItem.put("Artist", mTrackList.get(i).Artist);
        	mItem.put("IdRing", mTrackList.get(i).IDRing);
        	mItem.put("Preview", mTrackList.get(i).Preview);
        	
        	String strTrackInfo = "";
        	
        	String strYear = mTrackList.get(i).Year;
        	String strGenre = mTrackList.get(i).Genre;
        	String strPublisher = mTrackList.get(i).Publisher;
        	// A FileSize that is missing or not a number leaves the size out.
        	String strFileSize = FileUtils.calcSize(mTrackList.get(i).FileSize);
        	
        	// Parts are joined with " | " in the order size, genre, publisher, year; each part
        	// after the size carries its own leading separator, so without a size the text starts
        	// with one.
        	if(!TextUtils.isEmpty(strFileSize)) {
        		strTrackInfo += strFileSize;
        	}

        	if(!TextUtils.isEmpty(strGenre)) {
        		strTrackInfo += " | "+strGenre;        		
        	}
        	
        	if(!TextUtils.isEmpty(strPublisher)) {
        		strTrackInfo += " | "+strPublisher;
        	}
        	if(!TextUtils.isEmpty(strYear)) {
            	strTrackInfo += " | "+strYear;        		
        	}
        	
        	mItem.put("TrackInfo", strTrackInfo);
        	mDataList.add(mItem);
    	}
    	
    	mListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Hands the last tapped row to the player as its layout.
     */
    protected void playTrackPreview(TrackAlbum track) {
		// Play preview
		initStreamPlayer(selectedView, track);
    }
    
	protected void showQuickCatalogueMenu(View view) {
		// A new menu is anchored to the tapped row each time, while the action items are shared.
		mQuickCatalogueMenu = new QuickActionMenu(view);
		mQuickCatalogueMenu.addActionItem(playPreviewItem);
		mQuickCatalogueMenu.addActionItem(subscribeItem);
		mQuickCatalogueMenu.addActionItem(rentalItem);
		mQuickCatalogueMenu.addActionItem(permanentItem);
		mQuickCatalogueMenu.show();
	}
	
	protected void addToPlaylist(int playlistType, Track track) {    	
    	Toast.makeText(getBaseContext(), "Track added to My Collection", Toast.LENGTH_SHORT).show();
	}
	
	protected void showLoading(boolean show) {
		if(show) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mLoadingLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}
	
	protected void showFooterLoading(boolean show, boolean hasNext) {
		ProgressBar progressBar = (ProgressBar)footerView.findViewById(R.id.footerProgressBar);
		TextView progressTxt = (TextView)footerView.findViewById(R.id.footerTxt);
		
		if(show) {
			progressBar.setVisibility(View.VISIBLE);
			progressTxt.setText("Loading...");
			// One page at a time: a second tap would ask for the same page again.
			footerView.setClickable(false);
		} else {
			progressBar.setVisibility(View.GONE);
			
			if(hasNext) {
				progressTxt.setText("More");
				footerView.setClickable(true);				
			} else { 
				// Reached only after an empty page, so no request is made past the end.
				footerView.setClickable(false);
				progressTxt.setText("No more data available");
			}
		}
	}
	
	protected void downloadTrack(final String url, final int cid, final TrackAlbum track) {													
		// track is the entry in mTrackList that was bought, so the fields set below change what
		// the list holds. A later preview of the same entry uses the local path.
		
		final String fileName = toFileNamePart(track.Artist)+" - "+toFileNamePart(track.Song)+".g3n";
		// E.g. artist "A/B" and song "Live" give "A_B - Live.g3n" under SMART_MUSIK_DIR.
		final String trackPath = Constants.SMART_MUSIK_DIR + "/" + fileName;
		
		track.Preview = trackPath;
		
		// Rental purchases (7, 14 or 30 days) expire after their period
		long currentDate = System.currentTimeMillis();
		// Types 1 and 5 keep the current time, as no period is added for them.
		long validUntilDate = currentDate;
		
		// The periods are in milliseconds: 7 × 24 × 3600 × 1000 = 604800000 for 7 days, and 14 and
		// 30 days follow the same way.
		if(cid == 2) {
			validUntilDate += 604800000L;
		} else if(cid == 3) {
			validUntilDate += 1209600000L;
		} else if(cid == 4) {
			validUntilDate += 2592000000L;
		}
		
		// Stored as strings on the track that is handed to DownloadService with the file.
		track.PurchaseType = String.valueOf(cid);
		track.ValidUntilDate = String.valueOf(validUntilDate);
		
		DownloadService.queue(OnlineCatalogue.this, url, Constants.SMART_MUSIK_DIR, fileName, track);		
	}
	
	private static String toFileNamePart(String value) {
		if(value == null) {
			return null;
		}
		// With both separators replaced, the part cannot add a directory, so the file name stays a
		// single entry inside SMART_MUSIK_DIR; null passes through.
		return value.replace('/', '_').replace('\\', '_').replace('\0', '_');
	}
		
    @Override
    protected void onDestroy() {
    	// Stops any running preview before the activity is torn down.
    	hidePreviewPlayer();
    	super.onDestroy();
    }
    
    public void buyTrack(final String idRing, final int cid) {
    	// The track is taken now: by the time the store answers, another row may be selected.
    	final TrackAlbum track = mTrackList.get(selectedTrackIdx);
    	Thread th = new Thread(new Runnable() {
			public void run() {
				// Runs on the worker thread; only the toast and download step go to the UI thread.
				final Response response = mMusikClient.buyTrack("ONLINE", idRing, String.valueOf(cid));
				
				OnlineCatalogue.this.runOnUiThread(new Runnable() {
            		public void run() {
            			// A null response shows nothing and downloads nothing.
            			if(response != null) {
            				String message = response.desc;
            				Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            				
                			// RBT purchases (cid 6) have nothing to download
                			if(response.status.equals("0") && cid != 6) {
                				// Only status "0" leads to a download.
                				downloadTrack(response.uri, cid, track);
                			}                			
            			}
                    }
                });
			}
    	});
    	
    	th.start();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps from tracks to albums and from albums to artists, reloading the target level
        // from page 1; at the artists level the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	if(listMode == Constants.LIST_MODE_TRACKS) {
        		listMode = Constants.LIST_MODE_ALBUMS;
        		// The preview is stopped before leaving the tracks level.
        		hidePreviewPlayer(); // Make sure show streaming player stopped
        		initList();
        		return true;
        	} else if(listMode == Constants.LIST_MODE_ALBUMS) {
        		listMode = Constants.LIST_MODE_ARTISTS;
        		initList();
        		return true;
        	}
        }
        return super.onKeyDown(keyCode, event);
    }
    
    protected void hidePreviewPlayer() {
        if(mMediaPlayer != null) {
        	mMediaPlayer.interrupt();
        	mMediaPlayer.showTrackProgress(false);
        }
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Android calls this once per id and reuses the dialog, so each click handler reads
		// selectedTrackIdx when it is clicked, not when the dialog was built.
		switch (id) {
			// If Select Rental Menu
			case DIALOG_RENTAL:
				dialog = new AlertDialog.Builder(this).setTitle("Pilih Rental")
						.setItems(R.array.rental_items, new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialoginterface, int i) {
								
								final TrackAlbum track = mTrackList.get(selectedTrackIdx);							
								// Rental rows 0, 1 and 2 map to purchase types 2, 3 and 4, which
								// downloadTrack turns into 7, 14 and 30 days.
								if(i == 0) {
									buyTrack(track.IDRing, 2);
								} else if(i == 1) {
									buyTrack(track.IDRing, 3);
								} else if(i == 2) {
									buyTrack(track.IDRing, 4);
								}
							}
						}).create();
				break;
			
			// If Select Permanent Menu
			case DIALOG_PERMANENT:
				dialog = new AlertDialog.Builder(this).setTitle("Pembelian")
						.setMessage("Anda dapat menikmati lagu ini secara permanent Rp.5000").setPositiveButton(
								"Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										final TrackAlbum track = mTrackList.get(selectedTrackIdx);
										// Type 5 is the permanent purchase; downloadTrack adds no
										// period to its date.
										buyTrack(track.IDRing, 5);
									}
								}).setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				break;
		}

		// Unknown ids return null.
		return dialog;
	}
    
}
