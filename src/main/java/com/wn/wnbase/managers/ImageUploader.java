/*
 * Uploads an image file: the file is decoded to a Bitmap on the calling thread, then an AsyncTask
 * on the shared thread pool compresses it into memory and passes the bytes to FileUploader as an
 * "image/jpeg" part named "image". Results reach the caller through the
 * FileUploader.UploadCallback given to the constructor. If the file cannot be decoded, cb.onError
 * is called with a localized message and no task starts. The bitmap is recycled once the
 * background step is done.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.wn.wnbase.util.FileUploader;
import com.wn.wnbase.util.ImageUtil;
import com.wn.wnbase.util.StringUtils;

import com.wn.merchant.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageUploader {
	
	private FileUploader uploader;
	private FileUploader.UploadCallback cb;
	private Context context;
	/**
	 * Holds the most recently started task; each upload call replaces it.
	 */
	UploadTask uploadTask;
	
	public ImageUploader(Context context, FileUploader.UploadCallback cb) {
		this.context = context;
		this.cb = cb;
	}
	
	public void upload(String src_file_path, String save_as_name) {
		// A new FileUploader is made on every call, and the background task reads it from this
		// field.
		this.uploader =  new FileUploader();
		
		Bitmap original = BitmapFactory.decodeFile(StringUtils.normalizePath(src_file_path));
		if (original == null) {
			cb.onError("bad_souce_file", context.getString(R.string.bad_source_file), context);
			return;
		}
		else {
			uploadTask = new UploadTask();
			uploadTask.fileName = save_as_name;
			uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, original);
		}	
	}
	
	
	private class UploadTask extends AsyncTask<Bitmap, Void, Boolean> {
		Bitmap bitmap;
		public String fileName;

		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Bitmap... bitmaps) {
			return compressAndUpload(bitmaps);
		}
				
		
		@Override
		protected void onPostExecute(Boolean b) {
			finishUpload(b);
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			reportProgress(progress);
		}


		protected Boolean compressAndUpload(Bitmap... bitmaps) {
			bitmap = bitmaps[0];
			if (bitmap == null)
				return true;
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The compressed bytes go into an in-memory stream, so no temporary file is written
			// before upload.
			ImageUtil.compressBitmap(bitmap, 720, 540, out);
			InputStream compressImage = new ByteArrayInputStream(out.toByteArray());
			uploader.upload(context, compressImage, fileName, "http://image.service.example/app/apiv1/image/upload",
					"image", "image/jpeg", cb, null);
			// The Boolean carries no upload outcome; that is left to cb, which the uploader
			// receives.
			return true;
		}

		protected void finishUpload(Boolean b) {
			super.onPostExecute(b);
			// Runs on the main thread after compressAndUpload has returned, when the bitmap is no
			// longer read.
			bitmap.recycle();
		}
		
		protected void reportProgress(Void... progress) {
			
		}
	}
	
	
}
