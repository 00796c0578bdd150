package com.selsafen.ui2.images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public abstract class ImageLoader {
	    
	    public ImageCache imageCache;
	    public int imageSize;
	    public Bitmap loadingBitmap;
	    public Resources resources;
	    boolean fadeIn = true;
	    boolean paused = false;
	    final Object pauseLock = new Object();
	    
	    public ImageLoader(Context context, int imageSize) {
	    	
	        super();
	        this.resources = context.getResources();
	        this.imageSize = imageSize;
	    }
	    
	    /**
	     * Returns a downsampling divisor of at least 1. For a 2000x1000 image and a 100x100
	     * request, the ratios are 10 and 20, so 10 is picked. Then 2,000,000 / 100 = 20,000 does
	     * not exceed the cap of 20,000, so the result stays 10.
	     */
	    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	        // Raw height and width of image
	        int height = options.outHeight;
	        int width = options.outWidth;
	        int inSampleSize = 1;
	        if (height > reqHeight || width > reqWidth) {
	            // Calculate ratios of height and width to requested height and width
	            final int heightRatio = Math.round((float) height / (float) reqHeight);
	            final int widthRatio = Math.round((float) width / (float) reqWidth);
	            // Choose the smallest ratio as inSampleSize value, this will guarantee
	            // a final image with both dimensions larger than or equal to the
	            // requested height and width.
	            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	            // This offers some additional logic in case the image has a strange
	            // aspect ratio. For example, a panorama may have a much larger
	            // width than height. In these cases the total pixels might still
	            // end up being too large to fit into the memory of the device.
	            final float totalPixels = width * height;
	            // Anything more than 2x the requested pixels we'll sample down further
	            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
	            // Steps up by one, so the result need not be a power of two.
	            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
	                inSampleSize++;
	            }
	        }
	        return inSampleSize;
	    }
	    
	    /**
	     * Returns null for a null view, a drawable that is not an AsyncDrawable, or a task that is
	     * already collected.
	     */
	    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
	        if (imageView != null) {
	            final Drawable drawable = imageView.getDrawable();
	            if (drawable instanceof AsyncDrawable) {
	                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	                return asyncDrawable.bitmapWorkerTaskReference.get();
	            }
	        }
	        return null;
	    }
	    
	    public abstract Bitmap processBitmap(Object data);
	    
	    /**
	     * Resuming wakes every worker blocked on pauseLock. Pausing affects only tasks that have
	     * not yet passed the wait in loadBitmap.
	     */
	    public final void setPaused(boolean pause) {
	        synchronized (pauseLock) {
	            paused = pause;
	            if (!paused) {
	                pauseLock.notifyAll();
	            }
	        }
	    }
	    
	    /**
	     * Holds its task weakly, so the placeholder drawable does not keep the task reachable.
	     */
	    public static final class AsyncDrawable extends BitmapDrawable {

	        final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;
	        
	        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
	            super(res, bitmap);
	            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
	        }
	    }
	    
	    /**
	     * Only the task that the view's drawable points back to may process or display. Once the
	     * view is bound to another task, this task's result is not shown.
	     */
	    public final class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
	    	
	        private Object data;
	        private final WeakReference<ImageView> imageViewReference;
	        
	        @SuppressWarnings("unused")
			public BitmapWorkerTask(ImageView imageView) {
	            
	            super();
	            imageViewReference = new WeakReference<ImageView>(imageView);
	        }
	        
	        public static Object getData(BitmapWorkerTask task) {
	            return task.data;
	        }

	        private Bitmap loadBitmap(Object... params) {
	            Bitmap bitmap = null;
	            data = params[0];
	            // The cache key is the string form of the data, so data with equal strings share
	            // one entry. Null data becomes the key "null".
	            final String dataString = String.valueOf(data);
	         // Wait here if work is paused and the task is not cancelled
	            synchronized (pauseLock) {
	                // Rechecked after every wake, because notifyAll wakes all waiters and a cancel
	                // must also end the wait. Interrupts are swallowed and waiting resumes.
	                while (paused && !isCancelled()) {
	                    try {
	                        pauseLock.wait();
	                    } catch (InterruptedException e) {}
	                }
	            }
	            // Process the bitmap only if this task has not been cancelled and the ImageView
	            // that was originally bound to this task is still bound back to this task
	            if (!isCancelled() && getAttachedImageView() != null) {
	                bitmap = processBitmap(params[0]);
	            }
	            // If the bitmap was processed and the image cache is available, then add the processed
	            // bitmap to the cache for future use. Note we don't check if the task was cancelled
	            // here, if it was, and the thread is still running, we may as well add the processed
	            // bitmap to our cache as it might be used again in the future
	            if (bitmap != null && imageCache != null) {
	                final ImageCache targetCache = imageCache;
	                // An entry already cached under this key is kept, not replaced.
	                if (dataString != null && targetCache.memoryCache != null && targetCache.memoryCache.get(dataString) == null) {
	                    targetCache.memoryCache.put(dataString, bitmap);
	                }
	            }
	            return bitmap;
	        }

	        /**
	         * Returns the view only while the view's drawable still leads back to this task;
	         * otherwise returns null.
	         */
	        private ImageView getAttachedImageView() {
	            final ImageView imageView = imageViewReference.get();
	            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
	            if (this == bitmapWorkerTask) {
	                return imageView;
	            }
	            return null;
	        }
	        
	        @Override
	        protected final Bitmap doInBackground(Object... params) {
	            return loadBitmap(params);
	        }
	        
	        @Override
	        protected final void onCancelled(Bitmap bitmap) {
	            super.onCancelled(bitmap);
	          //Wake up any loading thread waiting on the pause lock
	            synchronized (pauseLock) {
	                pauseLock.notifyAll();
	            }
	        }

	        @Override
	        protected final void onPostExecute(Bitmap bitmap) {
	            // if cancel was called on this task then drop the bitmap
	            if (isCancelled()) {
	                bitmap = null;
	            }
	            final ImageView imageView = getAttachedImageView();
	            if (bitmap != null && imageView != null) {
	                if (fadeIn) {
	                    final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
	                            new ColorDrawable(resources.getColor(android.R.color.transparent)), new BitmapDrawable(resources, bitmap)
	                    });
	                    // The old image becomes the background, so the new bitmap fades in over it
	                    // rather than over blank space.
	                    imageView.setBackgroundDrawable(imageView.getDrawable());
	                    imageView.setImageDrawable(td);
	                    // The fade lasts 200 ms.
	                    td.startTransition(200);
	                } else {
	                    imageView.setImageBitmap(bitmap);
	                }
	            }
	        }
	    }
}
