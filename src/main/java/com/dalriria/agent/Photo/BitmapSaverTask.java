/*
 * Resizes the image at the first given path in place, in the background, to the bounds given at
 * construction.
 */
package com.dalriria.agent.Photo;

import android.os.AsyncTask;

public final class BitmapSaverTask extends AsyncTask<String, Void, Void> {
    private int reqWidth;
    private int reqHeight;

    BitmapSaverTask(int reqWidth, int reqHeight) {
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    @Override
    protected final Void doInBackground(String... urls) {
        BitmapStatic.ResizeImageFile(urls[0], urls[0], reqWidth, reqHeight, false);
        return null;
    }
}
