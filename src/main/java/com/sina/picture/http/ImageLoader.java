/*
 * Loads pictures from URLs into ImageViews and caches each download as a file in the
 * Auto.CACHE_PATH directory, named by the URL's hashCode plus ".jpg". Public entry points first
 * decode the cached file on the calling thread. On a miss they push a PhotoToLoad onto a shared
 * stack and wake the worker threads, which download and decode the picture and hand the result
 * back through Activity.runOnUiThread or through a Handler that calls the caller's ImageCallBack.
 * The stack is the only state shared between callers and workers, and it is guarded by
 * synchronizing on the stack itself. Because it is popped from the top, the most recently queued
 * request is fetched first.
 */
package com.sina.picture.http;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.sina.picture.R;
import com.sina.picture.domain.Auto;
import com.sina.picture.util.ImageUtil;
import com.sina.picture.util.ScreenUtil;
import com.sina.picture.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ImageLoader {

	/**
	 * Pending requests shared with every PhotosLoader; all reads and writes of its stack
	 * synchronize on the stack object.
	 */
	PhotosQueue photosQueue = new PhotosQueue();

	private File cacheDir;
	/**
	 * Created by the first getInstance call with three workers.
	 */
	private static ImageLoader imageLoader = null;
	private List<PhotosLoader> threadPool = new ArrayList<PhotosLoader>();
	/**
	 * Worker count that restartThread recreates; the constructor overwrites the default.
	 */
	private int threadNums = 3;

	final int stub_id = R.drawable.touming;

	/**
	 * Starts the workers at once, one step below normal priority; each blocks on the queue until a
	 * request arrives.
	 */
	public ImageLoader(int threadNums) {
		this.threadNums = threadNums;

		cacheDir = new File(Auto.CACHE_PATH);

		for (int i = 0; i < threadNums; i++) {
			PhotosLoader photoLoaderThread = new PhotosLoader();
			threadPool.add(photoLoaderThread);
			photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
			photoLoaderThread.start();
		}
	}

	public static ImageLoader getInstance() {
		if (imageLoader == null) {
			imageLoader = new ImageLoader(3);
		}
		return imageLoader;
	}

	/**
	 * Same as the three-argument form with a sample size of 1, which decodes at full size.
	 */
	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, 1);
	}

	/**
	 * 这个方法可以将图片下载到sd卡 如果已经存在就直接显示,将返回的bitmap显示即可
	 * 
	 * @param url
	 * @param imageView
	 * @param callBack
	 * @return 返回null的时候是需要在sd卡进行读取
	 */
	public Bitmap loadImage(String url, final ImageView imageView,
			ImageCallBack callBack) {
		if (url == null) {
			return null;
		}
		// Cache key: a URL whose hashCode is -12345 maps to the file "-12345.jpg"; URLs with equal
		// hash codes share one file.
		String filename = String.valueOf(url.hashCode())
				+ ".jpg";
		File f = new File(cacheDir, filename);
		// decodeFile returns null when the file is absent or unreadable, and that null is the
		// cache-miss signal.
		Bitmap bm = decodeFile(f, 1);
		if (bm != null) {
			Object tag = imageView.getTag();
			// The view's tag is cast to String, and the view is updated only while its tag still
			// equals this URL; otherwise only the return value carries the bitmap.
			if (tag != null && ((String) tag).equals(url)) {
				imageView.setImageBitmap(bm);
			}
			return bm;
		} else {
			// On a miss the request is queued with sample size 1, and the bitmap arrives later
			// through the callback on the Handler's thread.
			queuePhoto(url, imageView, callBack);
			return null;
		}
	}
	
	/**
	 * Like loadImage, but decodes through ImageUtil.resampleImage with reSize; any exception from
	 * it, including a missing file, counts as a miss.
	 */
	public Bitmap loadResizeImage(String url, final ImageView imageView,
			ImageCallBack callBack, int reSize) {
		if (url == null) {
			return null;
		}
		String filename = String.valueOf(url.hashCode())
				+ ".jpg";
		File f = new File(cacheDir, filename);
		Bitmap bm = null;
		try {
			bm = ImageUtil.resampleImage(f.getAbsolutePath(), reSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bm != null) {
			Object tag = imageView.getTag();
			if (tag != null && ((String) tag).equals(url)) {
				imageView.setImageBitmap(bm);
			}
			return bm;
		} else {
			// reSize travels with the request so that getBitmap resamples after downloading
			// instead of calling decodeFile.
			queuePhoto(url, imageView, callBack, reSize);
			return null;
		}
	}

	public void DisplayImage(String url, final ImageView imageView,
			int inSimpleSize) {
		if (url == null) {
			return;
		}
		String filename = String.valueOf(url.hashCode())
				+ ".jpg";
		File f = new File(cacheDir, filename);
		Bitmap bm = decodeFile(f, inSimpleSize);
		// On a hit the view is updated unconditionally, with no tag check.
		if (bm != null) { // if have file in sdcard
			Log.i("test", "from sd");
			imageView.setImageBitmap(bm);
			imageView.setBackgroundResource(R.drawable.touming);
		} else {
			// On a miss queuePhoto also clears the view's current image before queueing.
			queuePhoto(url, imageView, inSimpleSize);
		}
	}

	/**
	 * 带回调的方法的queue
	 * 
	 * @param url
	 * @param imageView
	 * @param callBack
	 */
	private void queuePhoto(String url, ImageView imageView,
			final ImageCallBack callBack) {
		// Clean drops any earlier pending request for the same view, so at most one request per
		// view stays queued; the lock is needed because workers pop concurrently.
		synchronized (photosQueue.photosToLoad) {
			photosQueue.Clean(imageView);
		}
		PhotoToLoad p = new PhotoToLoad(url, imageView, 1, callBack);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.push(p);
			// notifyAll wakes every waiting worker; those that find the stack already emptied by
			// another worker loop back to wait.
			photosQueue.photosToLoad.notifyAll();
		}
	}
	
	private void queuePhoto(String url, ImageView imageView,
			final ImageCallBack callBack, int reSize) {
		synchronized (photosQueue.photosToLoad) {
			photosQueue.Clean(imageView);
		}
		PhotoToLoad p = new PhotoToLoad(url, imageView, 1, callBack);
		// Set before the push, which happens under the lock, so the worker that pops the request
		// sees it.
		p.reSize = reSize;
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}
	}

	private void queuePhoto(String url, ImageView imageView, int inSampleSize) {
		synchronized (photosQueue.photosToLoad) {
			photosQueue.Clean(imageView);
		}
		PhotoToLoad p = new PhotoToLoad(url, imageView, inSampleSize);
		// Blanks the view so the old picture is not shown while the new one loads.
		imageView.setImageBitmap(null);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}
	}

	private void queuePhoto(String url, ImageView imageView, int inSampleSize,
			boolean isRotate, ImageCallBack callBack) {
		synchronized (photosQueue.photosToLoad) {
			photosQueue.Clean(imageView);
		}
		PhotoToLoad p = new PhotoToLoad(url, imageView, inSampleSize, callBack);
		// isRotate routes the finished result through the Handler with what == 2 instead of
		// through runOnUiThread.
		p.isRotate = isRotate;
		imageView.setImageBitmap(null);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}
	}

	/**
	 * Runs on a worker thread; it always downloads, overwriting the cache file, then decodes it.
	 * Stream errors propagate as IOException, while a failed decode returns null.
	 */
	private Bitmap getBitmap(PhotoToLoad photoToLoad) throws Exception {

		String filename = String.valueOf(photoToLoad.url
				.hashCode())
				+ ".jpg";
		File f = new File(cacheDir, filename);

		Log.i("bigmao", "from web start:" + Thread.currentThread().getName());
		try (InputStream is = new URL(photoToLoad.url).openStream();
				OutputStream os = new FileOutputStream(f)) {
			Log.i("flow", photoToLoad.url);
			Utils.CopyStream(is, os);
		}
		Log.i("bigmao", "from web end:" + Thread.currentThread().getName());
		Bitmap bitmap = null;
		// reSize is 0 unless the resize path set it, and 0 selects the plain decode with
		// inSampleSize.
		if (photoToLoad.reSize != 0) {
			bitmap = ImageUtil.resampleImage(f.getAbsolutePath(),
					photoToLoad.reSize);
		} else {
			bitmap = decodeFile(f, photoToLoad.inSampleSize);
		}
		return bitmap;

	}

	/**
	 * inSampleSize 2 decodes at half width and height, a quarter of the pixels; any IOException,
	 * including a missing file, yields null.
	 */
	public Bitmap decodeFile(File f, int inSimpleSize) {
		Bitmap bitmap = null;
		try {
			// decode image with the given sample size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = inSimpleSize;
			try (FileInputStream is = new FileInputStream(f)) {
				bitmap = BitmapFactory.decodeStream(is, null, o);
			}
		} catch (IOException e) {
		}
		return bitmap;
	}

	/**
	 * Interrupts each worker whose flag is not yet set and removes it from the pool; i--
	 * compensates for the index shift after remove.
	 */
	public void stopThread() {
		for (int i = 0; i < threadPool.size(); i++) {
			if (!threadPool.get(i).isInterrupted()) {
				threadPool.get(i).interrupt();
				threadPool.remove(i);
				i--;
			}
		}
	}

	/**
	 * Interrupts every worker and starts threadNums fresh ones; queued requests survive because
	 * the stack is not cleared.
	 */
	public void restartThread() {
		int size = threadPool.size();
		for (int i = 0; i < size; i++) {
			Log.e("bigmao", "method:interrupt");
			threadPool.get(i).interrupt();
		}
		threadPool.clear();
		for (int i = 0; i < threadNums; i++) {
			PhotosLoader photoLoaderThread = new PhotosLoader();
			photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
			threadPool.add(photoLoaderThread);
			photoLoaderThread.start();
		}
	}

	public void clearCache() {
	}

	class PhotosLoader extends Thread {
		public void run() {
			while (true) {
				try {
					synchronized (photosQueue.photosToLoad) {
						// A single if, not a loop: after waking the stack may already be empty,
						// which the locked isEmpty check below handles.
						if (photosQueue.photosToLoad.size() == 0) {
							photosQueue.photosToLoad.wait();
						}
					}
					// Unlocked quick filter only; the authoritative emptiness check is made again
					// under the lock.
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							if (photosQueue.isEmpty())
								continue;
							photoToLoad = photosQueue.photosToLoad.pop();
						}
						Bitmap bmp;
						try {
							// getBitmap may return null when decoding fails, and that null still
							// reaches the displayer and the callback.
							bmp = getBitmap(photoToLoad);
						} catch (IOException e) {
							// A failed download still reaches the callback, with no bitmap, as a
							// picture that cannot be decoded does.
							if (photoToLoad.callBack != null) {
								handler.sendMessage(handler.obtainMessage(
										photoToLoad.isRotate ? 2 : 1, photoToLoad));
							}
							// The rethrow lands in the generic catch below, which logs it and
							// keeps the worker looping.
							throw e;
						}

						Object tag = photoToLoad.imageView.getTag();
						// Rotated requests skip the tag check and runOnUiThread; the Handler does
						// the display.
						if (photoToLoad.isRotate) {
							Message msg = handler.obtainMessage(2, photoToLoad);
							Bundle data = new Bundle();
							data.putParcelable("bitmap", bmp);
							msg.setData(data);
							handler.sendMessage(msg);
							continue;
						}
						if (tag != null && ((String) tag).equals(photoToLoad.url)) {
							BitmapDisplayer bd = new BitmapDisplayer(bmp,
									photoToLoad.imageView);
							// Requires the view's context to be an Activity; otherwise the cast
							// throws, the outer catch logs it and the callback for this request is
							// skipped.
							Activity a = (Activity) photoToLoad.imageView
									.getContext();
							a.runOnUiThread(bd);
						}

						if (photoToLoad.callBack != null) {
							Message msg = handler.obtainMessage(1, photoToLoad);
							Bundle data = new Bundle();
							data.putParcelable("bitmap", bmp);
							msg.setData(data);
							handler.sendMessage(msg);
						}
					}
					Log.i("thread", "curThread:" + Thread.currentThread().getName());
				} catch (InterruptedException e) {
					Log.e("bigmao", "InterruptedException:"
							+ Thread.currentThread().getName());
					return;
				} catch (Exception e) {
					Log.i("error", e.getMessage() + "");
				}
			}
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this ImageLoader,
	 * so callbacks run on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PhotoToLoad photoToLoad = (PhotoToLoad) msg.obj;
			// Failure messages carry no data, so bmp is null for them.
			Bitmap bmp = (Bitmap) msg.getData().getParcelable("bitmap");
			if (msg.what == 1) {
				photoToLoad.callBack.imageLoaded(bmp, photoToLoad.url);
			} else if (msg.what == 2) {
				photoToLoad.callBack.imageLoaded(bmp, photoToLoad.url);
				// The callback runs first, then rotateImage frames and rotates the bitmap onto the
				// view.
				rotateImage(photoToLoad.url, photoToLoad.imageView, bmp);
			}
		};
	};

	class BitmapDisplayer implements Runnable {

		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		/**
		 * Runs on the UI thread; a null bitmap clears the view.
		 */
		public void run() {
			Log.i("test", "bm:" + bitmap);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				imageView.setBackgroundResource(R.drawable.touming);
			} else {
				imageView.setImageBitmap(null);
			}
		}
	}

	public interface ImageCallBack {
		public void imageLoaded(Bitmap bitmap, String url);
	}

	/**
	 * reSize stays 0 and isRotate stays false unless queuePhoto sets them.
	 */
	public class PhotoToLoad {
		public String url;
		public ImageView imageView;
		public int inSampleSize;
		public boolean isRotate;
		public ImageCallBack callBack;
		public int reSize;
		
		public PhotoToLoad(String u, ImageView i) {
			this(u, i, 1);
		}

		public PhotoToLoad(String u, ImageView i, int inSampleSize,
				ImageCallBack callBack) {
			this(u, i, inSampleSize);
			this.callBack = callBack;
		}

		public PhotoToLoad(String u, ImageView i, int inSampleSize) {
			url = u;
			imageView = i;
			this.inSampleSize = inSampleSize;
		}
	}

	public class PhotosQueue {
		public Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		/**
		 * Removes requests by view identity; j advances only when nothing is removed, because
		 * remove shifts later elements down. The caller must hold the stack's lock.
		 */
		public void Clean(ImageView image) {
			for (int j = 0; j < photosToLoad.size();) {
				if (photosToLoad.get(j).imageView == image)
					photosToLoad.remove(j);
				else
					++j;
			}
		}
		
		public boolean isEmpty(){
			return photosToLoad.isEmpty();
		}
	}


	/**
	 * Reads the cache synchronously and never queues a download.
	 */
	public Bitmap getImageFromCache(String url, int inSampleSize) {
		if (url == null) {
			return null;
		}
		String filename = String.valueOf(url.hashCode())
				+ ".jpg";
		File f = new File(cacheDir, filename);
		Bitmap bitmap = decodeFile(f, inSampleSize);
		return bitmap;
	}

	/**
	 * url must be non-null. On a hit the rotation and the callback run on the calling thread,
	 * which touches the view directly.
	 */
	public void loadRotateBitmap(final ImageView iv, String url,
			int inSampleSize, ImageCallBack callBack) {
		String filename = String.valueOf(url.hashCode())
				+ ".jpg";
		File f = new File(cacheDir, filename);
		Bitmap bm = decodeFile(f, inSampleSize);

		if (bm != null) {
			Log.i("rotate", "sdcard");
			rotateImage(url, iv, bm);
			callBack.imageLoaded(bm, url);
		} else {
			queuePhoto(url, iv, inSampleSize, true, callBack);
		}
	}
	
	public void rotateImage(String imageUrl, ImageView iv, Bitmap img) {
		Bitmap img1_bg = null;
		if(img == null)
		{
			// A missing bitmap is replaced with the touming drawable so framing still has an
			// image.
			img = BitmapFactory.decodeResource(Auto.context.getResources(),R.drawable.touming);
		}
		img1_bg=BitmapFactory.decodeResource(Auto.context.getResources(),R.drawable.photo_frame); 
		
		// Pictures wider than 360 px are read again from the cache file through resampleImage with
		// 360; on failure the original is kept.
		if(img.getWidth() > 360)
		{
			try
			{
				img = ImageUtil.resampleImage(Auto.CACHE_PATH+"/"+imageUrl.hashCode()+".jpg", 360);
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		img = combineImages(img,img1_bg);
        Bitmap b_img = null;
            float scaleWidth = 1;
            float scaleHeight = 1;
            Matrix matrix = new Matrix();
            
            // the view's tag holds the rotation angle in degrees
            Integer rotate = (Integer) iv.getTag();
            matrix.postRotate(rotate); 
             
            int bmpWidth = img.getWidth();
            int bmpHeight = img.getHeight();

            // The scale is fixed at 1, so postScale leaves the size unchanged and only the
            // rotation takes effect.
            final double scale = 1;
            
            scaleWidth = (float) (scaleWidth*scale);
            scaleHeight = (float) (scaleHeight*scale);

            matrix.postScale(scaleWidth, scaleHeight);
            
            // filter true smooths the pixels produced by the rotation.
            b_img = Bitmap.createBitmap(img, 0, 0, bmpWidth, bmpHeight, matrix, true);
            
	        iv.setImageBitmap(b_img);
	}
	
    /**
     * 合并图片
     */
    public static Bitmap combineImages(Bitmap c, Bitmap s)
    {  
    	float scaleWidth;
        float scaleHeight;
    	// Scale factor per screen density, and any other density uses the DENSITY_HIGH value. For example,
    	// at DENSITY_MEDIUM a 300 px wide image becomes about 299 * 0.745 = 223 px.
    	if(Auto.SCREEN_DPI == DisplayMetrics.DENSITY_HIGH)
	    {
    	   scaleWidth = (float) 1.115;
           scaleHeight = (float) 1.115;
	    }else if(Auto.SCREEN_DPI == DisplayMetrics.DENSITY_MEDIUM)
	    {
	       
	    	scaleWidth = (float) 0.745;
	    	scaleHeight = (float) 0.745;
	    }else if(Auto.SCREEN_DPI == DisplayMetrics.DENSITY_LOW)
	    {
	    	scaleWidth = (float) 0.558;
	    	scaleHeight = (float) 0.558;
	    }else if(Auto.SCREEN_DPI == DisplayMetrics.DENSITY_XHIGH)
	    {
	    	scaleWidth = (float) 1.4915;
	    	scaleHeight = (float) 1.4915;
	    }else
	    {
		    scaleWidth = (float) 1.115;
		    scaleHeight = (float) 1.115;
	    }
        Matrix matrix = new Matrix();
        int bmpWidth = c.getWidth();
        int bmpHeight = c.getHeight();
        int reWidth = bmpWidth;
        int reHeight = bmpHeight;
        	matrix.postScale(scaleWidth,scaleHeight);
        // Cropping from (1,1) drops the first row and column before the density scale is applied.
        Bitmap result = Bitmap.createBitmap(c, 1, 1, reWidth-1, reHeight-1, matrix, true);
        
        // The canvas is a fixed 290 by 210 dip. The frame is drawn at its origin and the picture 5
        // by 2 dip inside it, and anything beyond the canvas is clipped.
        Bitmap cs = Bitmap.createBitmap(ScreenUtil.dip2px(Auto.context, 290), ScreenUtil.dip2px(Auto.context, 210), Bitmap.Config.ARGB_8888); 
        Canvas comboImage = new Canvas(cs); 
        comboImage.drawBitmap(s, 0, 0, null);
        int dipx = ScreenUtil.dip2px(Auto.context, 5);
        int dipy = ScreenUtil.dip2px(Auto.context, 2);
        
        comboImage.drawBitmap(result, dipx, dipy, null);   
        return cs;
    }  
    
    /**
     * True only means the file exists, not that it decodes.
     */
    public boolean isExist(String url) {
    	String filename = String.valueOf(url.hashCode())
				+ ".jpg";
		File f = new File(cacheDir, filename);
		return f.exists();
    }
    
	/**
	 * Downloads on the calling thread and prints and swallows any failure, so the caller gets no
	 * error signal.
	 */
	public void saveImage(String url) {
		String filename = String.valueOf(url.hashCode())
				+ ".jpg";
		File f = new File(cacheDir, filename);
			// from web
			try (InputStream is = new URL(url).openStream();
					OutputStream os = new FileOutputStream(f)) {
				Utils.CopyStream(is, os);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	}
}
