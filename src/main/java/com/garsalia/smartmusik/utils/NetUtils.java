/*
 * Album art is fetched off the main thread: the code first looks for a per-album JPEG in the app's
 * private files, and otherwise downloads the image and saves it there. The bitmap, or a default
 * drawable when none was obtained, is handed to the ImageView through post. A separate helper
 * returns the media cache directory path from Constants, creating the directory on demand.
 */
package com.garsalia.smartmusik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.garsalia.smartmusik.Constants;
import com.garsalia.smartmusik.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NetUtils
{
    // Loads the cached album art, or downloads and caches it, then shows it on the UI thread
    public static void getAlbumArt(final Context context, final ImageView imageView, final String imageUrl, final String albumId) {

        // Each call starts its own thread and returns at once; the result reaches the caller only
        // through the view.
        new Thread(new Runnable() {
            public void run() {

                Bitmap bmp = null;
                try {
                    // The album id keys the cache, e.g. id 42 reads "AlbumId-42.jpg"; a missing
                    // file raises FileNotFoundException, an IOException, which sends control to
                    // the download branch.
                    FileInputStream fis = context.openFileInput("AlbumId-" + albumId + ".jpg");
                    bmp = BitmapFactory.decodeStream(fis, null, null);
                    fis.close();
                } catch (IOException e) {
                    try {
                        URL url = new URL(imageUrl);
                        URLConnection uc = url.openConnection();
                        InputStream is = (InputStream) uc.getContent();
                        bmp = BitmapFactory.decodeStream(is);
                        FileOutputStream fos = context.openFileOutput("AlbumId-" + albumId + ".jpg", Context.MODE_PRIVATE);
                        // The download is re-encoded as JPEG at quality 50 before saving, so later
                        // cache hits decode this lossy copy rather than the downloaded bytes.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                        is.close();
                        fos.close();
                    } catch (Exception e2) {

                    }
                } finally {
                    // The bitmap is copied into a final local because the anonymous Runnable
                    // cannot capture bmp, which is reassigned.
                    final Bitmap albumArt = bmp;
                    // post runs the update on the view's UI thread, since the view must not be
                    // changed from this worker thread.
                    imageView.post(new Runnable() {
                        public void run() {
                            if(albumArt != null)
                                imageView.setImageBitmap(albumArt);
                            else
                                imageView.setImageResource(R.drawable.default_art);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The directory and any missing parents are created before returning; the mkdirs result is not
     * checked, so the path comes back even if creation failed.
     */
    private static String getCacheDir() {

        String cacheDir = Constants.MEDIA_CACHE_DIR;

        File destDir = new File(cacheDir);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        return cacheDir;
    }
    
    
}
