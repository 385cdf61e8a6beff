/*
 * Plays the app's stored tracks in a background Android service that activities drive through
 * static methods and fields. play records the caller and track, then either starts the service,
 * whose onCreate loads the playlist and begins playback, or reloads and restarts the running one.
 * startPlaying checks the track's license, startDecoding writes a decoded copy of the file into
 * the cache directory on a worker thread, and startMediaPlayer then plays that copy on the UI
 * thread. A Handler reruns mUpdateProgressTask every second to move the on-screen time, the seek
 * bar and a progress notification. A phone-state listener pauses playback while a call rings and
 * resumes it when the line goes idle.
 */
package com.garsalia.smartmusik.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garsalia.smartmusik.Constants;
import com.garsalia.smartmusik.R;
import com.garsalia.smartmusik.api.entity.TrackAlbum;
import com.garsalia.smartmusik.data.DBHandler;
import com.garsalia.smartmusik.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayerService extends Service
{
	public static DBHandler dbHandler;
	/**
	 * Cache-directory file that holds the decoded audio; each decode deletes and rewrites it, and
	 * the next MediaPlayer reads from it.
	 */
	private static File bufferedFile;
	/**
	 * Activity used as the context for views, toasts, notifications and service start and stop, so
	 * play or validate must set it before the service is created.
	 */
	public static Activity mOwner;
	public static boolean serviceStarted = false;
	/**
	 * Set by the phone listener when it pauses a ringing call's playback; read on idle to resume,
	 * and cleared by the progress task once the button is checked again.
	 */
	public static boolean isPlaying = false;
	public static List<HashMap<String, String>> mPlayList;
	//---playlist index
	public static int mPlaylistIdx;
	//---track index
	public static int mTrackIdx;
	//---playlist : 1 - all tracks : 0
	public static int mPlayType;
	public static MediaPlayer mediaPlayer;
	/**
	 * A single id is reused, so each notify replaces the previous progress notification rather
	 * than adding another.
	 */
	public static int NOTIFICATION_ID = 7110;
	public long mediaLengthInKb;
	public static long mediaLengthInSeconds;
	/** Track info and layout */
	static LinearLayout mCurrTrackLayout;
	static TextView mTrackInfoTxt, mTotalTimeTxt, mCurrTimeTxt;
	static SeekBar mTrackProgress;
	static ToggleButton mPlaybackBtn;
	/** Time scrubber updater */
	private static Handler mHandler;
	private static Thread mThread = null;
	/** Counts the decodes asked for: only the latest one starts its player. */
	private static int mDecodeCount = 0;
	private MyPhoneStateListener mPhoneListener;
	/** Updates the time indicator */
	private static Runnable mUpdateProgressTask = new Runnable()
	{
		// Percent example: position 45000 ms of a 180000 ms track gives 45000 * 100 / 180000 = 25.
		// While playing it reposts itself after 1000 ms; once playback stops it unchecks the
		// button and removes the notification, which ends the loop.
		public void run()
		{
			if (mediaPlayer != null)
			{
				Time t = new Time();
				t.set(mediaPlayer.getCurrentPosition());
				mCurrTimeTxt.setText(t.format("%M:%S"));
				mTrackProgress.setProgress(mediaPlayer.getCurrentPosition());
				int percentComplete = (int)(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
				showProgress(NOTIFICATION_ID, "Now Playing..", percentComplete);
			}

			if (mediaPlayer.isPlaying())
			{
				if (isPlaying)
				{
					mPlaybackBtn.setChecked(true);
					isPlaying = false;
				}

				mHandler.postDelayed(mUpdateProgressTask, 1000);
			}
			else
			{
				//---for UI side when not playing
				mPlaybackBtn.setChecked(false);
				hideProgress(mOwner, NOTIFICATION_ID);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * The service is started only on the first call; onCreate reads the index fields set here, so
	 * they must be stored before startService.
	 */
	public static void play(Activity owner, int playType, int trackIdx, int playlistIdx)
	{
		mOwner = owner;

		mTrackIdx = trackIdx;
		mPlaylistIdx = playlistIdx;
		mPlayType = playType;

		if (!serviceStarted)
		{
			Intent genPlayer = new Intent(owner, PlayerService.class);
			owner.startService(genPlayer);
		}
		else
			resetPlayer();
	}

	/**
	 * Binds the player to a new activity; clearing the cached layout makes initPlayerTask look the
	 * views up again in that activity.
	 */
	public static void validate(Activity owner)
	{
		mOwner = owner;
		mCurrTrackLayout = null;
		initPlayerTask();
	}

	public static void pause()
	{
		if (serviceStarted && mediaPlayer != null)
		{
			mediaPlayer.pause();
			hideProgress(mOwner, NOTIFICATION_ID);
		}
	}

	public static void resume()
	{
		if (serviceStarted && mediaPlayer != null)
		{
			mediaPlayer.start();
			mHandler.postDelayed(mUpdateProgressTask, 1000);
		}
	}

	/**
	 * Reloads the playlist because the play type or playlist index may have changed, then stops
	 * the current player and plays the new track; the completion listener is cleared first so that
	 * stopping does not advance to the next track.
	 */
	public static void resetPlayer()
	{
		if (serviceStarted)
		{
			initPlaylist();

			if (mediaPlayer != null)
			{
				mHandler.removeCallbacks(mUpdateProgressTask);
				mediaPlayer.stop();
				mediaPlayer.reset();
				//---stop for now then get the track preview
				mediaPlayer.setOnCompletionListener(null);

				//---play the selected track
				startPlaying();
			}
		}
	}

	/**
	 * Each input byte has keyChar subtracted, then is XORed with the complement of key shifted
	 * right by a running byte count (subtraction binds tighter than ^). The count carries over
	 * between 4096-byte reads, so the result does not depend on how the stream is chunked; Java
	 * uses only the low five bits of an int shift count, so the shift pattern repeats every 32
	 * bytes.
	 */
	public static void decodeStream(String filePath) throws IOException
	{
		int key = 1612;

		char keyChar = 88;

		int clen = 0;

		File hiddenFile = new File(filePath);

		FileInputStream hiddenInStream = new FileInputStream(hiddenFile);

		bufferedFile = new File(mOwner.getCacheDir(), Constants.BUFFER_FILE);
		if (bufferedFile.exists())
		{
			bufferedFile.delete();
		}

		FileOutputStream bufferedOutStream = new FileOutputStream(bufferedFile);

		byte[] buffer = new byte[4096];
		int len;

		while ((len = hiddenInStream.read(buffer)) != -1)
		{
			for (int i = 0; i < len; i++)
			{
				int keyVal = (key >> clen);
				buffer[i] = (byte)(buffer[i] - keyChar ^ ~keyVal);
				clen++;
			}
			bufferedOutStream.write(buffer, 0, len);
		}

		buffer = null;

		hiddenInStream.close();
		bufferedOutStream.close();
	}

	/**
	 * Runs on the UI thread. The new player is prepared before the old one is released, and a
	 * failure to open the file leaves the old player in place and stops the service.
	 */
	private static void startMediaPlayer()
	{
		try
		{
			MediaPlayer replaced = mediaPlayer;
			mediaPlayer = createMediaPlayer(bufferedFile);
			//---the player it replaces is done with
			if (replaced != null)
				replaced.release();
			mediaPlayer.start();

			mOwner.runOnUiThread(new Runnable()
			{
				public void run()
				{
					initPlayerTask();
				}
			});
		}
		catch (IOException e)
		{
			e.printStackTrace();
			showFileError();
		}
	}

	private static void showFileError()
	{
		Toast.makeText(mOwner, "File not found or corrupt", Toast.LENGTH_SHORT).show();
		resetLayout();
		stopService();
	}

	/**
	 * Any exception here is swallowed, for example a null mediaPlayer when validate runs before
	 * the first decode finishes, so the views are simply left as they were.
	 */
	private static void initPlayerTask()
	{
		if (mCurrTrackLayout == null)
		{
			mCurrTrackLayout = (LinearLayout)mOwner.findViewById(R.id.currTrackLayout);
			mTrackInfoTxt = (TextView)mCurrTrackLayout.findViewById(R.id.musicTitleTxt);
			mTotalTimeTxt = (TextView)mCurrTrackLayout.findViewById(R.id.totalTimeTxt);
			mCurrTimeTxt = (TextView)mCurrTrackLayout.findViewById(R.id.currTimeTxt);
			mTrackProgress = (SeekBar)mCurrTrackLayout.findViewById(R.id.musicProgressBar);
			mPlaybackBtn = (ToggleButton)mCurrTrackLayout.findViewById(R.id.playbackBtn);
		}

		try
		{
			Time t = new Time();
			// Time.set with a millisecond count formatted as %M:%S shows minutes and seconds, e.g.
			// 185000 ms gives 03:05.
			t.set(mediaPlayer.getDuration());

			mTotalTimeTxt.setText(t.format("%M:%S"));

			mTrackProgress.setMax(mediaPlayer.getDuration());

			mTrackProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{

				}

				// Dragging pauses the updates so the task does not overwrite the thumb; on release
				// the player seeks to the chosen millisecond, restarts and the updates resume.
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					mHandler.removeCallbacks(mUpdateProgressTask);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					mediaPlayer.seekTo(seekBar.getProgress());
					mediaPlayer.start();
					mHandler.post(mUpdateProgressTask);
				}
			});

			mTrackInfoTxt.setText(mPlayList.get(mTrackIdx).get("Song") + " - " + mPlayList.get(mTrackIdx).get("Artist"));
			mPlaybackBtn.setChecked(true);
			mHandler.post(mUpdateProgressTask);
		}
		catch (Exception e)
		{
			//---just ignore for now
			e.printStackTrace();
		}
	}

	private static MediaPlayer createMediaPlayer(File mediaFile) throws IOException
	{
		MediaPlayer mPlayer = new MediaPlayer();

		// Returning false from onError makes MediaPlayer also call the completion listener, so an
		// error moves on to the next track or stops the service.
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				Log.e(getClass().getName(), "Error in MediaPlayer: (" + what + ") with extra (" + extra + ")");
				return false;
			}
		});

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				hideProgress(mOwner, NOTIFICATION_ID);
				// Playlist mode (1) advances and wraps around; all-tracks mode (0) plays a single
				// track and then stops the service.
				if (mPlayType == 1)
					playNext();
				else
				{
					//---no more track to play
					mPlaybackBtn.setChecked(false);
					stopService();
				}
			}
		});

		// MediaPlayer keeps its own reference to the descriptor, so closing the stream right after
		// setDataSource is allowed; prepare is synchronous and runs on the calling thread.
		FileInputStream fis = new FileInputStream(mediaFile);
		mPlayer.setDataSource(fis.getFD());
		fis.close();

		mPlayer.prepare();

		return mPlayer;
	}

	public static void stopService()
	{
		Intent intent = new Intent(mOwner, PlayerService.class);
		mOwner.stopService(intent);
	}

	/**
	 * Each request takes a new sequence number. Decodes are serialized on the class lock because
	 * they all write the same cache file. Example: two quick selections get 1 and 2; when decode 1
	 * finishes the count is already 2, so only decode 2 starts a player. Earlier threads keep
	 * running and their results are discarded this way.
	 */
	public static void startDecoding(final String filePath, long mediaLengthInKb, long mediaLengthInSeconds) throws IOException
	{
		//---decodes off the UI thread, one file at a time; the player starts on the UI thread
		final int decode = ++mDecodeCount;
		Runnable r = new Runnable()
		{
			public void run()
			{
				try
				{
					synchronized (PlayerService.class)
					{
						decodeStream(filePath);
					}
					mOwner.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (decode == mDecodeCount && serviceStarted)
								startMediaPlayer();
						}
					});
				}
				catch (IOException e)
				{
					mOwner.runOnUiThread(new Runnable()
					{
						public void run()
						{
							showFileError();
						}
					});
				}
			}
		};

		if (mThread != null)
			mThread = null;

		mThread = new Thread(r);
		mThread.start();
	}

	/**
	 * Builds one string map per track from the database, with a one-line TrackInfo summary.
	 * Example: genre Pop, empty label and year 2010 give calcSize's text + " | Pop | 2010". A
	 * non-numeric FileSize throws NumberFormatException from parseLong.
	 */
	protected static void initPlaylist()
	{
		dbHandler = new DBHandler(mOwner);
		List<TrackAlbum> tracks;

		if (mPlayType == 1)
			tracks = dbHandler.getPlaylist(mPlaylistIdx + "");
		else
			tracks = dbHandler.getTracks();

		mPlayList = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < tracks.size(); i++)
		{
			HashMap<String, String> track = new HashMap<String, String>();

			track.put("TrackId", tracks.get(i).ID);
			track.put("IdRing", tracks.get(i).IDRing);
			track.put("Song", tracks.get(i).Song);
			track.put("Artist", tracks.get(i).Artist);
			track.put("Publisher", tracks.get(i).Publisher);
			track.put("FileSize", tracks.get(i).FileSize);
			track.put("Preview", tracks.get(i).Preview);
			track.put("AlbumArt", tracks.get(i).AlbumArt);
			track.put("AlbumName", tracks.get(i).Album);
			track.put("ValidUntilDate", tracks.get(i).ValidUntilDate);
			track.put("PurchaseType", tracks.get(i).PurchaseType);

			String year = tracks.get(i).Year;
			String genre = tracks.get(i).Genre;
			String label = tracks.get(i).Publisher;

			track.put("Year", year);
			track.put("Genre", genre);
			track.put("Label", tracks.get(i).Publisher);

			String summary = "";
			String separator = " | ";

			String trackFileSize = FileUtils.calcSize(Long.parseLong(tracks.get(i).FileSize));

			if (!TextUtils.isEmpty(trackFileSize))
				summary += trackFileSize;

			if (!TextUtils.isEmpty(genre))
				summary += separator + genre;

			if (!TextUtils.isEmpty(label))
				summary += separator + label;

			if (!TextUtils.isEmpty(year))
				summary += separator + year;

			track.put("TrackInfo", summary);

			mPlayList.add(track);
		}

		dbHandler.closeDatabase();
		dbHandler = null;
	}

	/**
	 * Only three outcomes matter: time 0 (type 1 or any unlisted type) asks the database for a
	 * subscription, time 1 (type 5) always grants, and any other value grants only while
	 * ValidUntilDate is later than the current time in milliseconds. Non-numeric ValidUntilDate or
	 * PurchaseType strings throw NumberFormatException, which startPlaying does not catch.
	 */
	protected static boolean licenseValidation(HashMap<String, String> tracks)
	{
		boolean accessGranted = false;

		long time = 0;
		long currDate = System.currentTimeMillis();

		long lastPayment = Long.parseLong(tracks.get("ValidUntilDate"));
		int payType = Integer.parseInt(tracks.get("PurchaseType"));

		if (payType == 2)
			time = 604800000;   //---already in mill(ms)
		else if (payType == 3)
			time = 1209600000;  //---already in mill(ms)
		else if (payType == 4)
			time = 2592000000l; //---already in mill(ms)
		else if (payType == 5)
			time = 1;           //---skip validation
		else if (payType == 1)
			time = 0;           //---check subscription

		if (time == 0)
		{
			if (dbHandler == null)
				dbHandler = new DBHandler(mOwner);

			accessGranted = dbHandler.checkSubscription();

			dbHandler.closeDatabase();
			dbHandler = null;
		}
		else if (time == 1)
			accessGranted = true;
		else
		{
			if (lastPayment > currDate)
				accessGranted = true;
		}

		return accessGranted;
	}

	/**
	 * Preview holds the path of the stored file that startDecoding reads. FileSize is converted to
	 * kilobytes, e.g. 5242880 becomes 5120.
	 */
	protected static void startPlaying()
	{
		try
		{
			HashMap<String, String> mTrack = mPlayList.get(mTrackIdx);

			String previewUrl = mTrack.get("Preview");
			String articleTitle = mTrack.get("Song");
			//---FileSize
			long iFileSize = Long.parseLong(mTrack.get("FileSize")) / 1024;

			if (licenseValidation(mTrack))
			{
				//---with callback to start the player
				startDecoding(previewUrl, iFileSize, 0);
			}
			else
			{
				try
				{
					// The toast and layout reset are posted to the UI thread because this can run
					// from the service's onCreate or from a completion callback.
					mOwner.runOnUiThread(new Runnable()
					{
						public void run()
						{
							Toast.makeText(mOwner, "Song has expired, please renew license or subscribe", Toast.LENGTH_SHORT).show();
							resetLayout();
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				//---no access
				stopService();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Index wraps to the first track after the last, e.g. with three tracks 2 becomes 3, which is
	 * reset to 0.
	 */
	protected static void playNext()
	{
		mTrackIdx++;

		if (mTrackIdx == mPlayList.size())
			mTrackIdx = 0;

		if (mediaPlayer != null)
		{
			mHandler.removeCallbacks(mUpdateProgressTask);
			mediaPlayer.stop();
			mediaPlayer.reset();
		}

		startPlaying();
	}

	/**
	 * Rebuilt and re-posted on every progress tick; a percentProgress of -1 shows the bar as
	 * indeterminate. Tapping the notification opens a new instance of the owner's activity class.
	 */
	public static void showProgress(int notifId, String message, int percentProgress)
	{
		NotificationManager nm = (NotificationManager) mOwner.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(mOwner, mOwner.getClass());
		PendingIntent contentIntent = PendingIntent.getActivity(mOwner, 0, intent, 0);

		RemoteViews nmView = new RemoteViews(mOwner.getPackageName(), R.layout.playing_item);
		nmView.setTextViewText(R.id.musicTitleTxt, mPlayList.get(mTrackIdx).get("Song"));
		nmView.setTextViewText(R.id.artistNameTxt, mPlayList.get(mTrackIdx).get("Artist"));
		nmView.setTextViewText(R.id.infoTxt, mPlayList.get(mTrackIdx).get("TrackInfo"));
		nmView.setProgressBar(R.id.progressBar, 100, percentProgress, (percentProgress == -1));

		Notification notif = new Notification();
		notif.tickerText = message;
		notif.icon = R.drawable.play_quickmenu;
		notif.contentView = nmView;
		notif.contentIntent = contentIntent;

		nm.notify(notifId, notif);
	}

	public static void hideProgress(Context ctx, int notificationId)
	{
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationId);
	}

	/**
	 * The Handler is created here, so it runs on the service's main thread; the telephony listener
	 * is registered before playback starts so that a ringing call during the first track is
	 * handled.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		serviceStarted = true;
		mHandler = new Handler();

		TelephonyManager t = (TelephonyManager)mOwner.getSystemService(Context.TELEPHONY_SERVICE);
		//---Check for state--//
		mPhoneListener = new MyPhoneStateListener();
		t.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		initPlaylist();
		startPlaying();
	}

	public static void resetLayout()
	{
		if (mCurrTrackLayout != null)
		{
			mTrackInfoTxt.setText("Select a track to play");
			mTotalTimeTxt.setText("00:00");
			mCurrTimeTxt.setText("00:00");
			mTrackProgress.setProgress(0);
			mPlaybackBtn.setChecked(false);
		}
	}

	/**
	 * Clears serviceStarted first so that pending decode callbacks and pause or resume no longer
	 * touch the player, then stops the progress loop, releases the player and drops the cached
	 * views.
	 */
	@Override
	public void onDestroy()
	{
		if (dbHandler != null)
			dbHandler.closeDatabase();

		serviceStarted = false;
		((TelephonyManager)mOwner.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);

		mHandler.removeCallbacks(mUpdateProgressTask);
		mHandler = null;
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = null;
		mCurrTrackLayout = null;

		super.onDestroy();
	}

	/**
	 * Ringing pauses and remembers that playback was active; the return to idle resumes only in
	 * that case. Off-hook makes no change, so a call answered after ringing stays paused.
	 */
	public class MyPhoneStateListener extends PhoneStateListener
	{
		public void onCallStateChanged(int state, String incomingNumber)
		{
			switch (state)
			{
				case TelephonyManager.CALL_STATE_IDLE:
					if (isPlaying)
						resume();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					if (mediaPlayer != null && mediaPlayer.isPlaying())
					{
						isPlaying = true;
						pause();
					}
					break;
				default:
					break;
			}
		}
	}
}
