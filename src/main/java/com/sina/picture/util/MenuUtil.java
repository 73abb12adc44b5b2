/*
 * Sets the system wallpaper from a cached picture on a background task. A progress dialog shows
 * while the task runs, and a toast reports the result.
 */
package com.sina.picture.util;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.sina.picture.http.ImageLoader;

public class MenuUtil {
	
	/**
	 * The task is already started when it is returned. By AsyncTask rules, this method must be
	 * called on the main thread.
	 */
	public static AsyncTask<Void, Void, Boolean> setWallpaper(final Context context, final String imageUrl) {
		
		final WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
		final ImageLoader imageLoader = ImageLoader.getInstance();
		
		AsyncTask<Void, Void, Boolean> setTask = new AsyncTask<Void, Void, Boolean>() {
			
			ProgressDialog pd = null;
			
			@Override
			protected void onPreExecute() {
				pd = new ProgressDialog(context);
				pd.setMessage("正在设置中...");
				pd.setTitle("请稍候");
				pd.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean success;
				// Only the cached BIG_PIC image is used. A null bitmap, or any exception from
				// setBitmap, gives false.
				Bitmap bitmap = imageLoader.getImageFromCache(imageUrl, Constants.BIG_PIC);
				if(bitmap != null) {
					try {
						wallpaperManager.setBitmap(bitmap);
						success = true;
					} catch (Exception e) {
						success = false;
					} 
				} else {
					success = false;
				}
				
				return success;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				
				// The dialog is closed before the toast, whatever the result.
				if(pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				
				if(result) {
					Toast.makeText(context, "设置成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "设置失败", Toast.LENGTH_SHORT).show();
				}
			}
			
		}.execute();
		return setTask;
	}
	
	

}
