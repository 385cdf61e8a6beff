/*
 * Entry activity: it shows the main menu of image buttons and, on creation, starts a lock and
 * update check, a quiet subscription query and a first-run setup. API calls run on new threads and
 * post their results back with runOnUiThread, where the toasts, installs and database writes
 * happen. Subscription state is kept in the local database through DBHandler, which is opened and
 * closed around each write. Registration and first-run flags live in private shared preferences
 * named by Constants.APP_NAME. Buttons and the account dialog route to other activities or to the
 * subscribe, unsubscribe and status calls.
 */
package com.garsalia.smartmusik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garsalia.smartmusik.api.SmartMusikAPI;
import com.garsalia.smartmusik.api.entity.Response;
import com.garsalia.smartmusik.data.DBHandler;
import com.garsalia.smartmusik.service.PlayerService;
import com.garsalia.smartmusik.utils.Packages;

import java.io.File;
import java.util.Date;

public class Main extends Activity {
	
	/**
	 * variable declaration
	 */
	private static final int DIALOG_ACCOUNT = 0;
	/**
	 * Dialog ids for showDialog; each is matched in onCreateDialog.
	 */
	private static final int DIALOG_UPDATE = 1;
	LinearLayout menuLayout;
	ImageView preloadBtn;
	ImageView onlineBtn;
	ImageView musicsBtn;
	ImageView playlistsBtn;
	ImageView accountBtn;
	ImageView helpBtn;
	SmartMusikAPI mMusikClient;
	/**
	 * Shared by the subscription methods, each of which assigns a fresh handler, closes it and
	 * sets the field back to null, so no open handle is kept between calls.
	 */
	DBHandler dbHandler;
	Typeface mTypeface;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Must run first: it creates mMusikClient, which the background threads started next rely
        // on.
        initUserInterface();
        validation();
        // Passing true keeps startup quiet: the database is still updated, but no toast appears.
        getSubscriptionStatus(true);
        checkFirstRun();
    }
    
    /**
     * method initUserInterface
     * Initialize the user interface for this application.
     */
    protected void initUserInterface() {
    	mTypeface = Typeface.createFromAsset(getAssets(), "fonts/DINMedium.ttf");
    	
    	menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
    	preloadBtn = (ImageView) findViewById(R.id.preloadBtn);
    	onlineBtn = (ImageView) findViewById(R.id.onlineBtn);
    	musicsBtn = (ImageView) findViewById(R.id.musicsBtn);
    	playlistsBtn = (ImageView) findViewById(R.id.playlistsBtn);
    	accountBtn = (ImageView) findViewById(R.id.accountBtn);
    	helpBtn = (ImageView) findViewById(R.id.helpBtn);
    	
    	// Created with this activity as context and shared by all the background calls below.
    	mMusikClient = new SmartMusikAPI(this);
    }
    
    /**
     * Method update
     * Method for doing app update ...
     * @param uri 
     */
    protected void update(final String uri) {
    	// A download is attempted only when external storage is mounted, because the package is
    	// written there.
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		Toast.makeText(getBaseContext(), "Mencoba menghubungi server..", Toast.LENGTH_SHORT).show();

        	new Thread() {
    			public void run() {
    				String cache = Environment.getExternalStorageDirectory().toString() + "/tmp.apk";
    				System.out.println("!!! CACHE: " + cache);
    				try {
    					SmartMusikAPI api = new SmartMusikAPI(Main.this);
    					// Blocks this worker thread; a null result is reported as no update being
    					// available.
    					final File file = api.downloadUpdate(uri, cache);
    					// Toasts and installation are posted to the UI thread because the download
    					// ran on a worker thread.
    					runOnUiThread(new Runnable() {
    						public void run() {
    							if (file == null) {
    								Toast.makeText(getBaseContext(), "Belum ada update di server.\n" +
    										"Periksa lagi lain kali..", Toast.LENGTH_LONG).show();
    							} else {
    								Toast.makeText(getBaseContext(), "Lanjutkan proses instalasi..", Toast.LENGTH_SHORT).show();
    								// Installation is handed the application context rather than
    								// the activity.
    								Packages.doInstall(Main.this.getApplicationContext(), file);
    							}
    						}
    					});
    				} catch (Exception e) {
    					// Any exception during download or setup ends here and is reported with a
    					// toast on the UI thread.
    					e.printStackTrace();
    					runOnUiThread(new Runnable() {
    						public void run() {
    							Toast.makeText(getBaseContext(), "Oops! Proses download atau instalasi gagal.\n" +
    									"Anda yakin SD card Anda baik-baik saja?", Toast.LENGTH_LONG).show();
    						}
    					});
    				}
    			}
    		}.start();

    	} else {
    		Toast.makeText(getBaseContext(), "SD card tidak tersedia!", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Method validation
     * Method for validation and update ...
     */
    protected void validation() {
    	new Thread(new Runnable() {
    		public void run() {
    			try {
    				// getUpdate receives the installed versionName.
    				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        			String versionName = pinfo.versionName;
    				// Both calls block on this worker thread; their results are captured in finals
    				// for the UI-thread runnable.
    				final boolean lockStatus = mMusikClient.getLockStatus();
    				final String uri = mMusikClient.getUpdate(versionName);
    				runOnUiThread(new Runnable() {
    					public void run() {
        					// A true lock status closes the activity at once and skips the update
        					// check.
        					if (lockStatus) {
        						Main.this.finish();
        					} else {
        						if (!TextUtils.isEmpty(uri) && uri.startsWith("http://")) {
        							Toast.makeText(getBaseContext(), "Checking for update..", Toast.LENGTH_SHORT).show();
        							update(uri);
        						}
        					}
    					}
    				});
    			} catch (Exception e) {
    				// A failure anywhere leaves the activity open with no update and no message.
    				e.printStackTrace();
    			}
    		}
    	}).start();
    }
    
    /**
     * Method registered
     */
    protected void registered() {
    	// load user settings ...
    	SharedPreferences settings = getSharedPreferences(Constants.APP_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
		// commit writes synchronously; loadRegStatus reads this key back as "OK".
		editor.putString("Registration", "OK");
		editor.commit();
    }
    
    /**
     * Method loadRegStatus
     * Load registration status from shared preferences file ...
     * 
     * @return Registration
     */
    protected String loadRegStatus() {
    	// load user settings ...
    	SharedPreferences settings = getSharedPreferences(Constants.APP_NAME, MODE_PRIVATE);
    	// Returns "" when no registration was ever stored.
    	return settings.getString("Registration", "");
    }
    
    /**
     * Method checkFirstRun
     */
    protected void checkFirstRun() {
    	SharedPreferences settings = getSharedPreferences(Constants.APP_NAME, MODE_PRIVATE);
		// A missing key counts as true, so on first launch the default playlist is created and
		// then the flag is cleared; if playlist creation throws, the flag stays true and setup
		// runs again on the next launch.
		if (settings.getBoolean("FirstRun", true)) {
			// create default playlist ...
			createDefaultPlaylist();
			
			// update first run status ...
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("FirstRun", false);
			editor.commit();
		}
    }
    
    /**
     * Method createDefaultPlaylist
     */
    protected void createDefaultPlaylist() {
    	DBHandler dbHandler = new DBHandler(this);
		dbHandler.createPlaylist("My Playlist");
		// Uses a local handler, separate from the dbHandler field, and closes it straight after.
		dbHandler.closeDatabase();
    }
    
    /**
     * Method onButtonClick
     * Event handler for every button click ...
     * @param v
     */
    public void onButtonClick(View v) {
    	// Compared by reference with the views looked up in initUserInterface; a click from any
    	// other view does nothing.
    	if (v == preloadBtn) {
    		showPreloadCatalogue();
    	} else if (v == onlineBtn) {
    		showCatalogue(Constants.ONLINE_CATALOGUE);
    	} else if (v == musicsBtn) {
    		showMyMusics();
    	} else if (v == playlistsBtn) {
    		showMyPlaylist();
    	} else if (v == accountBtn) {
    		showDialog(DIALOG_ACCOUNT);
    	} else if (v == helpBtn) {
    		showHelp();
    	}
    }
    
    /**
     * Method showCatalogue
     * Display the actual catalogue ...
     * @param type
     */
    protected void showCatalogue(int type) {
    	Intent catalogue = new Intent(this, Catalogues.class);
    	catalogue.putExtra("Type", type);
    	startActivity(catalogue);
    }
    
    /**
     * Method showPreloadCatalogue
     * Display preload_catalogue ...
     */
    protected void showPreloadCatalogue() {
    	Intent preCatalogue = new Intent(this, PreloadCatalogue.class);
    	startActivity(preCatalogue);
    }
    
    /**
     * Method showMyMusics
     * Display list of musics (file).
     */
    protected void showMyMusics() {
    	Intent catalogue = new Intent(this, MyMusics.class);
    	startActivity(catalogue);
    }
    
    /**
     * Method showMyPlaylist
     * Display the playlists manager ...
     */
    protected void showMyPlaylist() {
    	Intent playlist = new Intent(this, MyPlaylist.class);
    	startActivity(playlist);
    }
    
    /**
     * Method showHelp
     * Displays help sheet ...
     */
    protected void showHelp() {
    	Intent help = new Intent(this, Help.class);
    	startActivity(help);
    }
    
    /**
     * Method subscribe
     * service to perform subscribe to a service
     */
    protected void subscribe() {
    	new Thread(new Runnable() {
    		public void run() {
    			final Response response = mMusikClient.subscribe();
    			runOnUiThread(new Runnable() {
    				public void run() {
    					if (response != null)  {
    						// Status "0" counts as success and starts a local subscription period;
    						// any other status is a failure, and a null response is shown as a
    						// network error.
    						if (response.status.equals("0")) {
    							Toast.makeText(getBaseContext(), "You are successfully subscribed!", Toast.LENGTH_SHORT).show();
    							startSubscription();
    						} else {
    							Toast.makeText(getBaseContext(), "Subscription failed, please try again later.", Toast.LENGTH_SHORT).show();
    						}
    					} else {
    						Toast.makeText(getBaseContext(), "Network Error", Toast.LENGTH_SHORT).show();
    					}
    				}
    			});
    		}
    	}).start();
    }
    
    /**
     * Method unsubscribe
     * service to perform unsubscribe to a subscribed service
     */
    protected void unsubscribe() {
    	new Thread(new Runnable() {
    		public void run() {
    			final Response response = mMusikClient.unsubscribe();
    			runOnUiThread(new Runnable() {
    				public void run() {
    					if (response != null) {
    						if (response.status.equals("0")) {
    							Toast.makeText(getBaseContext(), "You are now unsubscribed.", Toast.LENGTH_SHORT).show();
    							// The local subscription is ended only after the server answers
    							// with status "0".
    							dbHandler = new DBHandler(getBaseContext());
    							dbHandler.stopSubscription();  // update subscription status ...
    							dbHandler.closeDatabase();
    							dbHandler = null;
    						} else {
    							Toast.makeText(getBaseContext(), "Unsubscription failed, please try again later.", Toast.LENGTH_SHORT).show();
    						}
    					} else {
    						Toast.makeText(getBaseContext(), "Network Error", Toast.LENGTH_SHORT).show();
    					}
    				}
    			});
    		}
    	}).start();
    }
    
    /**
     * Method getSubscriptionStatus
     * service to perform query the subscription status
     */
    protected void getSubscriptionStatus(final boolean discreet) {
    	// With discreet true every toast is suppressed, but the database is still updated from the
    	// result; a null response leaves it unchanged.
    	new Thread(new Runnable() {
    		public void run() {
    			final Response response = mMusikClient.getAccountInfo();
    			runOnUiThread(new Runnable() {
    				public void run() {
    					if (response != null) {
    						if (response.status.equals("0")) {
    							if (!discreet) {
    								Toast.makeText(getBaseContext(), "You are currently subscribed.", Toast.LENGTH_SHORT).show();
    							}
    							// Each successful query writes a new period starting now.
    							startSubscription();  // update subscription status ...
    						} else {
    							if (!discreet) {
    								Toast.makeText(getBaseContext(), "You are not subscribed yet.", Toast.LENGTH_SHORT).show();
    							}
    							// Any status other than "0" ends the local subscription.
    							dbHandler = new DBHandler(getBaseContext());
    							dbHandler.stopSubscription();  // update subscription status ...
    							dbHandler.closeDatabase();
    							dbHandler = null;
    						}
    					} else {
    						if (!discreet) {
    							Toast.makeText(getBaseContext(), "Network Error", Toast.LENGTH_SHORT).show();
    						}
    					}
    				}
    			});
    		}
    	}).start();
    }
    
    /**
     * Method startSubscription
     * start a subscription ...
     * 
     * used for registering a subscription period ...
     */
    protected void startSubscription() {
    	long startDate = System.currentTimeMillis();
    	// The end date is five days after the start: with a start of 1,000,000,000,000 ms the end
    	// is 1,000,000,000,000 + 432,000,000 = 1,000,432,000,000 ms.
    	Date date = new Date(startDate + 5*Constants.ONE_DAY);
    	dbHandler = new DBHandler(this);
    	// Both times are stored as decimal strings of epoch milliseconds.
    	dbHandler.startSubscription(String.valueOf(startDate), String.valueOf(date.getTime()));
    	dbHandler.closeDatabase();
    	dbHandler = null;
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ACCOUNT:
			dialog = new AlertDialog.Builder(Main.this)
              .setTitle("My Account")
              .setItems(R.array.account_items, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                  	// Indices follow the order of R.array.account_items: 0 subscribes, 1 queries
                  	// status with toasts, 2 unsubscribes; reordering that array changes which
                  	// action runs.
                  	if (which == 1) {
                  		getSubscriptionStatus(false);
                  	} else if (which == 0) {
                  		subscribe();
                  	} else if (which == 2) {
                  		unsubscribe();
                  	}
                  }
                  
              }).create();
			break;
		case DIALOG_UPDATE:
			dialog = new AlertDialog.Builder(Main.this)
            .setTitle("Update Available")
            .setMessage("SmartFren Musik update is available, " +
            		"please install after the download is finished via " +
            		"status notification bar.")
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            	// Empty listener: the button only dismisses the dialog.
            	public void onClick(DialogInterface dialog, int whichButton) {
            	}
            }).create();
			break;
		}
		// An unknown id returns null.
		return dialog;
	}
    
    @Override
    protected void onDestroy() {
    	// The service is stopped only when it was started, has a player and is not playing; music
    	// that is still playing keeps running after this activity is destroyed.
    	if (PlayerService.serviceStarted && PlayerService.mediaPlayer != null) {
    		if (!PlayerService.mediaPlayer.isPlaying()) {
    			// closing service ...
    			PlayerService.stopService();
    		}
    	}
    	super.onDestroy();
    }
}
