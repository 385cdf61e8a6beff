/*
 * Hosts three child activities in a tab host and mirrors the selection with two toggle buttons,
 * plus an options menu and a search dialog. onCreate builds the tabs in a fixed order, so the
 * index passed to setCurrentTab picks the tab. Every show method both switches the tab and
 * rewrites both toggles' checked state and text colour, so only the active toggle reads black. The
 * catalogue tab has no toggle and is the one selected at start. Search text is collected in a
 * managed dialog and handed to a separate search activity as an intent extra.
 */
package com.garsalia.smartmusik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

public class Catalogues extends TabActivity {

	/*
	 * variable declarations ...
	 */
	TabHost mTabHost;
	/**
	 * Reused as a scratch holder while each tab is built; after setup it refers to the last spec
	 * added.
	 */
	TabHost.TabSpec mTabSpec;
	ToggleButton newToggleBtn;
	ToggleButton topToggleBtn;
	
	/**
	 * Dialog id handed to showDialog and matched in onCreateDialog.
	 */
	private static final int SEARCH_DIALOG = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalogues);
        initUserInterface();
    }
    
    /**
     * Initiate the user interface for this application.
     */
    public void initUserInterface() {
    	mTabHost = getTabHost();
        
    	// tab new release ...
    	Intent newActivity = new Intent().setClass(this, NewRelease.class);
        // Tabs are added in the order new, top, catalogue, which fixes their indices at 0, 1 and
        // 2; the show methods rely on those indices, so inserting or reordering a tab changes
        // which one they display.
        mTabSpec = mTabHost.newTabSpec("NEW").setIndicator("New", null).setContent(newActivity);
        mTabHost.addTab(mTabSpec);
        
    	// tab top downloads ...
    	Intent topActivity = new Intent().setClass(this, TopDownloads.class);
    	mTabSpec = mTabHost.newTabSpec("TOP").setIndicator("Top", null).setContent(topActivity);
    	mTabHost.addTab(mTabSpec);
    	
    	// tab online music catalogue ...
    	Intent catActivity = new Intent().setClass(this, OnlineCatalogue.class);
    	mTabSpec = mTabHost.newTabSpec("CATALOGUE").setIndicator("Catalogue", null).setContent(catActivity);
    	mTabHost.addTab(mTabSpec);
        
    	// toggle button ...
        newToggleBtn = (ToggleButton) findViewById(R.id.newToggleBtn);
        // Both toggles must be looked up before showCatalogue runs, because it dereferences them.
        topToggleBtn = (ToggleButton) findViewById(R.id.topToggleBtn);
        
        showCatalogue();
    }
    
    /**
     * Method onTabClicked
     * Event handler for each tab.
     * @param v
     */
    public void onTabClicked(View v) {
    	// Reads the pressed state at the moment of the click, not the checked state; if neither
    	// toggle reports pressed, the current tab stays as it is.
    	if (newToggleBtn.isPressed()) {
    		showNewCatalogue();
    	} else if (topToggleBtn.isPressed()) {
    		showTopCatalogue();
    	}
    }
    
    /**
     * Method showNewCatalogue
     * Display new catalogue active.
     */
    protected void showNewCatalogue() {
    	// display tab new release ...
    	mTabHost.setCurrentTab(0);
    	
    	// reset toggle button ...
    	newToggleBtn.setChecked(true);
    	// The checked and colour updates are repeated in each show method so that after a switch
    	// the two toggles are never both checked.
    	topToggleBtn.setChecked(false);
    	
    	// reset text color ...
    	newToggleBtn.setTextColor(Color.BLACK);
		topToggleBtn.setTextColor(Color.WHITE);
    }
    
    /**
     * Method showTopCatalogue
     * Display top catalogue active.
     */
    protected void showTopCatalogue() {
    	// display tab top releases ...
    	mTabHost.setCurrentTab(1);
    	
    	// reset toggle button ...
    	newToggleBtn.setChecked(false);
    	topToggleBtn.setChecked(true);
    	
    	// reset text color ...
    	newToggleBtn.setTextColor(Color.WHITE);
		topToggleBtn.setTextColor(Color.BLACK);
    }
    
    /**
     * Method showCatalogue
     * Display online catalogue active.
     */
    protected void showCatalogue() {
    	// display online catalogue ...
    	mTabHost.setCurrentTab(2);
    	
    	// reset toggle button ...
    	newToggleBtn.setChecked(false);
    	topToggleBtn.setChecked(false);
    	
    	// reset text color ...
    	newToggleBtn.setTextColor(Color.WHITE);
		// With the catalogue tab active neither toggle is checked, so both show white text.
		topToggleBtn.setTextColor(Color.WHITE);
    }
    
    /**
     * Method showSearch
     * Displays search activity.
     * @param context
     * @param query
     */
    public void showSearch(Context context, String query) {
    	Intent searchIntent = new Intent(this, SearchCatalogue.class);
    	searchIntent.putExtra("SearchQuery", query);
    	
    	// If a search activity is already in the task, the activities above it are cleared and it
    	// receives this intent instead of another copy being stacked.
    	searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	
    	// Started through the given context rather than this activity; the dialog passes
    	// Catalogues.this.
    	context.startActivity(searchIntent); 
    }
    
    /*
     * Methods for creating menu items ...
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// The order values 1 and 2 place Catalog before Search in the menu.
    	MenuItem catalogItem = menu.add( 0, Constants.CATALOG_MENU, 1, "Catalog");
    	MenuItem searchItem = menu.add( 0, Constants.SEARCH_MENU, 2, "Search Music");
    	catalogItem.setIcon(R.drawable.top_menu);
    	searchItem.setIcon(R.drawable.search_menu);
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
    	if (item.getItemId() == Constants.CATALOG_MENU) {
    		showCatalogue();
    		
    	} else if (item.getItemId() == Constants.SEARCH_MENU) {
    		showDialog(SEARCH_DIALOG);
    		
    	}
    	// Returns true for every item, including ids other than the two handled.
    	return true;
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		
		case SEARCH_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
		    // Inflated once with the dialog; because showDialog caches the dialog per id, the same
		    // view and any text left in it are reused on later openings.
		    final View textEntryView = factory.inflate(R.layout.search_dialog, null);
		    dialog = new AlertDialog.Builder(Catalogues.this) 
	        .setIcon(R.drawable.search) 
	        .setTitle("Search Query") 
	        .setView(textEntryView) 
	        .setPositiveButton("Search", new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// get input text ...
	            	TextView searchQueryTxt = (TextView) textEntryView.findViewById(R.id.searchQueryTxt);
	            	String searchQuery = searchQueryTxt.getText().toString();
	            	// An empty query closes the dialog without starting a search.
	            	if (!TextUtils.isEmpty(searchQuery)) {
	            		showSearch(Catalogues.this, searchQuery);
	            	}
	            } 
	        }) 
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
	            // Empty listener: the button only dismisses the dialog.
	            public void onClick(DialogInterface dialog, int whichButton) {
	            } 
	        }) 
	        .create();
			break;
		}
		// An unknown id returns null.
		return dialog;
	}
}
