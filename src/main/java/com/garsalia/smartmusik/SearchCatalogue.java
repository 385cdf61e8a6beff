/*
 * Searches a remote catalogue for tracks matching a query passed in by the launching intent, and
 * lists them page by page with a "More" footer. Each search runs SmartMusikAPI.searchTracks on a
 * worker thread, then appends to mTrackList on the UI thread. refreshTrackList then rebuilds the
 * adapter's row maps from that list. Tapping a row records its index and view, which the
 * quick-action menu handlers read to stream a preview or to buy the track under a numbered
 * purchase type. A successful purchase of any type except 6 queues a download through
 * DownloadService.
 */
package com.garsalia.smartmusik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.garsalia.smartmusik.api.entity.AlbumTracks;
import com.garsalia.smartmusik.api.entity.Response;
import com.garsalia.smartmusik.api.entity.Track;
import com.garsalia.smartmusik.api.entity.TrackAlbum;
import com.garsalia.smartmusik.audio.StreamingMediaPlayer;
import com.garsalia.smartmusik.service.DownloadService;
import com.garsalia.smartmusik.utils.FileUtils;
import com.garsalia.smartmusik.utils.NetUtils;
import com.garsalia.smartmusik.widget.QuickActionMenu;
import com.garsalia.smartmusik.widget.quickaction.ActionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchCatalogue extends Activity{
	
	/* views */
	ListView mListView;
	/**
	 * Backed by mDataList; each row shows the "Song", "Artist" and "TrackInfo" keys, and the album
	 * art is loaded separately in getView.
	 */
	SimpleAdapter mListAdapter;
	LinearLayout mLoadingLayout;
	RelativeLayout footerView;
	StreamingMediaPlayer mMediaPlayer;
	QuickActionMenu mQuickCatalogueMenu;
	
	/* datas */
	List<HashMap<String, String>> mDataList;
	/**
	 * Holds the loaded tracks at the same indexes as the list rows, so a row position can index it
	 * directly.
	 */
	List<TrackAlbum> mTrackList;
	
	/**
	 * Offset for the next "More" request; a refresh ignores it and starts at 1.
	 */
	int startIdx = 1;
	/**
	 * Set on each row tap and read later by every quick action and by the rental dialog.
	 */
	int selectedTrackIdx = 0;
	
	String mSearchQuery = "";
	
	/* http client */
	SmartMusikAPI mMusikClient;
	
	/* quick actions menu */
	ActionItem playPreviewItem;
	/**
	 * Purchase types used by the menu: subscribe buys with 1, permanent with 5 and RBT with 6.
	 * Rental picks 2, 3 or 4 from a dialog.
	 */
	ActionItem subscribeItem;
	ActionItem rentalItem;
	ActionItem permanentItem;
	ActionItem rbtItem;
	
	/**
	 * The tapped row layout; the preview player is built on it, so a preview shows inside that
	 * row.
	 */
	LinearLayout selectedView;
	
	/**
	 * Id passed to showDialog; onCreateDialog builds the dialog for it.
	 */
	private static final int DIALOG_RENTAL = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.search_catalogue);
	    
	    // With no extras the query stays empty. If the extras lack the key, Bundle.getString
	    // returns null.
	    Bundle data = getIntent().getExtras();
	    if(data != null){
	    	mSearchQuery = data.getString("SearchQuery");
	    }

	    initUserInterface();
	}
	protected void initUserInterface(){
		mMusikClient = new SmartMusikAPI(this);
		mLoadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		mListView = (ListView) findViewById(R.id.onlineCatalogueList);
		
		mDataList = new ArrayList<HashMap<String,String>>();
		mTrackList = new ArrayList<TrackAlbum>();
		
		/* add footerView to load more data */
		footerView = new RelativeLayout(this);
		View.inflate(getBaseContext(), R.layout.footer_layout, footerView);
		footerView.setClickable(true);
		footerView.setFocusable(true);
		footerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateTrackCatalogue(mSearchQuery, false);
			}
		});
		// The footer is added before any adapter is set on the list, which older platform versions
		// require.
		mListView.addFooterView(footerView);
		
		/* quick menu - play preview */
		playPreviewItem = new ActionItem();
		playPreviewItem.setIcon(getResources().getDrawable(R.drawable.play_quickmenu));
		playPreviewItem.setTitle("Play preview");
		playPreviewItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mQuickCatalogueMenu.dismiss();
				
				
				// The track is read when the item is clicked, so it follows the row tapped last.
				TrackAlbum track = mTrackList.get(selectedTrackIdx);
				playTrackPreview(track);	
			}
		});
		
		/* quick menu - subscribe */
		subscribeItem = new ActionItem();
		subscribeItem.setIcon(getResources().getDrawable(R.drawable.playlist_quickmenu));
		subscribeItem.setTitle("Subscribe");
		subscribeItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mQuickCatalogueMenu.dismiss();	
				
				TrackAlbum track = mTrackList.get(selectedTrackIdx);			
				buyTrack(track.IDRing, 1);
			}
		});
		
		/* quick menu - rental */
		rentalItem = new ActionItem();
		rentalItem.setIcon(getResources().getDrawable(R.drawable.rental_quickmenu));
		rentalItem.setTitle("Rental");
		rentalItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mQuickCatalogueMenu.dismiss();	
				
				// The rental dialog reads the selected track itself when an entry is chosen.
				showDialog(DIALOG_RENTAL);
			}
		});
		
		/* quick menu - permanent */
		permanentItem = new ActionItem();
		permanentItem.setIcon(getResources().getDrawable(R.drawable.buy_quickmenu));
		permanentItem.setTitle("Permanent");
		permanentItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mQuickCatalogueMenu.dismiss();	
				
				TrackAlbum track = mTrackList.get(selectedTrackIdx);			
				buyTrack(track.IDRing, 5);
			}
		});
		
		/* quick menu - RBT */
		rbtItem = new ActionItem();
		rbtItem.setIcon(getResources().getDrawable(R.drawable.rbt_quickmenu));
		rbtItem.setTitle("Set RBT");
		rbtItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mQuickCatalogueMenu.dismiss();
								
				TrackAlbum track = mTrackList.get(selectedTrackIdx);			
				buyTrack(track.IDRing, 6);
				
			}
		});
		
		initList();
	}
	protected void initList(){
		// clearViews sets mListView to null, so the list must be looked up again before
		// setAdapter is called.
		clearViews();
		
		mListView = (ListView) findViewById(R.id.onlineCatalogueList);
		mListAdapter = new SimpleAdapter(this, mDataList, R.layout.track_item, 
				new String[]{"Song", "Artist", "TrackInfo"}, 
				new int[]{R.id.musicTitleTxt, R.id.artistNameTxt, R.id.infoTxt}){
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				ImageView albumImg = (ImageView) v.findViewById(R.id.albumArtImg);
				
				// Rows are recycled, so each bind reloads the art for the current position rather
				// than keeping the old image.
				NetUtils.getAlbumArt(getBaseContext(), albumImg, 
										mDataList.get(position).get("AlbumArt"),
										mDataList.get(position).get("Artist"));
				
				return v;
			}
		};
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedTrackIdx = position;
				selectedView = (LinearLayout) view;
				
				showQuickCatalogueMenu(view);
			}
		});
		
		// A new search starts from an empty track list; the first page replaces it again in
		// updateTrackCatalogue.
		mTrackList.clear();
		mListView.setAdapter(mListAdapter);
		updateTrackCatalogue(mSearchQuery, true);
	}
	protected void clearViews(){
		mDataList.clear();
		mListView.setAdapter(null);
		mListView = null;
		
		((TextView) footerView.findViewById(R.id.footerTxt)).setText("More");
		footerView.setClickable(true);
	}
	protected void initStreamPlayer(LinearLayout trackLayout, TrackAlbum track) {
		// Any earlier preview is stopped and its progress hidden first, so only one preview
		// streams at a time.
		if(mMediaPlayer != null){
			mMediaPlayer.interrupt();
			mMediaPlayer.showTrackProgress(false);
		}
		
		/* init streaming media player */
		try{
			mMediaPlayer = new StreamingMediaPlayer(this, trackLayout);
			mMediaPlayer.startStreaming(track.Preview, 5208, 20);
		}
		catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this, "Preview not available", Toast.LENGTH_SHORT).show();
		}
	}
	protected void updateTrackCatalogue(String queryString, final boolean refresh){
		// The first page hides the list behind the loading layout. Later pages show progress in
		// the footer instead.
		if(refresh)
			showLoading(true);
		else
			showFooterLoading(true, true);
		
		// startIdx is a 1-based offset that advances by 20 per call, so the calls go 1, 21, 41 and
		// so on. Only the fetch runs off the UI thread; the list and the offset change on it.
		final int start = refresh ? 1 : startIdx;
		new Thread(new Runnable() {
			@Override
			public void run() {
				AlbumTracks albumTracks = mMusikClient.searchTracks(queryString, start);
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(refresh)
							mTrackList.clear();
						mTrackList.addAll(albumTracks.tracks);
						// The next offset is computed from the page just fetched, so a refresh
						// followed by "More" asks for the second page.
						startIdx = start + Constants.DEFAULT_LIMIT;
						refreshTrackList();
						
						if(refresh)
							showLoading(false);
						else
							showFooterLoading(false, albumTracks.tracks.size() > 0);
					}
				});
			}
		}).start();
	}
	protected void refreshTrackList(){
		// The whole row list is rebuilt from mTrackList on every page, not only the new tracks.
		mDataList.clear();
		for(int i=0; i<mTrackList.size(); i++){
			HashMap<String, String> mItem = new HashMap<String, String>();
			mItem.put("Song", mTrackList.get(i).Song);
			mItem.put("Artist", mTrackList.get(i).Artist);
			
			mItem.put("IdRing", mTrackList.get(i).IDRing);
			mItem.put("Preview", mTrackList.get(i).Preview);
			mItem.put("AlbumArt", mTrackList.get(i).AlbumArt);
			
			String trackInfo = "";
			String year = mTrackList.get(i).Year;
			String genre = mTrackList.get(i).Genre;
			String label = mTrackList.get(i).Publisher;
			// A FileSize that is missing or not a number leaves the size out.
			String fileSize = FileUtils.calcSize(mTrackList.get(i).FileSize);
			
			// Parts are joined with " | " and empty ones skipped. For example, no size, genre
			// "Pop" and label "Indie" give " | Pop | Indie", with a leading separator.
			if(!TextUtils.isEmpty(fileSize))
				trackInfo += fileSize;
			
			if(!TextUtils.isEmpty(genre))
				trackInfo += " | " + genre;
			
			if(!TextUtils.isEmpty(label))
				trackInfo += " | " + label;
			
			if(!TextUtils.isEmpty(year))
				trackInfo += " | " + year;
		
			mItem.put("TrackInfo", trackInfo);
			mDataList.add(mItem);
		}
		mListAdapter.notifyDataSetChanged();
	}
	protected void playTrackPreview(TrackAlbum track){
		initStreamPlayer(selectedView, track);
	}
	protected void showQuickCatalogueMenu(View v){
		// A new menu is built on each tap, anchored to the tapped row; the same five action items
		// are reused.
		mQuickCatalogueMenu = new QuickActionMenu(v); 
		mQuickCatalogueMenu.addActionItem(playPreviewItem);
		mQuickCatalogueMenu.addActionItem(subscribeItem);
		mQuickCatalogueMenu.addActionItem(rentalItem);
		mQuickCatalogueMenu.addActionItem(permanentItem);
		mQuickCatalogueMenu.addActionItem(rbtItem); 
	    mQuickCatalogueMenu.show();
	}
	protected void addToPlaylist(int playlistType, Track track){
		Toast.makeText(getBaseContext(), "Track added to My Collection", Toast.LENGTH_SHORT).show();
	}
	protected void showLoading(boolean show){
		if(show){
			mLoadingLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
		else{
			mLoadingLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * hasNext only matters when hiding the progress; it decides whether the footer can load
	 * another page.
	 */
	protected void showFooterLoading(boolean show, boolean hasNext){
		ProgressBar progressBar = (ProgressBar) footerView.findViewById(R.id.footerProgressBar);
		TextView progressTxt = (TextView) footerView.findViewById(R.id.footerTxt);
		
		if(show){
			progressBar.setVisibility(View.VISIBLE);
			progressTxt.setText("Loading...");
			// One page at a time: a second tap would ask for the same page again.
			footerView.setClickable(false);
		}
		else{
			progressBar.setVisibility(View.GONE);
			if(hasNext){
				progressTxt.setText("More");
				footerView.setClickable(true);
			}
			else{
				footerView.setClickable(false);
				progressTxt.setText("No more data available");
			}
		}
	}
	/**
	 * The track is the one selected when it was bought. Its Preview is replaced with the local
	 * file path, so later previews of this row use that path.
	 */
	protected void downloadTrack(String url, int cid, TrackAlbum track){
		// Slashes are replaced so artist or song names cannot add directories. For example,
		// "AC/DC" and "Back" give "AC_DC - Back.g3n".
		String fileName = (track.Artist + " - " + track.Song + ".g3n")
				.replace('/', '_').replace('\\', '_');
		
		track.Preview = Constants.SMART_MUSIK_DIR + "/" + fileName;
		
		// Types 2, 3 and 4 stay valid for 7, 14 and 30 days; for 14 days that adds
		// 1000·60·60·24·14 = 1,209,600,000 ms. Other types store the purchase time itself.
		long validUntil = System.currentTimeMillis();
		if(cid == 2)
			validUntil += (1000L * 60 * 60 * 24 * 7);
		else if(cid == 3)
			validUntil += (1000L * 60 * 60 * 24 * 14);
		else if(cid == 4)
			validUntil += (1000L * 60 * 60 * 24 * 30);
		
		track.PurchaseType = cid+"";
		track.ValidUntilDate = validUntil+"";
		DownloadService.queue(this, url, Constants.SMART_MUSIK_DIR, fileName, track);
	}
	@Override
	protected void onDestroy() {
		// Stops a running preview so streaming does not outlive the activity.
		if(mMediaPlayer != null)
			mMediaPlayer.interrupt();
		super.onDestroy();

		
	}
	public void buyTrack(final String idRing, final int cid){
		// The track is taken now: by the time the store answers, another row may be selected.
		final TrackAlbum track = mTrackList.get(selectedTrackIdx);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The purchase is sent with channel "ONLINE" and the purchase type as a string.
				final Response response = mMusikClient.buyTrack("ONLINE", idRing, cid+"");
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null response shows nothing. Otherwise the store's message is shown
						// whatever the outcome.
						if(response != null){
							String message = response.desc;
							Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
							
							// Status "0" is treated as success. Type 6 is bought without a
							// download.
							if(response.status.equals("0") && cid != 6)
								downloadTrack(response.uri, cid, track);
						}
					}
				});
			}
		}).start();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
			// The rental entries map by position: entry 0 buys type 2, entry 1 type 3 and entry 2
			// type 4. The order of R.array.rental_items must match.
			case DIALOG_RENTAL:{
				dialog = new AlertDialog.Builder(this)	
					.setTitle("Pilih Rental")
					.setItems(R.array.rental_items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TrackAlbum track = mTrackList.get(selectedTrackIdx);
							if(which == 0){
								buyTrack(track.IDRing, 2);
							}
							else if(which == 1){
								buyTrack(track.IDRing, 3);
							}
							else if(which == 2){
								buyTrack(track.IDRing, 4);
							}
						}
					})
					.create();
				break;
			}
		}
		return dialog;
	}
}
