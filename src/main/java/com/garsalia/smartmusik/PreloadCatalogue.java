/*
 * Shows a catalogue of albums and tracks, read from a local XML file, in an expandable list, and
 * lets the user preview or buy a track from a pop-up menu. updateCatalogue reads and parses the
 * file on a worker thread into mCatalogue. refreshData then runs on the UI thread and flattens it
 * into groupList and childList, the maps the adapter binds. A child click records selectedAlbumIdx
 * and selectedTrackIdx, and the preview, the purchase dialogs and downloadTrack later use these to
 * find the same track in both mCatalogue and childList. buyTrack calls the server off the UI
 * thread and, on success, stamps purchase details on the track and may queue its download.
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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.garsalia.smartmusik.api.SmartMusikAPI;
import com.garsalia.smartmusik.api.entity.Album;
import com.garsalia.smartmusik.api.entity.Catalogue;
import com.garsalia.smartmusik.api.entity.Response;
import com.garsalia.smartmusik.api.entity.TrackAlbum;
import com.garsalia.smartmusik.audio.StreamingMediaPlayer;
import com.garsalia.smartmusik.data.DBHandler;
import com.garsalia.smartmusik.service.DownloadService;
import com.garsalia.smartmusik.utils.FileUtils;
import com.garsalia.smartmusik.utils.NetUtils;
import com.garsalia.smartmusik.widget.QuickActionMenu;
import com.garsalia.smartmusik.widget.quickaction.ActionItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PreloadCatalogue extends Activity {

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog; they are separate from
     * the cid purchase codes sent to the server.
     */
    private static final int DIALOG_RENTAL = 0;
    private static final int DIALOG_PERMANENT = 1;
    SimpleExpandableListAdapter expListAdapter = null;
    ExpandableListView preCatalogueList;

    /**
     * groupList holds one map per album (AlbumName, AlbumId), and childList holds that album's
     * track maps at the same index. The adapter keeps these exact list objects, so they are
     * cleared and refilled in place, never reassigned.
     */
    List<HashMap<String, String>> groupList;
    List<ArrayList<HashMap<String, String>>> childList;

    String mCatalogueType = "NEW";
    Catalogue mCatalogue;

    /**
     * Indices valid for both mCatalogue.albums and childList, because parseData builds childList
     * in the same order as the catalogue.
     */
    int selectedAlbumIdx;
    int selectedTrackIdx;

    QuickActionMenu mQuickCatalogueMenu;

    /**
     * Only one player is kept; initStreamPlayer interrupts the previous one before replacing it.
     */
    StreamingMediaPlayer mMediaPlayer;

    SmartMusikAPI mMusikClient;

    ActionItem playPreviewItem;
    ActionItem subscribeItem;
    ActionItem rentalItem;
    ActionItem permanentItem;
    ActionItem rbtItem;
    LinearLayout selectedView;
    LinearLayout loadingLayout;
    RelativeLayout footerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preload_catalogue);
        
        initUserInterface();
    }

    protected void initUserInterface() {
        mMusikClient = new SmartMusikAPI(PreloadCatalogue.this);
        
        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);

        preCatalogueList = (ExpandableListView) findViewById(R.id.preCatalogueList);

        groupList = new ArrayList();
        childList = new ArrayList();

        // Group rows bind AlbumName to albumNameTxt, and child rows bind Song, Artist and
        // TrackInfo to the three text views. The keys must match those parseData writes.
        expListAdapter = new SimpleExpandableListAdapter(
                this,
                groupList,
                R.layout.preload_album_item,
                new String[]{"AlbumName"},
                new int[]{R.id.albumNameTxt},
                childList,
                R.layout.track_item,
                new String[]{"Song", "Artist", "TrackInfo"},
                new int[]{R.id.musicTitleTxt, R.id.artistNameTxt, R.id.infoTxt}
                ) {
            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

                View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

                // Art is loaded on every bind, using the track's AlbumArt value and the AlbumId
                // from the group map at the same position.
                ImageView albumImg = (ImageView) v.findViewById(R.id.albumArtImg);
                NetUtils.getAlbumArt(getBaseContext(), albumImg, childList.get(groupPosition).get(childPosition).get("AlbumArt"), 
                		groupList.get(groupPosition).get("AlbumId"));
                
                return v;
            }
        };

        preCatalogueList.setAdapter(expListAdapter);
        preCatalogueList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // The clicked row's trackLayout is kept so a later preview shows its progress
                // inside that row.
                selectedView = (LinearLayout) v.findViewById(R.id.trackLayout);
                selectedAlbumIdx = groupPosition;
                selectedTrackIdx = childPosition;

                showQuickCatalogueMenu(v);

                // Returning false leaves the click unconsumed by this listener.
                return false;
            }
        });

        preCatalogueList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

            	// Expanding or collapsing an album stops any running preview; returning false
            	// still lets the list toggle the group.
            	hidePreviewPlayer();
            	
                return false;
            }
        });

        playPreviewItem = new ActionItem();
        playPreviewItem.setIcon(getResources().getDrawable(R.drawable.play_quickmenu));
        playPreviewItem.setTitle("Play preview");

        playPreviewItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each action dismisses the menu first, then acts on the stored selection.
                mQuickCatalogueMenu.dismiss();

                playTrackPreview();
            }
        });

        subscribeItem = new ActionItem();
        subscribeItem.setIcon(getResources().getDrawable(R.drawable.subscribe_quickmenu));
        subscribeItem.setTitle("Subscribe");

        subscribeItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mQuickCatalogueMenu.dismiss();

                DBHandler dbHandler = new DBHandler(getBaseContext());

                TrackAlbum track;
                // Cid 1 is the subscribe purchase; on success buyTrack downloads the file.
                track = mCatalogue.albums.get(selectedAlbumIdx).tracks.get(selectedTrackIdx);

                buyTrack(track, 1);

                dbHandler.closeDatabase();
            }
        });

        rentalItem = new ActionItem();
        rentalItem.setIcon(getResources().getDrawable(R.drawable.rental_quickmenu));
        rentalItem.setTitle("Rental");

        rentalItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mQuickCatalogueMenu.dismiss();

                // showDialog builds the dialog once through onCreateDialog and reuses it later.
                // The track is read from the selection when an item is clicked, so a reused dialog
                // still buys the current row.
                showDialog(DIALOG_RENTAL);
            }
        });

        permanentItem = new ActionItem();
        permanentItem.setIcon(getResources().getDrawable(R.drawable.buy_quickmenu));
        permanentItem.setTitle("Permanent");

        permanentItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mQuickCatalogueMenu.dismiss();

                showDialog(DIALOG_PERMANENT);
            }
        });

        rbtItem = new ActionItem();
        rbtItem.setIcon(getResources().getDrawable(R.drawable.rbt_quickmenu));
        rbtItem.setTitle("Set RBT");

        rbtItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mQuickCatalogueMenu.dismiss();

                TrackAlbum track;
                track = mCatalogue.albums.get(selectedAlbumIdx).tracks.get(selectedTrackIdx);
                
                // With cid 6, buyTrack only shows the server message and queues no download.
                buyTrack(track, 6);
            }
        });

        // Loading starts last because refreshData needs the adapter and views set up above.
        updateCatalogue();
    }

    protected void initStreamPlayer(LinearLayout trackLayout, HashMap<String, String> trackInfo) {

        // Stops the old preview and hides its progress in its old row before a player is built for
        // the new row.
        if (mMediaPlayer != null) {
            mMediaPlayer.interrupt();
            mMediaPlayer.showTrackProgress(false);
        }

        try {
            mMediaPlayer = new StreamingMediaPlayer(PreloadCatalogue.this, trackLayout);
            // The preview URL is built from the track's IdRing value.
            mMediaPlayer.startStreaming("http://preview.music-preview.example/" + trackInfo.get("IdRing") + ".mp3", 5208L, 20L);
        } catch (Exception e) {
            // A failure here is only printed; the user sees no message.
            e.printStackTrace();
        }
    }

    protected void updateCatalogue() {
    	
    	// The list stays hidden behind the loading layout until refreshData finishes.
    	showLoading(true);
    	
        new Thread(new Runnable() {

            public void run() {
                // The whole file is read on this worker thread so the UI thread is not blocked by
                // file I/O or parsing.
                File file = new File(Constants.PRELOAD_XML_FILE);
                StringBuffer contents = new StringBuffer();
                String preloadBuffer;

                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String text = null;
                    while ((text = reader.readLine()) != null) {
                        // Lines are joined without separators, so the text handed to the parser
                        // has no line breaks.
                        contents.append(text);
                    }

                    preloadBuffer = contents.toString();

                    // Convert preload data to Catalogue object
                    mCatalogue = parsePreloadData(preloadBuffer);

                } catch (Exception e) {
                    // A read or parse failure is only logged. mCatalogue keeps its previous value
                    // (null on the first load), and refreshData still runs.
                    e.printStackTrace();
                }

                // refreshData touches the adapter and views, so it is posted to the UI thread. It
                // runs whether or not loading succeeded, so the loading layout is always hidden
                // afterwards.
                runOnUiThread(new Runnable() {

                    public void run() {
                        refreshData();
                    }
                });
            }
        }).start();
    }

    protected Catalogue parsePreloadData(String preloadBuffer) {
        XStream xstream = new XStream();
        // Starts from allowing no types, then admits null, primitives, any Collection, and the
        // three entity classes plus String. Any other class named in the XML makes fromXML throw,
        // and updateCatalogue catches that.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypes(new Class[]{Catalogue.class, Album.class, TrackAlbum.class, String.class});
        // The root element Reply maps to Catalogue, and Album and Track elements map to their
        // classes.
        xstream.alias("Reply", Catalogue.class);
        xstream.alias("Album", Album.class);
        xstream.alias("Track", TrackAlbum.class);

        // Album's name and id come from XML attributes, not child elements.
        xstream.aliasAttribute(Album.class, "name", "name");
        xstream.aliasAttribute(Album.class, "id", "id");

        // trackAlbum xml tag attribute == class variable
        xstream.aliasAttribute(TrackAlbum.class, "ID", "ID");

        // Album elements sit directly under the root and are gathered into Catalogue.albums
        // without a wrapper element; Track elements are gathered into Album.tracks the same way.
        xstream.addImplicitCollection(Catalogue.class, "albums", Album.class);
        xstream.addImplicitCollection(Album.class, "tracks", TrackAlbum.class);

        return (Catalogue) xstream.fromXML(preloadBuffer);
    }

    protected void refreshData() {
        // Clearing in place keeps the adapter bound to the same lists.
        groupList.clear();
        childList.clear();

        try {
            // parseData reads mCatalogue, which is set on the loader thread. A null catalogue
            // throws here, and the lists stay empty.
            parseData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter is notified even after a failure, so the list shows the emptied state.
        expListAdapter.notifyDataSetChanged();
        
        showLoading(false);
    }

    protected void parseData() {
        ArrayList<HashMap<String, String>> trackList;

        // Albums and tracks are walked in document order, so group i, child j matches
        // mCatalogue.albums.get(i).tracks.get(j), which the selection handlers rely on.
        List<Album> albums = mCatalogue.albums;
        for (int i = 0; i < albums.size(); i++) {
            HashMap<String, String> albumMap = new HashMap();

            albumMap.put("AlbumName", albums.get(i).name);
            albumMap.put("AlbumId", albums.get(i).id);

            // Set track list of this album here
            List<TrackAlbum> tracks = mCatalogue.albums.get(i).tracks;
            trackList = new ArrayList<HashMap<String, String>>();
            for (int j = 0; j < tracks.size(); j++) {
                HashMap<String, String> trackMap = new HashMap();

                trackMap.put("TrackId", tracks.get(j).ID);
                trackMap.put("IdRing", tracks.get(j).IDRing);
                trackMap.put("Song", tracks.get(j).Song);
                trackMap.put("Artist", tracks.get(j).Artist);

                // Parts are joined with " | " and empty ones are skipped. For example, with no
                // size, genre "Pop" and label "Indie", the result is " | Pop | Indie", because the
                // separator is always written before genre, label and year.
                String trackInfo = "";

                String year = tracks.get(j).Year;
                String genre = tracks.get(j).Genre;
                String label = tracks.get(j).Publisher;
                // A FileSize that is missing or not a number leaves the size out.
                String fileSize = FileUtils.calcSize(tracks.get(j).FileSize);

                if (!TextUtils.isEmpty(fileSize)) {
                    trackInfo += fileSize;
                }
                if (!TextUtils.isEmpty(genre)) {
                    trackInfo += " | " + genre;
                }
                if (!TextUtils.isEmpty(label)) {
                    trackInfo += " | " + label;
                }
                if (!TextUtils.isEmpty(year)) {
                    trackInfo += " | " + year;
                }

                trackMap.put("TrackInfo", trackInfo);
                // These fields are not bound to views but are kept for later use; playTrackPreview
                // reads IdRing from this map to build the preview URL.
                trackMap.put("FileSize", tracks.get(j).FileSize);
                trackMap.put("Preview", tracks.get(j).Preview);
                trackMap.put("AlbumArt", tracks.get(j).AlbumArt);

                trackList.add(trackMap);
            }

            groupList.add(albumMap);
            childList.add(trackList);
        }
    }

    protected void playTrackPreview() {
        // Reads the track map from childList, using the same indices as the stored selection.
        initStreamPlayer(selectedView, this.childList.get(selectedAlbumIdx).get(selectedTrackIdx));
    }

    protected void showQuickCatalogueMenu(View v) {
        // A new menu is anchored at the clicked row each time and offers preview, subscribe,
        // rental and permanent.
        mQuickCatalogueMenu = new QuickActionMenu(v);
        mQuickCatalogueMenu.addActionItem(playPreviewItem);
        mQuickCatalogueMenu.addActionItem(subscribeItem);
        mQuickCatalogueMenu.addActionItem(rentalItem);
        mQuickCatalogueMenu.addActionItem(permanentItem);
        mQuickCatalogueMenu.show();
    }

    protected void showLoading(boolean isShow) {
    	if (isShow) {
    		// The two views are toggled in opposite directions, so only one is visible at a time.
    		loadingLayout.setVisibility(View.VISIBLE);
    		preCatalogueList.setVisibility(View.GONE);
    	} else {
    		loadingLayout.setVisibility(View.GONE);
    		preCatalogueList.setVisibility(View.VISIBLE);
    	}
    }

    protected void downloadTrack(String trackUrl) {
        // The track is taken from the current selection indices.
        TrackAlbum track = mCatalogue.albums.get(selectedAlbumIdx).tracks.get(selectedTrackIdx);

        // Slashes are replaced so the name cannot form a path. For example, artist "AC/DC" and
        // song "Back" give "AC_DC - Back.g3n".
        String fileName = (track.Artist + " - " + track.Song + ".g3n").replace('/', '_').replace('\\', '_');
        // Preview is set to the local path before queuing, so the track object handed to
        // DownloadService carries the new location.
        track.Preview = Constants.SMART_MUSIK_DIR + "/" + fileName;

        DownloadService.queue(PreloadCatalogue.this, trackUrl, Constants.SMART_MUSIK_DIR, fileName, track);
    }

    @Override
    protected void onDestroy() {
        // Stops any preview before the activity is torn down.
        hidePreviewPlayer();
        super.onDestroy();
    }
    
    public void buyTrack(final TrackAlbum track, final int cid) {
        new Thread(new Runnable() {

            public void run() {
                // The server call runs off the UI thread. Toasts and the queued download run back
                // on it through runOnUiThread.
                final Response response = mMusikClient.buyTrack("PRELOAD", track.IDRing, String.valueOf(cid));

                runOnUiThread(new Runnable() {

                    public void run() {
                        // A null response shows nothing. Status "0" (success) and "1" both show
                        // the server's desc; any other status is ignored.
                        if (response != null) {
                        	String msg = response.desc;
                            if (response.status.equals("0")) {
                                // Expiry is now plus a fixed span: 604800000 ms is 7 × 86400000
                                // (one week), 1209600000 is 14 days, and 2592000000 is 30 days.
                                // The last needs a long literal because it exceeds the int maximum
                                // 2147483647. Cids 1, 5 and 6 keep validUntil at the current time.
                                long validUntil = System.currentTimeMillis();
                                if (cid == 2) { // Rent 1 Week
                                    validUntil = validUntil + 604800000;
                                } else if (cid == 3) { // Rent 2 week
                                    validUntil = validUntil + 1209600000;
                                } else if (cid == 4) { // Rent 1 Month
                                    validUntil = validUntil + 2592000000l;
                                }

                                // Purchase details kept on the track
                                track.PurchaseType = String.valueOf(cid);
                                // Both fields are set before downloadTrack, so the row that
                                // DownloadService stores carries the purchase type and expiry.
                                track.ValidUntilDate = String.valueOf(validUntil);

                                // Every purchase except the ring-back tone (cid 6) downloads the
                                // bought file into My Musics. Cid 6 only shows the server message.
                                if (cid == 3 || cid == 4 || cid == 2 ||
                                		cid == 1 || cid == 5) {
                                    downloadTrack(response.uri);
                                    
                                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                                } else if (cid == 6) {
                                    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                                }
                        	} else if (response.status.equals("1")) {
                        		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                        	}
                        }
                    }
                });
            }
        }).start();
    }
    
    /**
     * Does nothing when no preview player exists yet.
     */
    protected void hidePreviewPlayer() {
    	if (mMediaPlayer != null) {
            mMediaPlayer.interrupt();
            mMediaPlayer.showTrackProgress(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// Back stops the preview, and super still handles the key, so the activity closes as
    	// usual.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		hidePreviewPlayer();
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // An unknown id leaves dialog null.
        Dialog dialog = null;

        switch (id) {

            case DIALOG_RENTAL:
                dialog = new AlertDialog.Builder(PreloadCatalogue.this)
                        .setTitle("Pilih Rental")
                        .setItems(R.array.rental_items, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // The track is read at click time from the current selection.
                                final TrackAlbum track = mCatalogue.albums.get(selectedAlbumIdx).tracks.get(selectedTrackIdx);

                                // which is the position in rental_items: 0 maps to cid 2, 1 to cid
                                // 3 and 2 to cid 4; any other position buys nothing.
                                if (which == 0) { // 1 week
                                    buyTrack(track, 2);
                                } else if (which == 1) { // 2 week
                                    buyTrack(track, 3);
                                } else if (which == 2) { // 1 month
                                    buyTrack(track, 4);
                                }

                            }
                        })
                        .create();
                break;

            case DIALOG_PERMANENT:
                dialog = new AlertDialog.Builder(PreloadCatalogue.this)
                        .setTitle("Pembelian")
                        .setMessage("Anda dapat menikmati lagu ini secara permanent Rp.5000")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cid 5 is the permanent purchase; on success it downloads, with
                                // an expiry equal to the purchase time.
                                final TrackAlbum track = mCatalogue.albums.get(selectedAlbumIdx).tracks.get(selectedTrackIdx);
                                buyTrack(track, 5);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // User clicked Cancel button.
                            }
                        })
                        .create();
                break;
        }

        return dialog;
    }
}
