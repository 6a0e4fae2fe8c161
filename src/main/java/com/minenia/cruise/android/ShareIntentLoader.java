/*
 * Background loader that gets an image ready to share. It loads a local file or a web image,
 * scales it with a library helper using 480-pixel limits and writes it as a JPEG to a fixed file
 * in the save directory. It then returns the caller's bundle with that file path added. It returns
 * null when no image path was given or when loading or writing fails.
 */
package com.minenia.cruise.android;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evrofen.lib.base.MediaUtils326;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareIntentLoader extends AsyncTaskLoader<Bundle> {

    /**
     * Bundle keys shared with callers; this class reads only the path and save-dir keys and writes
     * the uri key.
     */
    static final String KEY_DIALOG_TITLE = "dialogTitle";
    static final String KEY_TITLE = "title";
    static final String KEY_LINK = "link";
    static final String KEY_TEXT = "text";
    static final String KEY_SAVE_DIR = "savedir";
    static final String KEY_IMAGE_URI = "uri";
    static final String KEY_IMAGE_PATH = "path";
    static final String KEY_IMAGE_NET = "net";

    private Bundle mBundle;

    private ImageLoader mImageLoader;
    private String mPath;
    private String mSaveDir;
    /**
     * Width and height limit passed to both scaling helpers.
     */
    private static final int SHORT_PX = 480;
    /**
     * One fixed name, so each load overwrites the previous share image.
     */
    private static final String SHARE_TMP_FILE = "cruise_share.jpg";

    public ShareIntentLoader(Context context, Bundle params) {
        super(context);
        mBundle = params;
        if (params != null) {
            mPath = params.getString(KEY_IMAGE_PATH);
            // With no save dir given, the app's external pictures directory is used.
            mSaveDir = params.getString(KEY_SAVE_DIR, context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
            mImageLoader = ImageLoader.getInstance();
        }
    }

    @Override
    public Bundle loadInBackground() {
        // Also covers a null params bundle, since mPath then stays null.
        if (TextUtils.isEmpty(mPath)) {
            return null;
        }

        String finalPath = mSaveDir + File.separator + SHARE_TMP_FILE;
        // The path goes into the bundle before the write, but the bundle is returned only if the
        // write succeeds.
        mBundle.putString(KEY_IMAGE_URI, finalPath);

        Bitmap bm;
        // Any path containing "http" is fetched synchronously through the image loader on this
        // background thread; other paths are decoded from disk.
        if (mPath.indexOf("http") < 0)
            bm = MediaUtils326.fitLoadBitmap(mPath, SHORT_PX, SHORT_PX, 1, false, false);
        else
            bm = MediaUtils326.fitBitmap(mImageLoader.loadImageSync(mPath),
                            SHORT_PX, SHORT_PX, 1, false);

        if (bm == null)
            return null;

        FileOutputStream fos = null;
        // True only once the JPEG is written, flushed and closed; a failed write may leave it cut short.
        boolean saved = false;
        try {
            fos = new FileOutputStream(finalPath);
            // compress returns false when encoding or writing fails, which makes the loader return
            // null.
            saved = bm.compress(Bitmap.CompressFormat.JPEG, 95, fos);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                saved = false;
            }
            // Recycled on every path after the write, since the bitmap is only needed to produce
            // the file.
            if (bm != null)
                bm.recycle();
        }

        return saved ? mBundle : null;
    }
}
