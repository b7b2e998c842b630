/*
 * Builds unique image file names, decodes image files, downsizes and JPEG-encodes bitmaps, and
 * turns a media content Uri into a file path. Each name joins a random UUID, a GMT timestamp, a
 * fixed "1" and the dimensions. compressBitmap fits an image inside a width-by-height box, keeping
 * its aspect ratio, and writes it at JPEG quality 70 into the caller's stream.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ImageUtil {
	
	/**
	 * Dimensions are fixed at 160x160 and no dot is added, so callers pass an extension such as
	 * ".jpg".
	 */
	public static String createImageName(String extension) {
		StringBuffer sb = new StringBuffer();
		sb.append(UUID.randomUUID().toString())
			.append("_")
			.append(DateTimeUtils.formatDate(currentDate(), "yyyyMMdd'T'HHmmss'Z'", "GMT+0", Locale.US, true))
			.append("_")
			.append("1")
			.append("_")
			.append(160)
			.append("x")
			.append(160)
			.append(extension);
		return sb.toString();
	}
	
	public static Date currentDate() {
		return new Date();
	}
	
	/**
	 * This inserts the dot: ("800", "600", "jpg") yields <uuid>_<timestamp>_1_800x600.jpg.
	 */
	public static String createFileName(String width, String height, String extension) {
		StringBuffer sb = new StringBuffer();
		sb.append(UUID.randomUUID().toString())
			.append("_")
			.append(DateTimeUtils.formatDate(currentDate(), "yyyyMMdd'T'HHmmss'Z'", "GMT+0", Locale.US, true))
			.append("_")
			.append("1")
			.append("_")
			.append(width)
			.append("x")
			.append(height)
			.append(".")
			.append(extension);
		return sb.toString();
	}
	
	/**
	 * Decodes at full size in ARGB_8888; BitmapFactory returns null when the file cannot be
	 * decoded.
	 */
	public static Bitmap loadBitmap(String fileName) {
		BitmapFactory.Options opts = new BitmapFactory.Options();  
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;  
			  
		//原始图片
		Bitmap bm = BitmapFactory.decodeFile(fileName, opts);  
		return bm;
	}
	
	public static boolean compressBitmap(Bitmap bm, int width, int height, ByteArrayOutputStream baos) {
		
		boolean success = false;
		// A null bitmap returns false and nothing is written.
		if (bm == null) {
			return success;
		}
		
		double rate;
		// Otherwise rate is the larger of the height and width ratios. For 4000x3000 against
		// 800x800 that is max(3.75, 5) = 5. For 1000x500 it is max(0.625, 1.25) = 1.25.
		if (bm.getWidth() <= width && bm.getHeight() <= height) {
			rate = 1;
		} else {
			rate = (double) bm.getHeight() / height;
			double widthRate = (double) bm.getWidth() / width;
		    if (rate < widthRate) {
		        rate = widthRate;
		    }
		}
		
		Bitmap bmpToSave;
		// Scaling only happens when rate > 1, and the output size is the source size divided by rate:
		// 4000x3000 at 5 gives 800x600.
		if (rate > 1) {
			// The int casts truncate: 1000x500 at rate 1.25 gives 800x400.
			bmpToSave = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth() / rate), (int)(bm.getHeight() / rate), false);
		} else {
			bmpToSave = bm;
		}
		
		try {
			bmpToSave.compress(Bitmap.CompressFormat.JPEG, 70, baos);
			baos.flush();
			// Closing a ByteArrayOutputStream has no effect, so the caller can still read the JPEG
			// bytes.
			baos.close();
			
			success = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("ImageUtil", "Compress image failure. " + ex.toString());
		}
		
		return success;
	}
	
	public static String getFilePath(Context mCtx,
			Uri mURI) {
		String result = null;
		// Only the DATA column is queried, and the path comes from the first row.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = mCtx.getContentResolver().query(mURI, projection, null,
				null, null);
		try {
			cursor.moveToFirst();
			result = cursor.getString(cursor
					.getColumnIndex(projection[0]));
		} finally {
			cursor.close();
		}
		return result;
	}
}
