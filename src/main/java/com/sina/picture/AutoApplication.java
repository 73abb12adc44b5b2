/*
 * Sets up app-wide state once at process start and publishes it through static fields on Auto,
 * which the rest of the app reads. onCreate records the version name and context, installs
 * preference defaults, creates the shared AutoHttpApi, then runs initData. initData picks cache,
 * JSON and download folders on external or internal storage, resets the monthly mobile-data
 * counter when the month changes, and copies the stored settings and the signed-in user into Auto.
 * Screens get the same preferences object and HTTP client through the getters.
 */
package com.sina.picture;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.sina.picture.db.DBInterface;
import com.sina.picture.domain.Auto;
import com.sina.picture.domain.User;
import com.sina.picture.http.AutoHttpApi;
import com.sina.picture.preferences.Preferences;
import com.sina.picture.util.Constants;
import com.sina.picture.util.DateUtil;
import com.sina.picture.util.FileUtil;
import com.sina.picture.util.NetUtil;

import java.io.File;

public class AutoApplication extends Application {

    /**
     * Starts as "1.0.0" and is replaced in onCreate with the installed package's version name, so
     * static readers get the real value only after the Application has been created.
     */
    public static String VERSION = "1.0.0";
    
    private SharedPreferences mPrefs;
    private Context context;
    
    @Override
    public void onCreate() {
        // The package lookup needs no other state, so it runs before anything else in onCreate.
        VERSION = getVersionName();
        
        context = getApplicationContext();
        // Published statically so code without its own Context can use the application context.
        Auto.context = context;
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults are installed before initData reads the preferences, so its fallback values
        // apply only to keys that setupDefaults does not set.
        Preferences.setupDefaults(mPrefs);        
        mHttpApi = new AutoHttpApi();
        initData();

    }
    private AutoHttpApi mHttpApi;
    /**
     * Returns the same object as getPreferences.
     */
    public SharedPreferences getPrefs(){
    	return mPrefs;
    }

	/**
	 * Replacing the preferences here does not refresh the values initData has already copied into
	 * Auto.
	 */
	public void setmPrefs(SharedPreferences mPrefs) {
		this.mPrefs = mPrefs;
	}
    
    public AutoHttpApi getAutoHttpApi(){
    	return mHttpApi;	
    }
    public SharedPreferences getPreferences() {
        return mPrefs;
    }

    private void initData() {
        File cacheFile = null;
        File downloadFile = null;
        File jsonFile = null;
        int month = DateUtil.getMonth();
        // External storage splits the image and json caches by month, e.g. month 3 gives
        // sina_auto/image_cache/3. Without it, both caches share the internal cache dir and
        // downloads get a folder of their own under the files dir.
        if (FileUtil.checkSDCard()) {
            cacheFile = new File(
                    Environment.getExternalStorageDirectory(),
                    "sina_auto/image_cache/" + month);
            downloadFile = new File(Environment.getExternalStorageDirectory(),
                    "sina_auto/download/");
            jsonFile = new File(Environment.getExternalStorageDirectory(),
                    "sina_auto/json_cache/" + month);
        } else {
            cacheFile = getCacheDir();
            downloadFile = new File(getFilesDir(), "sina_auto/download/");
            jsonFile = getCacheDir();
        }
        // mkdirs also creates missing parents, such as sina_auto itself on first run; the internal
        // cache directory normally exists already, so nothing is created for it.
        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        if (!downloadFile.exists()) {
            downloadFile.mkdirs();
        }
        if (!jsonFile.exists()) {
            jsonFile.mkdirs();
        }
        // The .nomedia entry goes in the image cache folder only, not the JSON or download
        // folders.
        File f = new File(cacheFile, ".nomedia");
        if (!f.exists()) {
            f.mkdirs();
        }

        // Only the month number is kept, so any change of month since the last launch zeroes
        // gprs_month_flow_count. Auto.CUR_MONTH gets the last launch's month, which the splash
        // compares to start a new clearing month.
        int cur_month = Auto.CUR_MONTH = mPrefs.getInt("cur_month", 0);
        if (cur_month != month) {
            // The month and the counter reset are saved in two separate commits; the monthly
            // counter is also cleared on the first launch, when no month is stored yet.
            mPrefs.edit()
                    .putInt("cur_month", month)
                    .commit();
            mPrefs.edit()
            .putInt("gprs_month_flow_count", 0)
            .commit();
        }

        // Paths are published only after the folders exist, so readers of Auto get directories
        // that are already present.
        Auto.CACHE_PATH = cacheFile.getAbsolutePath();
        Auto.DOWNLOAD_PATH = downloadFile.getAbsolutePath();
        Auto.JSON_PATH = jsonFile.getAbsolutePath();
        Auto.BRAND_CACHE = mPrefs.getBoolean("brand_cache", false);
        Auto.clearFlow = mPrefs.getBoolean("flow_clear_switcher", false);
        Auto.warnFlow = mPrefs.getBoolean("flow_warn_switcher", false);
        Auto.MONTH_CLEAR_FLAG = mPrefs.getBoolean("month_clear_flag", false);
        Auto.WIFI_FLOW = mPrefs.getInt("wifi_flow_count", 0);
        Auto.GPRS_FLOW = mPrefs.getInt("gprs_flow_count", 0);
        Auto.GPRS_MONTH_FLOW =mPrefs.getInt("gprs_month_flow_count", 0);
        // Without a stored value, the data warning threshold is 20 and the clearing day is 5.
        Auto.FLOW_WARN_SIZE = mPrefs.getInt("flow_warn_size", 20);
        Auto.CLEAR_FLOW_DATE = mPrefs.getInt("flow_clear_date", 5);
        Auto.msgPush = mPrefs.getBoolean("msg_open", false);
        // The key is read with this spelling, so anything that writes the setting has to use the
        // same key.
        Auto.image_quailty = mPrefs.getInt("image_quialty", Constants.SMALL_PIC);
        String uId = mPrefs.getString("current_uid", null);

        // The user is restored only when an id is stored and the database still holds that user;
        // otherwise Auto.user keeps its current value.
        if (uId != null) {
            User u = DBInterface.getInstance(context).getUser(uId);
            if (null != u) {
                Auto.user = u;
            }
        }
        // The return value is not used here.
        NetUtil.getNetType(context);
    }
    

    
    private String getVersionName(){
        PackageManager packageManager = getPackageManager();    
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to the same "1.0.0" that VERSION starts with.
            return "1.0.0";
        }  
        return packInfo.versionName;
    }

}
