/*
 * Downloads queued tracks one at a time on a background thread, shows each download's progress as
 * a notification, and records finished tracks in the local database. Callers add entries through
 * the static queue method, which starts the service if it is not running. onCreate then starts the
 * thread, which keeps taking the newest entry until the queue is empty and then stops the service.
 * The queue arrays and counters are static, shared between callers and the thread, and changed
 * under the class lock. Notification updates and removals are posted to a Handler made in
 * onCreate, so they run on the main thread in the order they were posted.
 */
package com.garsalia.smartmusik.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garsalia.smartmusik.Constants;
import com.garsalia.smartmusik.R;
import com.garsalia.smartmusik.api.SmartMusikAPI;
import com.garsalia.smartmusik.api.entity.TrackAlbum;
import com.garsalia.smartmusik.data.DBHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadService extends Service {
	public static int DEFAULT_MAX = 30;
	/**
	 * Each row holds the source URL, the destination directory and the file name. Rows 0 to
	 * topQueue-1 are live, and the thread always works on row topQueue-1, the one added last.
	 */
	public static String[][] downloadQueue = new String[DEFAULT_MAX][3];
	/**
	 * Holds the track for each row of downloadQueue, at the same index.
	 */
	public static TrackAlbum trackQueue[] = new TrackAlbum[DEFAULT_MAX];
	/**
	 * Percent of the current file received so far; max is the file's byte length as reported by
	 * the response, and is negative when the server gives no length.
	 */
	public static int progress;
	public static long max;
	public static int topQueue = 0;
	public static boolean serviceStarted = false;
	public static boolean servicePaused = false;
	protected static boolean serviceCancel;
	/**
	 * totalIdx counts entries queued since the service last started, and fileIdx counts download
	 * attempts, retries included. Together they give texts such as "2 of 5 files". onDestroy sets
	 * both back to zero.
	 */
	public static int totalIdx = 0;
	public static int fileIdx = 0;
	public static Activity mOwner;
	/**
	 * Counts attempts on the current top entry and goes back to zero after any entry ends without
	 * an IOException.
	 */
	private static int retryCount = 0;
	DBHandler dbHandler;
	Handler mHandler;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
	
	public static String getDownloadQueue(int i)
	{
		return downloadQueue[i][0];
	}
	
	// The queue's arrays and counters change only under the class lock: here and in the download thread.
	public static synchronized void queue(final Activity owner, String target,String dest,String fileName,TrackAlbum track)
	{
		// When the queue is full, the entry is not stored and the toast uses the owner from an
		// earlier call.
		if(topQueue>=DEFAULT_MAX)
		{
			Toast.makeText(mOwner, "Download queue is currently full. Please try again after finishing any download processes.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			totalIdx++;
			mOwner = owner;
			downloadQueue[topQueue][0] = target;
			downloadQueue[topQueue][1] = dest;
			downloadQueue[topQueue][2] = fileName;
			trackQueue[topQueue] = track;
			topQueue++;
			try
			{
				// The download thread sets serviceStarted, not this method. onDestroy clears it,
				// so a later call starts a new service.
				if(!(serviceStarted))
				{
					Intent serviceIntent = new Intent(owner, DownloadService.class);
					owner.startService(serviceIntent);
				}
			}
			catch(Exception e)
			{
				owner.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mOwner , "Cannot start download service.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	Thread mDownloadThread = new Thread(){
		@Override
		public void run() {
			serviceStarted = true;
			while(topQueue>0)
			{
				try
				{
					final int tempQueueCnt;
					final String fileName, target, dest;
					final TrackAlbum currTrack;
					synchronized (DownloadService.class) {
						// after four attempts on the same entry, drop it, say so and move on
						retryCount++;
						if(retryCount>4){
							retryCount=1;
							final String failed = downloadQueue[topQueue-1][2];
							mOwner.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(getBaseContext(), "Download failed: " + failed, Toast.LENGTH_SHORT).show();
							}});
							topQueue--;
							if(topQueue<=0)
								break;
						}
						
						// Keeps the count so the removal step can tell whether entries were added
						// during the download.
						tempQueueCnt = topQueue;
						fileName=downloadQueue[topQueue-1][2];
						target=downloadQueue[topQueue-1][0];
						dest=downloadQueue[topQueue-1][1];
						currTrack = trackQueue[topQueue-1];
					}
					fileIdx++;
					final int notifId = getNextNotificationId();
					showProgress(DownloadService.this, notifId,R.drawable.logo_vert , "Started downloading...", "Downloading " + fileName + "...", "", -1);
					
					if(target.contains("http://"))	
					{
						DefaultHttpClient client = new DefaultHttpClient();
						HttpGet getMethod =  new HttpGet(target);
						HttpParams httpParams = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, SmartMusikAPI.CONNECTION_TIMEOUT);
						HttpConnectionParams.setSoTimeout(httpParams, SmartMusikAPI.SOCKET_TIMEOUT);
						client.setParams(httpParams);
						HttpResponse getResponse = client.execute(getMethod);				
						// an error page is no track
						if(getResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
							throw new IOException(getResponse.getStatusLine().toString());
						
						InputStream is = getResponse.getEntity().getContent();
						File f = new File(dest);						
					    // Creates the destination directory and its parents if absent; the file is
					    // written to dest/fileName.
					    if(!f.exists()) f.mkdirs();
					    FileOutputStream out = new FileOutputStream(dest+"/"+fileName);
					    byte[] b = new byte[8192];
					    int n;
					    long tot = 0;
					    boolean cancelled = false;
					    max = getResponse.getEntity().getContentLength();
					    while ((n = is.read(b)) != -1) {
					            out.write(b, 0, n);
					            tot += n;
					            int prev = progress;
					            // For example, 2,500,000 of 5,000,000 bytes gives 50.
					            progress =(int) (100*tot/max);
					            // Posts only when the whole percent rises, which keeps it to about
					            // one notification update per percent.
					            if((progress-prev)>0)
					            {
						            mHandler.post(new Runnable(){
			    					    @Override
										public void run() {
											showProgress(DownloadService.this, notifId,R.drawable.logo_vert, "", "Downloading " + fileName + "...", Integer.toString(fileIdx) + " of " +
					            			Integer.toString(totalIdx) + " files", progress);
			    					}});
					            }
					            // The flag is checked after each chunk and then cleared, so a
					            // cancel stops only the current file. The partial file stays on
					            // disk and the entry is removed like a finished one.
					            if(serviceCancel)
					            {
					            	serviceCancel = false;
					            	cancelled = true;
					            	break;
					            }
					    }
					    out.close();
					    is.close();
					    // The track is recorded only if the loop ran to the end and all reported
					    // bytes arrived, or if the length was unknown.
					    if(!cancelled && (max < 0 || tot == max))
					    	addToDatabase(currTrack);
					}
					
					hideProgressLater(notifId);
					synchronized (DownloadService.class) {
						// entries were queued meanwhile: remove the finished one and shift the rest down
						if(!(tempQueueCnt==topQueue))
						{
							// Example: the thread took row 2 with tempQueueCnt 3, and two entries
							// were queued meanwhile, so topQueue is 5. Rows 3 and 4 move to rows 2
							// and 3, and topQueue becomes 4.
							for(int x = tempQueueCnt-1;x<topQueue-1;x++)
							{
								downloadQueue[x][0]=downloadQueue[x+1][0];
								downloadQueue[x][1]=downloadQueue[x+1][1];
								downloadQueue[x][2]=downloadQueue[x+1][2];
								trackQueue[x]=trackQueue[x+1];
							}
							topQueue--;
						}
						else
							topQueue--;
					}
					while(servicePaused) Thread.sleep(1000);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					// A malformed URL ends the loop for every remaining entry and stops the
					// service.
					break;
				} catch (IOException e) {
					// this entry failed (no host, no file, a network or write error): its
					// notification goes, and it is tried again or dropped
					e.printStackTrace();
					// g_notifId is the id issued last, which is the one this attempt showed.
					hideProgressLater(g_notifId);
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				
				// Reached only after an entry has left the queue, so the next entry starts with a
				// fresh retry count.
				retryCount=0;
			}
			// Runs when the queue is empty or after a break, and leads to onDestroy.
			DownloadService.this.stopSelf();
		}
		
	};
	
	protected void addToDatabase(final TrackAlbum currTrack) {
		
		TrackAlbum trackFound = dbHandler.getTrack(currTrack.IDRing);
		if(trackFound!=null)
		{
			// The stored entry's license is updated when the new purchase type is numerically
			// higher (stored "1", new "2") or when the stored license fails validation. Otherwise
			// it is left as is, and the toast below appears in every case.
			if(Integer.parseInt(trackFound.PurchaseType) < Integer.parseInt(currTrack.PurchaseType) || 
					!dbHandler.licenseValidation(trackFound))
				dbHandler.updateTrackLicense(currTrack);
		}
		else
		{
			trackFound = currTrack;
			dbHandler.addTrack(trackFound);
		}
		mOwner.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(getBaseContext(), "Track added to My Musics", Toast.LENGTH_SHORT).show();
		}});
	}

	public static void showProgress(Context c, int id, int icon, String ticker, String progressName, String text, int progressPercent) {
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		
		PendingIntent contentIntent =
			PendingIntent.getActivity(c,0, null, 0);
		
		
		RemoteViews nmView = new RemoteViews (c.getPackageName(),R.layout.progress_item);
		nmView.setTextViewText(R.id.downloadingTxt, progressName);
		nmView.setTextViewText(R.id.totalFilesTxt, text);
		// A value of -1 makes the bar indeterminate; any other value is read out of 100.
		nmView.setProgressBar(R.id.progress_horizontal, 100, progressPercent, progressPercent == -1);
		
		Notification notif = new Notification();
		notif.tickerText = ticker;
		notif.icon = icon;
		notif.contentView = nmView;
		notif.contentIntent = contentIntent;
		
		nm.notify(id, notif);
	}
	
	static int g_notifId = -1;
	public static int getNextNotificationId()
	{
		// While the stored value is below NOTIF_ID_BASE, the call returns NOTIF_ID_BASE. Otherwise
		// it returns the next integer, so each download attempt gets its own notification.
		g_notifId = (g_notifId < Constants.NOTIF_ID_BASE) ? Constants.NOTIF_ID_BASE : ++g_notifId;
		return g_notifId;
	}
	
	// Hides the notification after the progress updates that are already posted, which would show it again.
	private void hideProgressLater(final int id) {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				hideProgress(DownloadService.this, id);
		}});
	}
	
	public static void hideProgress(Context c, int id) {
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		dbHandler = new DBHandler(this);
		// Created on the thread that runs onCreate, the main thread, so the runnables posted to it
		// run there.
		mHandler = new Handler();
		// Each service instance has its own thread object, so a new service after stopSelf starts
		// a fresh thread.
		mDownloadThread.start();
	}

	@Override
	public void onDestroy() {
		
		 serviceStarted = false;
		 fileIdx = 0; totalIdx =0;
		 dbHandler.closeDatabase();
		 super.onDestroy();
	}
}
