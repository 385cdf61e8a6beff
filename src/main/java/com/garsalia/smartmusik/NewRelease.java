/*
 * Browses new releases as a three-level drill-down: artists, then one artist's albums, then one
 * album's tracks. A single ListView and a single list of row maps serve every level, and listMode
 * decides which adapter, click handler and loader initList installs. Pages are fetched on
 * background threads and merged into that level's entity list on the UI thread; startIdx is the
 * shared paging cursor and mLoadCount discards pages for a level already left. Tapping a track
 * opens a quick-action menu that plays a preview or calls buyTrack with a purchase code, and a
 * successful purchase other than code 6 is queued for download with an expiry taken from the code.
 * Back climbs one level before the activity's default handling.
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

public class NewRelease extends Activity 
{	
    SmartMusikAPI mMusikClient;
    StreamingMediaPlayer mMediaPlayer;
    
	LinearLayout mLoadingLayout;
	ListView mListView;
    RelativeLayout footerView;
    
    /**
     * Rows for whichever level is shown, keyed by the adapter's column names. Every refresh method
     * rebuilds it fully from its entity list, and clearViews empties it when the level changes.
     */
    List<HashMap<String, String>> mDataList;
	/**
	 * Each of these holds every page fetched so far for its level. initList clears the list when
	 * its level is entered, and a refresh=true load clears it again before adding page one.
	 */
	List<String> mArtistList;
	List<AlbumInfo> mAlbumList;
	List<TrackAlbum> mTrackList;
	Catalogue mCatalogue;
	
	/**
	 * Row view of the last tapped track; the preview player is built on it.
	 */
	LinearLayout selectedView;	
	
    SimpleAdapter mListAdapter;
    
    QuickActionMenu mQuickCatalogueMenu;

    /**
     * mAlbumId and mArtistName are kept so the footer, and back from tracks, can fetch the same
     * album or artist again.
     */
    String mAlbumId = "";
	String mArtistName = "";
    /**
     * startIdx is the 1-based start of the next page and is shared by all three levels. Each
     * level's first load passes 1, so one level's cursor never carries over to another.
     * selectedTrackIdx indexes both mTrackList and mDataList.
     */
    int startIdx = 1, selectedTrackIdx = 0, listMode = Constants.LIST_MODE_ARTISTS;
    // Counts the levels shown; a page that arrives after its level has been left is dropped.
    int mLoadCount = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_catalogue);
        initUserInterface();
    }
    
    protected void initUserInterface() {
    	mMusikClient = new SmartMusikAPI(this);
    	
        mLoadingLayout = (LinearLayout)findViewById(R.id.loadingLayout);
    	mListView = (ListView)findViewById(R.id.onlineCatalogueList);

        mDataList = new ArrayList<HashMap<String, String>>();
        mArtistList = new ArrayList<String>();
        mAlbumList = new ArrayList<AlbumInfo>();
        mTrackList = new ArrayList<TrackAlbum>();

        // The footer row is the More button. A tap loads the next page of whichever level listMode
        // names and appends it without clearing what is shown.
        footerView = new RelativeLayout(this);
        View.inflate(getBaseContext(), R.layout.footer_layout, footerView);
        footerView.setClickable(true);
        footerView.setFocusable(true);
        footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listMode == Constants.LIST_MODE_ARTISTS)
					updateArtistCatalogue(false);
				else if (listMode == Constants.LIST_MODE_ALBUMS)
					updateAlbumCatalogue(mArtistName, false);
				else if (listMode == Constants.LIST_MODE_TRACKS)
					updateTrackCatalogue(mAlbumId, false);
			}
		});
        mListView.addFooterView(footerView);
        
        // The quick-menu actions are built once here and reused by every menu that
        // showQuickCatalogueMenu creates. Each one reads selectedTrackIdx when tapped.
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
				// Code 1 is sent for the Subscribe action.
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
				
				// The dialog picks the rental length; onCreateDialog maps its choice to codes 2 to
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
				
				showDialog(DIALOG_PERMANENT);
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
				// Code 6 is sent for Set RBT; buyTrack never queues a download for this code.
				buyTrack(track.IDRing, 6);
			}
		});
    	
        initList();
    }
    
    /**
     * Switches the screen to the level in listMode. clearViews bumps mLoadCount so pending pages
     * of the old level are dropped. A fresh adapter over the shared mDataList and a level-specific
     * click handler are then installed, and page one is loaded with refresh=true.
     */
    protected void initList() {
        clearViews();
        // clearViews leaves mListView null, so it must be looked up again before anything touches
        // it.
        mListView = (ListView)findViewById(R.id.onlineCatalogueList);

    	if (listMode == Constants.LIST_MODE_ARTISTS) {
    		mListAdapter = new SimpleAdapter(this, mDataList,
	    				   				  R.layout.artist_item,
	    				   				  new String[] {"ArtistName" },
	    				   				  new int[] { R.id.artistNameTxt });
	    	
    		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Drilling down reuses initList. mArtistName is kept for the album loader, the
					// footer and back from tracks.
					listMode = Constants.LIST_MODE_ALBUMS;
					mArtistName = mDataList.get(position).get("ArtistName");
					
					initList();
				}
			});
    		
        	mArtistList.clear();
    	}
    	else if (listMode == Constants.LIST_MODE_ALBUMS) {
    		mListAdapter = new SimpleAdapter(this, mDataList,
					   R.layout.album_item,
					   new String[] {"AlbumName", "AlbumInfo" },
					   new int[] { R.id.albumNameTxt, R.id.albumInfoTxt }) {

				// Art is requested on every bind because row views are recycled; the row's album
				// id goes to NetUtils along with the art URL.
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					
					ImageView albumImg = (ImageView)v.findViewById(R.id.albumArtImg);
					NetUtils.getAlbumArt(getBaseContext(), albumImg, 
							mDataList.get(position).get("AlbumArt"),
							mDataList.get(position).get("AlbumId"));
					
					return v;
				}
    		};

    	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					listMode = Constants.LIST_MODE_TRACKS;
					mAlbumId = mDataList.get(position).get("AlbumId");
					
					initList();
				}
			});
        	
        	mAlbumList.clear();
    	}
    	else if (listMode == Constants.LIST_MODE_TRACKS) {
    		mListAdapter = new SimpleAdapter(this, mDataList,
    				   R.layout.track_item,
    				   new String[] {"Song", "Artist", "TrackInfo" },
    				   new int[] { R.id.musicTitleTxt, R.id.artistNameTxt, R.id.infoTxt }) {
      			@Override
      			public View getView(int position, View convertView, ViewGroup parent) {
      				View v = super.getView(position, convertView, parent);
      				
    				ImageView albumImg = (ImageView)v.findViewById(R.id.albumArtImg);
    				// Every track row passes mAlbumId, since all rows belong to the album opened
    				// from the level above.
    				NetUtils.getAlbumArt(getBaseContext(), albumImg, 
    						mDataList.get(position).get("AlbumArt"), mAlbumId);
      				
      				return v;
      			}
    		};
  	      
    	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// position indexes mTrackList and mDataList alike, because refreshTrackList
					// builds the rows in the same order.
					selectedTrackIdx = position;
					selectedView = (LinearLayout)view;
					
					showQuickCatalogueMenu(view);
				}
    		});

    	    mTrackList.clear();
    	}
    	
        mListView.setAdapter(mListAdapter);
        
        if (listMode == Constants.LIST_MODE_ARTISTS)
        	updateArtistCatalogue(true);
        else if (listMode == Constants.LIST_MODE_ALBUMS)
            updateAlbumCatalogue(mArtistName, true);
        else if (listMode == Constants.LIST_MODE_TRACKS)
        	updateTrackCatalogue(mAlbumId, true);
    }
    
    /**
     * Resets the list between levels. mLoadCount is incremented first, so a worker still running
     * for the previous level finds a different count and skips its update. The footer goes back to
     * its idle More state in case the old level ended while loading or exhausted. mListView is
     * left null for the caller to find again.
     */
    protected void clearViews() {
        mLoadCount++;
        mDataList.clear();
        mListView.setAdapter(null);
        mListView = null;
        
        TextView progressTxt = ((TextView)footerView.findViewById(R.id.footerTxt));
        progressTxt.setText("More");
        footerView.findViewById(R.id.footerProgressBar).setVisibility(View.GONE);
        footerView.setClickable(true);
    }
    
    /**
     * Only one preview plays at a time: the previous player is interrupted and its progress hidden
     * before a new one is built on the tapped row. Any exception from creating or starting the
     * stream ends in a short toast and does not reach the caller.
     */
    protected void initStreamPlayer(LinearLayout trackLayout, HashMap<String, String> trackInfo) {
        if (mMediaPlayer != null) {
        	mMediaPlayer.interrupt();
          	mMediaPlayer.showTrackProgress(false);
        }
        
    	try {
    		System.out.println("URL: " + trackInfo.get("Preview"));
    		mMediaPlayer = new StreamingMediaPlayer(this, trackLayout);
			mMediaPlayer.startStreaming(trackInfo.get("Preview"), 5208L, 20L);
		} catch (Exception e) {
			e.printStackTrace();
			
            Toast.makeText(this, "Preview not available", 
					   	   Toast.LENGTH_SHORT).show();      			
		}
    }
    
    /**
     * Loads a page of new-release artists. refresh=true reloads from index 1 behind the
     * full-screen loading layout and replaces the list; false appends the page at startIdx while
     * the footer shows progress. For example, if DEFAULT_LIMIT were 10, a refresh fetches from 1
     * and sets startIdx to 11, and the first footer tap then fetches from 11 and sets 21.
     */
    protected void updateArtistCatalogue(final boolean refresh) {
    	if (refresh)
    		showLoading(true);
    	else
    		showFooterLoading(true, true);
    	
        // The worker only fetches. The lists and the cursor are changed on the UI thread, and
        // only while the level that asked is still shown.
        final int start = refresh ? 1 : startIdx;
        // Compared with mLoadCount on the UI thread; any initList call in between makes the two
        // differ.
        final int load = mLoadCount;
        (new Thread(new Runnable() {
            public void run() {        	
            	final ArtistCatalogue aCatalogue = mMusikClient.getCatalogue(Constants.TYPE_NEW_RELEASES, start);
            	
                runOnUiThread(new Runnable() {
                    public void run() {
                    	if (load != mLoadCount)
                    		return;
                    	if (refresh)
                    		mArtistList.clear();
                    	mArtistList.addAll(aCatalogue.artists);
                    	startIdx = start + Constants.DEFAULT_LIMIT;
                    	refreshArtistList();
                    	
                    	// An empty appended page ends paging, so the footer becomes unclickable
                    	// and shows the no-more text.
                    	if (refresh)
                    		showLoading(false);
                    	else
                    		showFooterLoading(false, aCatalogue.artists.size() > 0);
                    }
                });
            }                
        })).start();        
    }
    
    /**
     * Rebuilds every row from mArtistList rather than appending, so the adapter always shows all
     * pages fetched so far.
     */
    protected void refreshArtistList() {
    	mDataList.clear();
    	for (int i = 0; i < mArtistList.size(); i++) {
    		HashMap<String, String> mItem = new HashMap<String, String>();
    		
        	mItem.put("ArtistName", mArtistList.get(i));
        	mDataList.add(mItem);
    	}
    	
    	mListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Same paging and stale-page rules as updateArtistCatalogue, with pages taken from the given
     * artist's albums.
     */
    protected void updateAlbumCatalogue(final String artistName, final boolean refresh) {
    	if (refresh)
    		showLoading(true);
    	else
    		showFooterLoading(true, true);
    	
        final int start = refresh ? 1 : startIdx;
        final int load = mLoadCount;
        (new Thread(new Runnable() {
            public void run() {
            	final AlbumCatalogue aCatalogue = mMusikClient.getAlbumCatalogue(artistName, start);
            	
                runOnUiThread(new Runnable() {
                    public void run() {
                    	if (load != mLoadCount)
                    		return;
                    	if (refresh)
                    		mAlbumList.clear();
                    	mAlbumList.addAll(aCatalogue.albums);
                    	startIdx = start + Constants.DEFAULT_LIMIT;
                    	refreshAlbumList();

                    	if (refresh)
                    		showLoading(false);
                    	else
                    		showFooterLoading(false, aCatalogue.albums.size() > 0);
                    }
                });
            }                
        })).start();        
    }
    
    /**
     * Genre and year are joined with " | ", so genre Pop and year 2010 give "Pop | 2010". Empty
     * parts are skipped.
     */
    protected void refreshAlbumList() {
    	mDataList.clear();
    	for (int i = 0; i < mAlbumList.size(); i++) {
    		HashMap<String, String> mItem = new HashMap<String, String>();
			
        	mItem.put("AlbumId", mAlbumList.get(i).AlbumID);
        	mItem.put("AlbumName", mAlbumList.get(i).Name);
        	mItem.put("AlbumArt", mAlbumList.get(i).AlbumArt);
        	
        	String albumInfo = "";
            String year = mAlbumList.get(i).Year;
            String genre = mAlbumList.get(i).Genre;
			if (!TextUtils.isEmpty(genre))
				albumInfo += genre;
			if (!TextUtils.isEmpty(year))
				albumInfo += (" | " + year);
        	mItem.put("AlbumInfo", albumInfo);
        	
        	mDataList.add(mItem);
    	}
    	
    	mListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Same paging and stale-page rules as updateArtistCatalogue, with pages taken from the given
     * album's tracks.
     */
    protected void updateTrackCatalogue(final String albumId, final boolean refresh) {
    	if (refresh)
    		showLoading(true);
    	else
    		showFooterLoading(true, true);
    	
        final int start = refresh ? 1 : startIdx;
        final int load = mLoadCount;
        (new Thread(new Runnable() {
            public void run() {
            	final AlbumTracks aCatalogue = mMusikClient.getAlbumTracks(albumId, start);
            	
                runOnUiThread(new Runnable() {
                    public void run() {
                    	if (load != mLoadCount)
                    		return;
                    	if (refresh)
                    		mTrackList.clear();
                    	mTrackList.addAll(aCatalogue.tracks);
                    	startIdx = start + Constants.DEFAULT_LIMIT;
                    	refreshTrackList();

                    	if (refresh)
                    		showLoading(false);
                    	else
                    		showFooterLoading(false, aCatalogue.tracks.size() > 0);
                    }
                });
            }                
        })).start();        
    }
    
    /**
     * The info line runs size, genre, label and year, with " | " before each part after the size.
     * The Preview value stored here is the URL that playTrackPreview streams.
     */
    protected void refreshTrackList() {
    	mDataList.clear();
    	for (int i = 0; i < mTrackList.size(); i++) {
    		HashMap<String, String> mItem = new HashMap<String, String>();
			
        	mItem.put("Song", mTrackList.get(i).Song);
        	mItem.put("Artist", mTrackList.get(i).Artist);
        	mItem.put("IdRing", mTrackList.get(i).IDRing);
        	mItem.put("Preview", mTrackList.get(i).Preview);
        	
        	String trackInfo = "";
            String year = mTrackList.get(i).Year;
            String genre = mTrackList.get(i).Genre;
            String label = mTrackList.get(i).Publisher;
            // A FileSize that is missing or not a number leaves the size out.
            String fileSize = FileUtils.calcSize(mTrackList.get(i).FileSize);
			if (!TextUtils.isEmpty(fileSize))
				trackInfo += fileSize;
			if (!TextUtils.isEmpty(genre))
				trackInfo += (" | " + genre);
			if (!TextUtils.isEmpty(label))
				trackInfo += (" | " + label);
			if (!TextUtils.isEmpty(year))
				trackInfo += (" | " + year);
			
        	mItem.put("TrackInfo", trackInfo);
        	mDataList.add(mItem);
    	}
    	
    	mListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Uses the row and index saved by the last track tap, so it plays the track the menu was
     * opened on.
     */
    protected void playTrackPreview() {
		initStreamPlayer(selectedView, mDataList.get(selectedTrackIdx));
    }
    
    /**
     * A new menu is anchored to each tapped row, while the five actions are the shared items built
     * in initUserInterface.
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
        Toast.makeText(getBaseContext(), "Track added to My Collection", 
         			   Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Swaps the whole list for the loading layout while a level's first page loads. It resets the
     * footer text and clickability but leaves the footer spinner alone; clearViews has already
     * hidden it on a level change.
     */
    protected void showLoading(boolean show) {
    	TextView progressTxt = ((TextView)footerView.findViewById(R.id.footerTxt));

    	if (show) {
    		mLoadingLayout.setVisibility(View.VISIBLE);
    		mListView.setVisibility(View.GONE);
    	}
    	else {
    		mLoadingLayout.setVisibility(View.GONE);
    		mListView.setVisibility(View.VISIBLE);
    	}
        progressTxt.setText("More");
        footerView.setClickable(true);
    }
    
    /**
     * hasNext is true when the page just fetched had any items.
     */
    protected void showFooterLoading(boolean show, boolean hasNext) {
    	ProgressBar progressBar = ((ProgressBar)footerView.findViewById(R.id.footerProgressBar));
    	TextView progressTxt = ((TextView)footerView.findViewById(R.id.footerTxt));
    	
    	if (show) {
    		progressBar.setVisibility(View.VISIBLE);
            progressTxt.setText("Loading...");
            // One page at a time: a second tap would ask for the same page again.
            footerView.setClickable(false);
    	}
    	else {
    		progressBar.setVisibility(View.GONE);
    		
    		if (hasNext) {
	            progressTxt.setText("More");
	            footerView.setClickable(true);
    		}
    		else {
				footerView.setClickable(false);
	            progressTxt.setText("No more data available");
    		}
    	}
    }
    
    /**
     * Queues the purchased file and records on the track where it will be stored and until when it
     * is valid. Slashes in the artist or song become underscores so the name stays one file in the
     * directory; artist A/B and song C give "A_B - C.g3n". Preview is overwritten with the local
     * path before the track is handed to DownloadService.
     */
    protected void downloadTrack(String url, int cid, TrackAlbum track) {
		String fileName = (track.Artist + " - " + track.Song + ".g3n").replace('/', '_').replace('\\', '_');

		track.Preview = Constants.SMART_MUSIK_DIR + "/" + fileName;
		// ValidUntilDate is epoch milliseconds as a string. Codes other than 2 to 4 add nothing,
		// so the purchase time itself is stored. Seven days is 7 × 86,400,000 = 604,800,000 ms.
		// Thirty days, 2,592,000,000 ms, is above the int maximum of 2,147,483,647, hence the long
		// literal.
		long validUntil = System.currentTimeMillis();
		
		// rental periods: 7, 14 and 30 days
		if (cid == 2)
			validUntil += 604800000;
		else if (cid == 3)
			validUntil += 1209600000;
		else if (cid == 4)
			validUntil += 2592000000L;
		
		track.PurchaseType = cid + "";
		track.ValidUntilDate = validUntil + "";
    	DownloadService.queue(this, url, Constants.SMART_MUSIK_DIR, fileName, track);
    }
    
    @Override
    protected void onDestroy() {
    	// Stops any preview stream so it does not outlive the screen.
    	hidePreviewPlayer();
    	super.onDestroy();
    }

    /**
     * Sends the purchase on a worker thread and shows the store's description as a toast. Only
     * status "0" counts as success, and then every code except 6 is downloaded. A null response
     * shows nothing.
     */
    public void buyTrack(final String idRing, final int cid) {
        // The track is taken now: by the time the store answers, another row may be selected.
        final TrackAlbum track = mTrackList.get(selectedTrackIdx);
        (new Thread(new Runnable() {
            public void run() {
            	final Response response = mMusikClient.buyTrack("ONLINE", idRing, cid + "");
                runOnUiThread(new Runnable() {
                    public void run() {
                    	if (response != null) {
                    		String message = response.desc;
                    		Toast.makeText(getBaseContext(), message,
            						       Toast.LENGTH_SHORT).show();
            				
            				if (response.status.equals("0") && cid != 6)
            					downloadTrack(response.uri, cid, track);
                    	}
                    }
                });
            }
        })).start();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back climbs one level per press. At the artists level it falls through to the default
	    // handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	if (listMode == Constants.LIST_MODE_TRACKS) {
	    		listMode = Constants.LIST_MODE_ALBUMS;
	    		// Leaving the tracks level stops any preview, since its row is about to be
	    		// removed.
	    		hidePreviewPlayer();
	    		initList();
	    		
	    		return true;
	    	}
	    	else if (listMode == Constants.LIST_MODE_ALBUMS) {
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
	 * Ids passed to showDialog. Activity creates each dialog once through onCreateDialog and
	 * reuses it, so the handlers read selectedTrackIdx on each click instead of holding on to a
	 * track.
	 */
	private static final int DIALOG_RENTAL = 0;
	private static final int DIALOG_PERMANENT = 1;

	/**
	 * Built once in initUserInterface and added to every quick menu.
	 */
	ActionItem playPreviewItem;
	ActionItem subscribeItem;
	ActionItem rentalItem;
	ActionItem permanentItem;
	ActionItem rbtItem;

    /**
     * Rental positions 0, 1 and 2 map to codes 2, 3 and 4, which downloadTrack turns into 7, 14
     * and 30 days; this relies on rental_items listing them in that order. Ok on the permanent
     * dialog sends code 5, and Cancel does nothing. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch(id) {
        case DIALOG_RENTAL:
            dialog = new AlertDialog.Builder(NewRelease.this)
                .setTitle("Pilih Rental")
                .setItems(R.array.rental_items, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	    				TrackAlbum track = mTrackList.get(selectedTrackIdx);
	
	    				if (which == 0)
	    					buyTrack(track.IDRing, 2);
	    				else if (which == 1)
	    					buyTrack(track.IDRing, 3);
	    				else if (which == 2)
	    					buyTrack(track.IDRing, 4);
	                }
                })
            .create();
            break;
            
        case DIALOG_PERMANENT:
            dialog = new AlertDialog.Builder(NewRelease.this)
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
                        /* User clicked Cancel */
                    }
                })
                .create();
            break;
        }
        return dialog;
    }
}
