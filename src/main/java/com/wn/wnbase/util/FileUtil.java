/*
 * Deletes the file at a path and returns true when it was deleted or the path is null, and false
 * when it is missing or cannot be deleted.
 */
package com.wn.wnbase.util;

import android.util.Log;

import java.io.File;

public class FileUtil {
	public static boolean deleteFile(String file) {
		boolean success = true;
        if (null != file) {
	        File resDir = new File(file);
	        if (resDir.exists()) {
	        	if (resDir.delete()) {
	        		Log.d("WNFileUtil", "file Deleted :" + file);
	        	} else {
	        		success = false;
	        		Log.e("WNFileUtil", "file not Deleted :" + file);
	        	}
	        } else {
	        	success = false;
	        }
		}
        return success;
	}
}
