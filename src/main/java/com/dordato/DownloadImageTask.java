package com.dordato;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads one image URL into an ImageView, caching the raw bytes in the app cache dir under the
 * URL's hashCode. A null ImageView only warms the cache.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    Context mContext;

    public DownloadImageTask(Context context, ImageView bmImage) {
        this.bmImage = bmImage;
        mContext = context;
    }

    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        System.out.println("urldisplay == " + urldisplay);
        Bitmap bitmap = null;
        InputStream in = null;
        OutputStream out = null;

        File cacheDir = mContext.getCacheDir();
        cacheDir.mkdir();
        // Two URLs with equal hashCode share one cache file, so one can show the other's image.
        File f = new File(cacheDir, urldisplay.hashCode() + "");

        try {
            // Download into the cache file once, then always decode from the cached copy
            if (!f.exists()) {
                // The bytes go to a temporary file that takes the cache name only when complete.
                File part = new File(cacheDir, f.getName() + ".part");
                in = new URL(urldisplay).openStream();
                out = new FileOutputStream(part);
                byte[] tmp = new byte[8096];

                while (true) {
                    int len = in.read(tmp);
                    if (len == -1) {
                        break;
                    }
                    out.write(tmp, 0, len);
                }

                out.flush();
                in.close();
                part.renameTo(f);
            }

            in = new FileInputStream(f);
            // Returns null when the bytes are not a decodable image; onPostExecute then clears the
            // view.
            bitmap = BitmapFactory.decodeStream(in);

        } catch (Exception e) {
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
            // Deleting on failure keeps an unreadable cache file from being treated as cached next
            // time, since only existence is checked.
            f.delete();
        } finally {
            IoUtils.closeSilently(in);
            IoUtils.closeSilently(out);
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        if (bmImage != null) {
            bmImage.setImageBitmap(result);
        }
    }
}
