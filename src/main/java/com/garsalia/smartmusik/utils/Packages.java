/*
 * PackageManager queries and activity Intents are wrapped as static helpers. The listing methods
 * resolve matching activities, sort them by display label and copy each into a PackageData. The
 * do* methods build Intents to install, remove, launch or open data in a chosen component,
 * returning true once startActivity accepts the Intent and false when no activity is found.
 * doBackup copies an app's APK file, whose path comes from a listing's source_dir, to a folder on
 * external storage.
 */
package com.garsalia.smartmusik.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Packages {
	
	/**
	 * package_name and name together identify one activity and are the pair that doLaunch and
	 * doLaunchWithData turn into a ComponentName; source_dir is the APK path that doBackup reads.
	 */
	public static class PackageData{
		public String package_name;
		public String label_name;
		public String name;
		public String source_dir;
		public Drawable image;
		
		public PackageData(){}
		
		public PackageData(String package_name, String label_name, String name, String source_dir, Drawable image){
			this.package_name = package_name;
			this.label_name = label_name;
			this.name = name;
			this.source_dir = source_dir;
			this.image = image;
		}
	}
	
	public static boolean doInstall(Context context, File file) {
		
		boolean bResult = false;
		
		String uriString = "file://" + file.getAbsolutePath();
		
		System.out.println("** doInstall() uriString : " + uriString);
		Uri pkgURI = Uri.parse(uriString);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(pkgURI, "application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;  
		
		try{
			context.startActivity(intent) ;  
			bResult = true;
		} catch(ActivityNotFoundException e) {
		
			e.printStackTrace() ;  
		}
		
		return bResult;
	}
	
	public static boolean doUninstall(Context context, String pkg_name) {
		boolean bResult = false;
		// For example, "com.example.app" becomes "package:com.example.app", the URI form
		// ACTION_DELETE expects.
		String pkg = "package:" + pkg_name;
		Uri pkgURI = Uri.parse(pkg);
		 
		Intent intent = new Intent(Intent.ACTION_DELETE, pkgURI);
		
		try{
			context.startActivity(intent) ;  
			bResult = true;
		} catch(ActivityNotFoundException e) {
			
			e.printStackTrace() ;  
		}
		
		return bResult;
	}
	
	/**
	 * The Intent is explicit, so pkg_name and name must name an existing activity, as in a
	 * PackageData from getInstalledPackages.
	 */
	public static boolean doLaunch(Context context, String pkg_name, String name) {
		boolean bResult = false;
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setComponent(new ComponentName(pkg_name, name));   
		
        try {
            context.startActivity(intent);
            bResult = true;
		} catch(ActivityNotFoundException e) {  
			e.printStackTrace() ;  
		}
        
        return bResult;
	}
	
	/**
	 * This is the same explicit launch as doLaunch, but with ACTION_VIEW carrying uri and
	 * mimeType, matching entries returned by getHandleActivities.
	 */
	public static boolean doLaunchWithData(Context context, Uri uri, String mimeType, String pkg_name, String name) {
		boolean bResult = false;
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setComponent(new ComponentName(pkg_name, name));   
		
        try {
            context.startActivity(intent);
            bResult = true;
		} catch(ActivityNotFoundException e) {  
			e.printStackTrace() ;  
		}
        
        return bResult;		
	}
	
	public static boolean doBackup(Context context, String pkg_name, String source_dir){
		
		String srcPath = source_dir;
		boolean bResult = false;
		boolean bCreateDir = false;
		
		String destDir = Environment.getExternalStorageDirectory().getAbsolutePath() 
				+ "/My Backups/apps/";
		
		// For example, package "com.example.app" is written to "<external storage>/My
		// Backups/apps/com.example.app.apk", replacing any earlier backup of that name.
		String destPath = destDir
								+ pkg_name
								+ ".apk";
	     
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		
		// The first open assumes the folder exists; if it fails, bCreateDir makes the finally
		// block create the folder and open the file again.
		try {
			fos = new FileOutputStream(destPath);
		} catch(FileNotFoundException e) {
			e.printStackTrace();
			// the backup directory does not exist yet
			bCreateDir = true;
		} finally {
			
			// Because this runs in finally, the copy is tried whether or not the first open
			// succeeded.
			try {
				
				if(bCreateDir) {
					
					new File(destDir).mkdirs();
					
					fos = new FileOutputStream(destPath);
					fis = new FileInputStream(srcPath);
				} else {
					
					fis = new FileInputStream(srcPath);
				}
				
				// read may fill fewer than 1024 bytes and returns -1 at end of file, so only count
				// bytes are written each pass.
				final int BUFFER = 1024;
				byte[] data = new byte[BUFFER];
				int count;
				
				while((count = fis.read(data)) != -1) {
					fos.write(data, 0, count);
				}
				
				fos.flush();
				
				// true is reached only after the whole copy and flush complete without an
				// exception.
				bResult = true;
				
			} catch(IOException e) {
				e.printStackTrace();
			} catch(NullPointerException e) {
				e.printStackTrace();
			} catch(SecurityException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				
				// A NullPointerException from a stream that was never opened is caught, so the
				// method still returns its result.
				try {
					fos.close();
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
		
		return bResult;
	}
	
	public static ArrayList<PackageData> getInstalledPackages(Context context) {
		
		return getInstalledPackages(context, null, null);
	}
	
	public static ArrayList<PackageData> getInstalledPackages(Context context, String action, String category) {
		
		ArrayList<PackageData> arrPack = new ArrayList<PackageData>();
		PackageManager packMan = context.getPackageManager();
		
		Intent mainIntent = null;
		// With an empty action the query is ACTION_MAIN plus CATEGORY_LAUNCHER, listing launcher
		// entries; the category argument is used only when action is non-empty.
		if(!TextUtils.isEmpty(action)) {
			
			mainIntent = new Intent(action, null);
		} else {
			
			mainIntent = new Intent(Intent.ACTION_MAIN, null);
		}
		
		if(!TextUtils.isEmpty(action)) {
			
			mainIntent.addCategory(category);
		} else {
			mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		
        List<ResolveInfo> pkgAppsList = packMan.queryIntentActivities(mainIntent, 0);
        // The list is sorted in place by label, so callers receive entries alphabetically.
        Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(packMan));
  
        for(int i = 0 ; i < pkgAppsList.size() ; i++){
        	
        	PackageData packageData = new PackageData();
        	packageData.name = pkgAppsList.get(i).activityInfo.name;
        	packageData.package_name = pkgAppsList.get(i).activityInfo.packageName;
        	// loadLabel returns a CharSequence, which is cast to String here.
        	packageData.label_name = (String) pkgAppsList.get(i).loadLabel(packMan);
        	
        	try {
        		packageData.source_dir = packMan.getApplicationInfo(packageData.package_name
        				, 1).sourceDir;
        	} catch (PackageManager.NameNotFoundException e) {
        		e.printStackTrace();
        		// When the package cannot be found, source_dir is set to an empty string rather
        		// than null.
        		packageData.source_dir = "";
        	}
        
        	packageData.image = pkgAppsList.get(i).activityInfo.loadIcon(packMan);
        	
        	arrPack.add(packageData);
  
        }
        
		return arrPack;
	}
    
    /**
     * An empty mimeType yields an empty list. Otherwise each activity able to VIEW uri with that
     * type is returned, sorted by label, with source_dir left null.
     */
    public static ArrayList<PackageData> getHandleActivities(Context context, Uri uri, String mimeType) {
    	
    	ArrayList<PackageData> packages = new ArrayList<PackageData>();
    	
    	if (!TextUtils.isEmpty(mimeType)) {
    		
    		final PackageManager packageManager = context.getPackageManager();
    		
    		Intent intent = new Intent(Intent.ACTION_VIEW, null);
    		intent.setDataAndType(uri, mimeType);
    		
    		final List<ResolveInfo> resolvedPackages = packageManager.queryIntentActivities(intent, 0);
    		Collections.sort(resolvedPackages, new ResolveInfo.DisplayNameComparator(packageManager));
    		
    		for(int i = 0; i < resolvedPackages.size(); i ++ ) {
    			
    			PackageData packageData = new PackageData(resolvedPackages.get(i).activityInfo.packageName
    							, (String) resolvedPackages.get(i).loadLabel(packageManager)
    							, resolvedPackages.get(i).activityInfo.name
    							, null
    							, resolvedPackages.get(i).activityInfo.loadIcon(packageManager));
    			
    			packages.add(packageData);
    		}
    	}
    	
    	return packages;
    }
	
	public static Uri getUri(File file) {
		
		return Uri.parse("file://" + file.getAbsolutePath());
	}
}
