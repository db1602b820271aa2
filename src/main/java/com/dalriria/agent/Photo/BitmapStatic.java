/*
 * Shared photo helper: it resolves and creates the photo folders, sizes icons and images to the
 * screen, rewrites JPEG files on disk (rotation, date stamp, downscaling) and loads scaled bitmaps
 * into ImageViews off the UI thread. initPhotos must run first, because it fills the static sizes,
 * the Resources handle and the placeholder bitmaps that ResizeIconResource, ResizeSmallResource
 * and loadBitmap read. loadBitmap ties an ImageView to a BitmapWorkerTask through an AsyncDrawable
 * placeholder. A later request for the same view can then find and cancel the earlier task, and a
 * late result never replaces a newer image.
 */
package com.dalriria.agent.Photo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.dalriria.agent.MyApplication;
import com.dalriria.agent.R;
import com.dalriria.agent.mdbOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class BitmapStatic {
	
	/**
	 * Builds the agent's outgoing photo folder from three parts: the base path from preferences
	 * (the public Pictures directory by default), the photosFolder resource string, and the
	 * agent's extid padded to six digits. Returns null if the folder still cannot be created. Only
	 * the first row of agents is read, so that table must hold at least one row.
	 */
	public static final File getOutPhotosFolder(Context ctx) {
		SQLiteDatabase mdb = mdbOpenHelper.getInstance(ctx).getReadableDatabase();
		Cursor cnAgent = mdb.rawQuery("SELECT extid FROM agents", null);
		cnAgent.moveToFirst();
		short extid = cnAgent.getShort(0);
		cnAgent.close();
		// stringBuilder is a static scratch buffer, so it is cleared before each use.
		stringBuilder.setLength(0);
		// Example: extid 42 gives "00000042", and deleting the first two characters leaves
		// "000042"; extid 32767 gives "00000032767" and ends as "032767".
		stringBuilder.append("000000").append(extid);
		// оставляем последние 6 цифр
		stringBuilder.delete(0, stringBuilder.length()-6);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
		File photo_folder = new File(
				sharedPreferences.getString( ctx.getString(R.string.prefs_photo_folder),
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()),
				ctx.getString(R.string.photosFolder) + stringBuilder.toString());
		if (!photo_folder.exists()) photo_folder.mkdirs();
		
		// Second attempt when plain mkdirs failed: it loosens read/write permission on the parent,
		// retries, then sets the same permissions on the new folder; setReadable and setWritable
		// need API level 9.
		if (!photo_folder.exists() && Build.VERSION.SDK_INT>=9) {
			File parentFolder = photo_folder.getParentFile();
			if (!parentFolder.canRead()) parentFolder.setReadable(true); 
			if (!parentFolder.canWrite()) parentFolder.setWritable(true);			
			photo_folder.mkdirs();
			if (photo_folder.exists()) {
				if (!photo_folder.canRead())
					photo_folder.setReadable(true); 
				if (!photo_folder.canWrite())
					photo_folder.setWritable(true);
			}
		}			

		if (photo_folder.exists()) return photo_folder;
		else return null;
	}


	// size for Icon image
	public static int iconWidth;
	// size for Gallery image
	public static int galleryImageWidth;
	// size for FullScrean image
	public static int fullImageWidth;
	/**
	 * fullImageHeight is the screen height minus room for eight lines of main text, in pixels; it
	 * is set only by initPhotos.
	 */
	public static int fullImageHeight;	
	/**
	 * Placeholder for icon slots while a load runs, already scaled to iconWidth by initPhotos.
	 */
	public static Bitmap defaultIcon;
	public static Bitmap keyboardIcon;
	public static Bitmap galleryIcon;
	/**
	 * Set only by initPhotos; the resource decodes and the AsyncDrawable below all use it, so they
	 * need initPhotos to have run.
	 */
	private static Resources resources;
	public static Bitmap defaultSmall;
	public static File clientsPhotosFolder;
	public static File goodsPhotosFolder;
	private static final StringBuilder stringBuilder = new StringBuilder(); 
	/**
	 * Copy of the prefs_toomanyphotos setting as read by initPhotos; when true, "i" and "s"
	 * subfolders are created under goodsPhotosFolder.
	 */
	public static boolean toomanyphotos = false;
	
	/**
	 * Fills every static size and placeholder from the current display and preferences, and
	 * creates the photo folder with its goods and clients subfolders. The order of steps matters:
	 * iconWidth and galleryImageWidth must be assigned before the resource resizers that compare
	 * against them.
	 */
	public final static void initPhotos() {
        resources = MyApplication.getContext().getResources();
		int size_main = resources.getInteger(R.integer.mainTextSize);
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Example: a 1080x1920 screen with density 3 and mainTextSize 16 gives fullImageWidth 1076
        // and fullImageHeight 1920 - 8*16*3 = 1536.
        fullImageWidth = metrics.widthPixels - 4;
        fullImageHeight = (int) (metrics.heightPixels - 8 * size_main * metrics.density);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        File photo_folder = new File(
        		sharedPreferences.getString(resources.getString(R.string.prefs_photo_folder),
        				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()),
        		resources.getString(R.string.photosFolder));
        if (!photo_folder.exists()) photo_folder.mkdirs();
        
		// Same fallback as in getOutPhotosFolder: it opens up the parent folder's permissions and
		// retries mkdirs.
		if (Build.VERSION.SDK_INT>=9) {
			if (!photo_folder.exists()) {
				File parentFolder = photo_folder.getParentFile();
				if (!parentFolder.canRead()) parentFolder.setReadable(true); 
				if (!parentFolder.canWrite()) parentFolder.setWritable(true);			
				photo_folder.mkdirs();
				photo_folder.setReadable(true);
				photo_folder.setWritable(true);
			}
		}			

        goodsPhotosFolder = new File(photo_folder, resources.getString(R.string.goodsPhotosFolder));
        if (!goodsPhotosFolder.exists()) goodsPhotosFolder.mkdirs();
        // если включена настройка большого числа фотографий
        toomanyphotos = sharedPreferences.getBoolean(resources.getString(R.string.prefs_toomanyphotos), false);
        if (toomanyphotos) {
        	(new File(goodsPhotosFolder, "i")).mkdirs();
        	(new File(goodsPhotosFolder, "s")).mkdirs();
        }
        clientsPhotosFolder = new File(photo_folder, resources.getString(R.string.clientsPhotosFolder));
        if (!clientsPhotosFolder.exists()) clientsPhotosFolder.mkdirs();
        // With mainTextSize 16 and density 3 this is (32+3)*3 = 105 px, and the icons below are
        // scaled against it.
        iconWidth = (int)((2 * size_main + 3) * metrics.density);
        defaultIcon = ResizeIconResource(R.drawable.mode_nophoto);

        keyboardIcon = ResizeIconResource(R.drawable.mode_keyboard);      
        galleryIcon = ResizeIconResource(R.drawable.mode_gallery);
        
        // A third of the screen width less 6 px; 1080 gives 354. It must be set before
        // ResizeSmallResource reads it on the next line.
        galleryImageWidth = metrics.widthPixels / 3 - 6;
        defaultSmall = ResizeSmallResource(R.drawable.mode_nophoto);
	}
	
    /**
     * Copies sourceFile over destFile in 1 MiB chunks. The nested finally blocks close both
     * streams even when a read or write throws, and the exception then reaches the caller.
     */
    public static void copyFile(File sourceFile, File destFile) throws Exception {
         InputStream in = new FileInputStream(sourceFile);
         try {
         OutputStream out = new FileOutputStream(destFile);
         try {

         // Transfer bytes from in to out
         byte[] buf = new byte[1024*1024];
         int len;
         // read returns -1 at end of file; the loop also stops on a zero-byte read.
         while ((len = in.read(buf)) > 0) {
               out.write(buf, 0, len);
         }
         } finally {
         out.close();
         }
         } finally {
         in.close();
         }
    }
    /**
     * Rotates the image at imageFile by angle degrees and writes it back to the same path as JPEG
     * at quality 100. Exceptions inside the try, including one from a file that cannot be decoded,
     * are caught and ignored, so the caller gets no signal.
     */
    public static void RotateBitmap(String imageFile, int angle) {
        Bitmap source = BitmapFactory.decodeFile(imageFile);
        // setup matrix
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap;
        try {
	        int width = source.getWidth();
	        int height = source.getHeight();
	        // rotate into new bitmap
	        rotatedBitmap = Bitmap.createBitmap(source, 0,0, width, height, matrix, true);
		    // The source is recycled as soon as the rotated copy exists, so only one full-size
		    // bitmap is held during compression.
		    source.recycle();
	        // then save out the completed bitmap as jpeg
	        File file = new File(imageFile);
	        if (file.exists()) file.delete();
	        file.createNewFile();

	        OutputStream fOut = new FileOutputStream(file);
	        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
	        fOut.flush();
	        fOut.close();
	        rotatedBitmap.recycle();
        } catch (Exception e) {
        }
    }
    /**
     * Draws the current time ("dd.MM.yy HH:mm:ss") followed by currdate in red at the top-left
     * corner, then rewrites the file as JPEG at quality 100; it returns quietly if the file cannot
     * be decoded.
     */
    public static void WriteDate(String imageFile, String currdate) {
        Bitmap source = BitmapFactory.decodeFile(imageFile);
        if (source == null) return;
        // decodeFile gives an immutable bitmap, and Canvas needs a mutable one, so a mutable
        // ARGB_8888 copy is made.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        source.recycle();
        // Text size is about 1/50 of the width, rounded down to an even number and clamped to
        // 10..40: width 1000 gives 20, width 4032 gives 80 and is cut to 40, width 300 gives 6 and
        // is raised to 10.
        int size = (bitmap.getWidth()/50)/2*2;
        if (size>40) size=40;
        else if (size<10) size=10;
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTextSize(size);
        // The baseline sits at y = size, so the text starts at about the top edge.
        canvas.drawText((new SimpleDateFormat("dd.MM.yy HH:mm:ss")).format(new Date())+" "+currdate, 0, size, paint);
        if (bitmap==null) return;
        try {
	        File file = new File(imageFile);
	        if (file.exists()) file.delete();
	        file.createNewFile();
	        OutputStream fOut = new FileOutputStream(file);
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
	        fOut.flush();
	        fOut.close();
	        bitmap.recycle();
        } catch (Exception e) {
        }
    }
    /**
     * Writes a downscaled JPEG of from to to. It skips writing only when from and to are the same
     * path and the image fits, or is less than 1% over. When the paths differ, the file is always
     * written, even if no scaling is needed, because ratios below 1 give inSampleSize 1.
     */
    public static void ResizeImageFile(String from, String to, int i_width, int i_height, boolean crop) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(from, options);
        if (options.outWidth<=i_width && options.outHeight<=i_height && from.equals(to)) return;
        
        float widthRatio = (float)options.outWidth / (float)i_width;
	    float heightRatio = (float)options.outHeight / (float)i_height;

		 if (widthRatio<1.01 && heightRatio<1.01
				 && from.equals(to)) return;

	    try {
	    	Bitmap bitmap = ResizeBitmap(from, i_width, i_height, widthRatio, heightRatio, crop);
	        if (bitmap==null) return;
	        File file = new File(to);
	        if (file.exists()) file.delete();
	        file.createNewFile();
	        OutputStream fOut = new FileOutputStream(file);
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
	        fOut.flush();
	        fOut.close();
	        bitmap.recycle();
	    } catch (Exception e) {
	    }
    }

    // уменьшаем в i_height i_width
    public static final Bitmap ResizeBitmap(String imageFile, int i_width, int i_height, boolean crop) {
    	// Loads imageFile scaled toward i_width by i_height. An empty path or a missing file
    	// yields the no-photo drawable. An image that already fits, or is less than 1% over, is
    	// decoded at full size.
    	if (imageFile.trim().length()==0) {
    		return BitmapFactory.decodeResource(MyApplication.getContext().getResources(), R.drawable.mode_nophoto);
    	}
    	File file = new File(imageFile);
    	if (!file.exists()) {
    		return BitmapFactory.decodeResource(MyApplication.getContext().getResources(), R.drawable.mode_nophoto);
    	}
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile, options);
        if (options.outWidth<=i_width && options.outHeight<=i_height) return BitmapFactory.decodeFile(imageFile);

        float widthRatio = (float)options.outWidth / (float)i_width;
	    float heightRatio = (float)options.outHeight / (float)i_height;
	    
	    if (widthRatio<1.01 && heightRatio<1.01) return BitmapFactory.decodeFile(imageFile);
	    return ResizeBitmap(imageFile, i_width, i_height, widthRatio, heightRatio, crop);
    }

    /**
     * Decodes using an inSampleSize taken from the smaller of the two ratios, so neither side
     * falls far below the request. For example, 4000x3000 requested at 354x354 gives ratios 11.3
     * and 8.47, so inSampleSize is 8. Without crop, the decoded bitmap is returned as is and can
     * be larger than requested; with crop, it is squared and scaled to the exact size.
     */
    public static final Bitmap ResizeBitmap(String imageFile, int i_width, int i_height, float widthRatio, float heightRatio, boolean crop) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // Math.round picks the nearest integer, so 8.47 becomes 8; ratios below 0.5 round to 0 and
        // are raised to 1 on the next line.
        options.inSampleSize = Math.round((widthRatio>heightRatio) ? heightRatio : widthRatio);
        if (options.inSampleSize<1) options.inSampleSize=1; 

    	Bitmap bitmap = BitmapFactory.decodeFile(imageFile,options);
        if (!crop) return bitmap;
        if (bitmap == null) return bitmap;

        // center crop
 	    int bw = bitmap.getWidth();
 	    int bh = bitmap.getHeight();
 	    // The longer side sets the size of a new square; the image is drawn centred on it, leaving
 	    // bands on the shorter axis. For example, 300x200 is drawn at y = 50 on a 300x300 square.
 	    // The square is then scaled to i_width by i_height without keeping the aspect ratio.
 	    int bmax = bw>bh ? bw : bh; 
    	try {
    		Bitmap squareBitmap = Bitmap.createBitmap(bmax, bmax, Bitmap.Config.RGB_565);
    		Canvas canvas = new Canvas(squareBitmap);
            if (bw>bh)
            	canvas.drawBitmap(bitmap, 0f, (bmax-bh)/2, new Paint());
            else canvas.drawBitmap(bitmap, (bmax-bw)/2, 0f, new Paint());
            bitmap.recycle();
            bitmap = Bitmap.createScaledBitmap(squareBitmap, i_width, i_height, false);
            squareBitmap.recycle();
    	} catch (Exception e) {
    		
    	}
        return bitmap;
    }
    /**
     * Decodes the drawable. If it is wider than iconWidth, it is scaled to iconWidth wide and
     * iconWidth*4/3 tall (105 gives 140); otherwise it is returned unchanged. The bounds pass only
     * supplies the width for this check.
     */
    public static final Bitmap ResizeIconResource(int icon) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, icon, options);

	    options.inJustDecodeBounds = false;
	    Bitmap bitmap = BitmapFactory.decodeResource(resources, icon);
	    if (options.outWidth>iconWidth) 
	    	bitmap = Bitmap.createScaledBitmap(bitmap, iconWidth, iconWidth*4/3, false);
	    return bitmap;
    }
    /**
     * Same as ResizeIconResource but uses galleryImageWidth; 354 gives a 354x472 bitmap.
     */
    private static final Bitmap ResizeSmallResource(int icon) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, icon, options);

	    options.inJustDecodeBounds = false;
	    Bitmap bitmap = BitmapFactory.decodeResource(resources, icon);
	    if (options.outWidth>galleryImageWidth) 
	    	bitmap = Bitmap.createScaledBitmap(bitmap, galleryImageWidth, galleryImageWidth*4/3, false);
	    return bitmap;
    }

    /**
     * Returns true when the caller should start a new load: either no task is attached to the
     * view, or the task is for another file, and that task is cancelled. Returns false when the
     * view is already loading the same filename, which avoids a duplicate decode.
     */
    private final static boolean cancelPotentialWork(String filename, ImageView imageView) {
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask == null) return true;
        if (bitmapWorkerTask.filename.equals(filename)) return false;
        // Cancel previous task
        bitmapWorkerTask.cancel(true);
        return true;
    }

    public final static void loadBitmap(String filename, ImageView imageView, int width ) {
        if (BitmapStatic.cancelPotentialWork(filename, imageView)) {
	        // Sizes stay 0 and the placeholder stays null unless width is 1, 2 or 3; only modes 1
	        // and 2 crop to a square.
	        int widthImage = 0;
	        int heightImage = 0;
	        Bitmap defImage = null;
	        boolean crop = false;
	        // 1 - иконка, 2 - изображение галереи, 3 - полноэкранное изображение
	        if (width==1) {
	    		defImage = BitmapStatic.defaultIcon;
	    		widthImage = BitmapStatic.iconWidth;
	    		heightImage = widthImage;
	    		crop = true;
	    	}
	    	if (width==2) {
	    		defImage = BitmapStatic.defaultSmall;
	    		widthImage = BitmapStatic.galleryImageWidth;
	    		heightImage = widthImage;
	    		crop = true;
	    	}
	    	if (width==3) {
	    		defImage = BitmapStatic.defaultSmall;
	    		widthImage = BitmapStatic.fullImageWidth;
	    		heightImage = BitmapStatic.fullImageHeight;
	    	}
	        final BitmapWorkerTask task = new BitmapWorkerTask(filename, imageView, widthImage, heightImage, crop);
	        final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, defImage, task);
	        // The placeholder is set before execute so that getBitmapWorkerTask can find this task
	        // through the view at once.
	        imageView.setImageDrawable(asyncDrawable);
	        task.execute();
        }
    }

    // класс для загрузки изображения в потоке
    private final static class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Weak, so a pending decode does not keep a discarded view, or what it belongs to, in
         * memory.
         */
        private final WeakReference<ImageView> imageViewReference;
        private String filename;
        int reqWidth;
        int reqHeight;
        boolean crop;

        public BitmapWorkerTask(String filename, ImageView imageView, int reqWidth, int reqHeight, boolean crop) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.reqWidth=reqWidth;
            this.reqHeight=reqHeight;
            this.crop=crop; 
            this.filename = filename;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Void... params) {
        	// Runs on a background thread; all file and decode work happens here, not on the UI
        	// thread.
        	return ResizeBitmap(filename, reqWidth, reqHeight, crop);
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task drops its result, so a superseded load never reaches the view.
            if (isCancelled()) {
               bitmap = null;
            }
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                // The bitmap is set only if the view still exists and its current AsyncDrawable
                // still points to this task; a view already reused for a newer request keeps the
                // newer image.
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                if (this == bitmapWorkerTask && imageView != null) {
                	imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Returns null for a null view, for a drawable that is not an AsyncDrawable, or for a task
     * that has already been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    // Специальный класс Drawable
    private final static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the placeholder does not keep the task alive; once the task is collected,
         * getBitmapWorkerTask returns null and the view is treated as idle.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
