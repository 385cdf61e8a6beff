/*
 * Fetches a preview into a temporary cache file on a background thread, then plays that file, and
 * shows both stages on the row's one progress bar. startStreaming resets the bar and starts the
 * fetch thread. fetch posts fetch percentages through the handler, and on success startMediaPlayer
 * runs on the handler's thread, where updatePlayProgress repeats while the track plays. The
 * volatile interrupted flag is shared by both threads: interrupt sets it, and the fetch loop,
 * startMediaPlayer and the error path each check it so that nothing resumes after a stop.
 */
package com.garsalia.smartmusik.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garsalia.smartmusik.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Plays a track preview in its row: fetches the preview in the background, then plays it with
 * MediaPlayer. The row's progress bar shows how much has been fetched (secondary progress) and
 * how much has been played.
 */
public class StreamingMediaPlayer {

	private final Context context;
	private final ProgressBar progressBar;
	/**
	 * Bound to the looper of the thread that builds this object, so every posted runnable,
	 * including the fetch thread's updates, runs on that thread.
	 */
	private final Handler handler = new Handler();
	private MediaPlayer mediaPlayer;
	private File bufferedFile;
	/**
	 * Written by interrupt and read by the fetch thread, hence volatile; nothing here sets it back
	 * to false, so one instance plays at most one preview.
	 */
	private volatile boolean interrupted = false;
	private long mediaLengthInKb;
	private long mediaLengthInSeconds;

	/**
	 * Reposts itself every second only while the player is playing, so it ends by itself after
	 * completion or release. It uses the player's duration and falls back to the expected seconds:
	 * at 5000 ms of a 20000 ms track it sets 5000 * 100 / 20000 = 25.
	 */
	private final Runnable updatePlayProgress = new Runnable() {
		public void run() {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				long length = mediaPlayer.getDuration() > 0 ? mediaPlayer.getDuration() : mediaLengthInSeconds * 1000;
				progressBar.setProgress((int) Math.min(100, mediaPlayer.getCurrentPosition() * 100L / length));
				handler.postDelayed(this, 1000);
			}
		}
	};

	public StreamingMediaPlayer(Context context, LinearLayout trackLayout) {
		this.context = context;
		this.progressBar = (ProgressBar) trackLayout.findViewById(R.id.progressBar);
	}

	/**
	 * Starts fetching the preview; it plays once fetched.
	 * @param mediaUrl http address of the preview
	 * @param mediaLengthInKb expected size, for the fetch progress
	 * @param mediaLengthInSeconds expected length, for the play progress when the player knows none
	 */
	public void startStreaming(final String mediaUrl, long mediaLengthInKb, long mediaLengthInSeconds) throws IOException {
		this.mediaLengthInKb = mediaLengthInKb;
		this.mediaLengthInSeconds = mediaLengthInSeconds;
		// Each call makes a new temp file in the cache directory, and interrupt deletes it.
		bufferedFile = File.createTempFile("preview", ".dat", context.getCacheDir());
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar.setSecondaryProgress(0);
		showTrackProgress(true);

		new Thread(new Runnable() {
			public void run() {
				try {
					fetch(mediaUrl);
					handler.post(new Runnable() {
						public void run() {
							startMediaPlayer();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							// Once the preview has been stopped, no message is shown and the bar
							// is left alone.
							if (!interrupted) {
								Toast.makeText(context, "Preview not available", Toast.LENGTH_SHORT).show();
								showTrackProgress(false);
							}
						}
					});
				}
			}
		}).start();
	}

	private void fetch(String mediaUrl) throws IOException {
		InputStream in = new URL(mediaUrl).openConnection().getInputStream();
		OutputStream out = new FileOutputStream(bufferedFile);
		try {
			byte[] buffer = new byte[16384];
			long total = 0;
			int len;
			// The flag is checked before each read, so a stop ends the loop after at most one more
			// 16 KB block; the loop then returns normally, and startMediaPlayer returns early on
			// the flag.
			while (!interrupted && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				total += len;
				// The expected size is turned into bytes with a floor of 1, so a size of 0 cannot
				// divide by zero. For example, 16384 bytes of 156 KB (159744 bytes) gives 10, and
				// any overshoot is capped at 100.
				final int percent = (int) Math.min(100, total * 100 / Math.max(1, mediaLengthInKb * 1024));
				handler.post(new Runnable() {
					public void run() {
						progressBar.setSecondaryProgress(percent);
					}
				});
			}
		} finally {
			// Both streams close on success, on failure and on a stop, so the file is closed
			// before the player opens it.
			in.close();
			out.close();
		}
	}

	private void startMediaPlayer() {
		// A stop can arrive between the end of the fetch and the moment this post runs.
		if (interrupted) {
			return;
		}
		try {
			// The fetch has ended even if fewer bytes came than expected, so the fetch part of the
			// bar is filled.
			progressBar.setSecondaryProgress(100);
			mediaPlayer = new MediaPlayer();
			// At the end of the track the player is released, the file is deleted and the bar is
			// hidden.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					interrupt();
					showTrackProgress(false);
				}
			});
			mediaPlayer.setDataSource(bufferedFile.getAbsolutePath());
			// Prepares synchronously, reading only the local file that fetch wrote.
			mediaPlayer.prepare();
			mediaPlayer.start();
			handler.post(updatePlayProgress);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "Preview not available", Toast.LENGTH_SHORT).show();
			interrupt();
			showTrackProgress(false);
		}
	}

	/** Stops the fetch and the playback. */
	public void interrupt() {
		interrupted = true;
		// Pending repeats are removed before release so that updatePlayProgress does not run
		// against a player that is going away.
		handler.removeCallbacks(updatePlayProgress);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Null only if startStreaming has never run.
		if (bufferedFile != null) {
			bufferedFile.delete();
		}
	}

	public void showTrackProgress(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
