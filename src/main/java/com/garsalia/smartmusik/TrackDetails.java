/*
 * Shows one catalogue track's details. onCreate reads the track id from the launching intent, and
 * initUserInterface binds the views and shows the loading panel. updateTrackInfo then fetches the
 * track on a background thread and, back on the UI thread, fills the text views and album art
 * before switching to the info panel.
 */
package com.garsalia.smartmusik;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsalia.smartmusik.api.SmartMusikAPI;
import com.garsalia.smartmusik.api.entity.TrackInfo;
import com.garsalia.smartmusik.utils.NetUtils;

public class TrackDetails extends Activity {

	
	SmartMusikAPI mMusikClient; 

	// ui
	LinearLayout loadingLayout;
	LinearLayout infoLayout;
	//
	ImageView albumArtImg;
	TextView trackTitleTxt;
	TextView artistTxt;
	TextView albumTxt;  
	TextView yearTxt;  
	TextView genreTxt;  
	TextView composerTxt;
	TextView labelTxt;
	//
	TrackInfo mTrackInfo;
	/**
	 * Comes from the "TrackId" string extra and is sent to getTrackInfo as TRACKID.
	 */
	String trackId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform throws when a window feature is
		// requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.track_details);
		Bundle args = getIntent().getExtras();
        // check if there is start intent params

		if(args != null) {
	    	trackId = args.getString("TrackId");
	    } else {
	    	finish();
	    }

		initUserInterface();
	}
	
	protected void initUserInterface() {
		
		
		// Built here before the worker thread starts, so the constructor's telephony lookups run
		// on the main thread.
		mMusikClient = new SmartMusikAPI(this);
		loadingLayout = (LinearLayout)findViewById(R.id.loadingLayout);
		infoLayout = (LinearLayout)findViewById(R.id.infoLayout);
		//
		albumArtImg = (ImageView)findViewById(R.id.albumArtImg);
		trackTitleTxt = (TextView)findViewById(R.id.trackTitleTxt);
		artistTxt = (TextView)findViewById(R.id.artistTxt);
		albumTxt = (TextView)findViewById(R.id.albumTxt);  
		yearTxt = (TextView)findViewById(R.id.yearTxt);  
		genreTxt = (TextView)findViewById(R.id.genreTxt);  
		composerTxt = (TextView)findViewById(R.id.composerTxt);
		labelTxt = (TextView)findViewById(R.id.labelTxt);
		//
		showLoading(true);
		updateTrackInfo();
	}
	
	protected void updateTrackInfo() {
		// The fetch runs off the main thread because Android refuses network access there;
		// mTrackInfo is written here and read back on the UI thread.
		Thread thread = new Thread(new Runnable(){
			public void run() {
				mTrackInfo = mMusikClient.getTrackInfo(trackId);
				// Views may only be touched on the UI thread, so both filling the fields and
				// switching panels are posted back.
				runOnUiThread(new Runnable() {
					public void run() {
						refreshTrackInfo();
						showLoading(false);
					}
				});
			}
		 });
		 thread.start();
	}
	
	protected void refreshTrackInfo() {
		trackTitleTxt.setText(mTrackInfo.track_name);  
		artistTxt.setText(mTrackInfo.artist);
		albumTxt.setText(mTrackInfo.album_name);  
		yearTxt.setText("Year: "+mTrackInfo.year);  
		genreTxt.setText("Genre: "+mTrackInfo.genre);  
		composerTxt.setText("Composer : "+mTrackInfo.composer); 
		labelTxt.setText("Label: "+mTrackInfo.label);
		//
		NetUtils.getAlbumArt(this,albumArtImg,mTrackInfo.album_art,mTrackInfo.album_id);
	}
	
	/**
	 * With true, info is hidden with INVISIBLE and keeps its space; with false, the loading panel
	 * is removed with GONE so info fills the area.
	 */
	protected void showLoading( boolean isLoading ) {

		if( isLoading ) {
			loadingLayout.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.INVISIBLE);
		} else {
			loadingLayout.setVisibility(View.GONE);
			infoLayout.setVisibility(View.VISIBLE);
		}
	}
}
