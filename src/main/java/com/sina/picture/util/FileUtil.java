/*
 * File helpers for pictures and cached JSON. getCacheFile and the copying saveImage build a
 * picture's file name from its URL hash, and the other saveImage writes a Bitmap as PNG.
 * delAllFile empties a folder, while saveJson and readJson store and load text under
 * Auto.JSON_PATH. Errors are caught and printed, not thrown, so callers learn of a failure only
 * through a false or null result where there is one.
 */
package com.sina.picture.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sina.picture.domain.Auto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
	
	public static boolean checkSDCard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 根据图片地址名字，得到文件名，查找到缓存到此目录下的文件
	 * @param url
	 * @return
	 */
	public static File getCacheFile(String url) {
		// The name is the URL's hashCode plus ".jpg", so "a" gives "97.jpg". A negative hash keeps
		// its minus sign, and two URLs with equal hashes share one file.
		String filename = (String.valueOf(url.hashCode()) + ".jpg");
		File cacheFile = new File(Auto.CACHE_PATH, filename);
		return cacheFile;
	}
	
	/**
	 * 保存图片到sd卡中
	 * @param context
	 * @param bitmap
	 */
	public static void saveImage(Context context, Bitmap bitmap) {
		File downloadDir = null;
		//先判断sd卡是否存在，在设置路径
		if (checkSDCard())
			downloadDir = Environment.getExternalStorageDirectory();
		else {
			//内部路径
			downloadDir = context.getFilesDir();
		}
		
		// The file is named by a millisecond timestamp, and the folder is created on first use.
		String filename = System.currentTimeMillis() + ".png";
		File dir = new File(downloadDir, "sinapic_dowload/");
		if(!dir.exists())
			dir.mkdirs();
		File file = new File(dir, filename);
		
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// PNG is lossless, so the quality argument 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.flush();
		} catch (Exception e) {
			// A failure is only printed, and the caller is not told about it.
			e.printStackTrace();
		} finally {
			if(bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * 从缓存中获得数据保存带sd卡中
	 * @param context
	 * @param cacheFile
	 * @param imageUrl
	 * @return false when the cached picture could not be copied
	 */
	public static boolean saveImage(Context context, File cacheFile, String imageUrl) {
		// The destination name follows the same hash rule as getCacheFile, so saving one URL twice
		// replaces the earlier copy.
		File file = new File(Auto.DOWNLOAD_PATH);
		String filename = (String.valueOf(imageUrl.hashCode()) + ".jpg");
		if(!file.exists())
			file.mkdirs();
		File destFile = new File(file, filename);
		
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(cacheFile));
			bos = new BufferedOutputStream(new FileOutputStream(destFile));
			byte[] buffer = new byte[1024];
			int len;
			while ((len = bis.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			bos.flush();
			// The finally block still closes both streams after this return value is chosen.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			
			if(bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * 删除某个目录的文件
	 * @param path
	 * @return true when path is a folder and each file in it was deleted
	 */
	public static boolean delAllFile(String path) {
		// The result stays false for a missing path or a plain file. Otherwise it starts as true
		// and turns false if any file fails to delete.
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		flag = true;
		for (int i = 0; i < tempList.length; i++) {
			// A separator is added only when the path lacks one, so "/x/cache" and "a.jpg" give
			// "/x/cache/a.jpg".
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			// Subfolders are neither removed nor entered, and they do not change the result.
			if (temp.isFile() && !temp.delete()) {
				flag = false;
			}
		}
		
		return flag;
	}
	
	public static void saveJson(String fileName, String json) {
		File file = new File(Auto.JSON_PATH, fileName);
		BufferedOutputStream bos = null;
		try {
			// This replaces any earlier file of the same name, using the platform default charset.
			// The Auto.JSON_PATH folder is not created here.
			bos = new BufferedOutputStream(new FileOutputStream(file));
			bos.write(json.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
	}
	
	public static String readJson(String fileName) {
		String json = null;
		File file = new File(Auto.JSON_PATH, fileName);
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = bis.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			baos.flush();
			// Decodes with the platform default charset, the same one saveJson uses to encode.
			json = new String(baos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// This is null when the file is missing or cannot be read.
		return json;
	}
	
}
