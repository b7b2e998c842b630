/*
 * Uploads one local file to a server as a single multipart/form-data POST and reports start,
 * progress, success or failure to an optional listener. upload runs synchronously in one pass: it
 * checks the normalized source path, opens a connection to the resolved URL, writes the part
 * header, streams the file in chunks, writes the closing boundary, then reads a JSON reply whose
 * "code" and "file" fields choose between onSuccess and onError. Each instance holds one source
 * path, file name and URL, while the boundary is static and shared by all instances. userData is
 * passed back unchanged to every callback.
 */
package com.wn.wnbase.managers;

import android.content.Context;
import android.util.Log;

import com.wn.wnbase.application.WNBaseApplication;
import com.wn.wnbase.util.StringUtils;
import com.wn.merchant.R;
import merchant.json.JsonParser2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

public class FileUploader {
	/**
	 * Callbacks run on the thread that calls upload, in the order onStart, any number of
	 * onProgress, then normally one onSuccess or onError. A failed source check sends onError with
	 * no onStart before it.
	 */
	public interface UploadListener {
		void onStart(FileUploader up, Object userData);
		/**
		 * total is the value read from available() before the first read, and uploaded is the
		 * count of bytes written so far.
		 */
		void onProgress(FileUploader up, int total, int uploaded, Object userData);
		void onSuccess(FileUploader up, String url, Object userData);
		void onError(FileUploader up, String errorCode, String errorString, Object userData);
	}
	
	private String sourcePath;
	private String fileName;
	private String uploadUrl;
	private UploadListener listener;
	private Context context;
	/**
	 * Created once when the class loads, so every upload in the process uses the same separator.
	 */
	private static final String boundary = UUID.randomUUID().toString();//分隔符
	/**
	 * Checked after each chunk is written; when true, the loop stops and reports upload_cancelled
	 * instead of finishing the body.
	 */
	private boolean cancelled;
	
	/**
	 * Normalizes the path at once and takes the application instance as the context for error
	 * strings; nothing is sent until upload is called.
	 */
	public FileUploader(String path, String fileName, String uploadUrl, UploadListener listener) {
		sourcePath = StringUtils.normalizePath(path);
		this.uploadUrl = uploadUrl;
		cancelled = false;
		this.fileName = fileName;
		this.listener = listener;
		context = WNBaseApplication.getInstance();
		Log.d("WNUploadFileManager", "Create  WNFileUploader.");
	}
	
	
	/**
	 * Blocks until the server answers or an I/O error or timeout occurs, so on Android it must run
	 * off the main thread. name becomes the form field name and mime the part's Content-Type.
	 */
	public void upload(Object userData, String name, String mime) {
		// A null result from normalizePath is treated as a missing source.
		sourcePath = StringUtils.normalizePath(sourcePath);
		if (sourcePath == null) {
			if (listener != null) {
				listener.onError(this, "bad_souce_file", context.getString(R.string.bad_source_file), userData);
			}
			Log.e("WNUploadFileManager", "Source file is not found. path = " + sourcePath);
			return;
		}
		File file = new File(sourcePath);
		// Directories and paths that do not exist both fail isFile.
		if(!file.isFile()){
			if (listener != null) {
				listener.onError(this, "bad_souce_file", context.getString(R.string.bad_source_file), userData);
			}
			Log.e("WNUploadFileManager", "Source file is not found. path = " + sourcePath);
			return;
		}
		
		if (listener != null) {
			listener.onStart(this, userData);
		}
        
        long st = System.currentTimeMillis();
        HttpURLConnection con = null;
        DataOutputStream dos = null;
        InputStream is = null;
        
        try {   
              
            // A malformed resolved URL is caught below as MalformedURLException and reported as
            // server_error.
            URL url = new URL(com.wn.wnbase.util.ServiceHosts.resolve(uploadUrl));   
            con = (HttpURLConnection) url.openConnection();   
            // Ten seconds each for connect and read; a stall past that throws an IOException into
            // the handler below.
            con.setReadTimeout(10 * 1000);   
            con.setConnectTimeout(10 * 1000);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false); 
            con.setRequestMethod("POST"); 
            con.setRequestProperty("Charset", "utf-8"); 
            con.setRequestProperty("connection", "keep-alive"); 
            con.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);   
            
            dos = new DataOutputStream(con.getOutputStream());
            
            // With boundary B, name "image", fileName "a.jpg" and mime "image/jpeg", this gives
            // --B, then Content-Disposition:form-data; name="image"; filename="a.jpg", then
            // Content-Type:image/jpeg, then a blank line, each ended by CRLF.
            StringBuffer sb = new StringBuffer();   
            sb.append("--")
              .append(boundary).append("\r\n")
              .append("Content-Disposition:form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n")   
              .append("Content-Type:" + mime + "\r\n")
              .append("\r\n");   
            
            // Encoded with the platform default charset.
            byte[] head = sb.toString().getBytes();   
            
            dos.write(head);   
              
            is = new FileInputStream(sourcePath);           
            // Read once before the loop and reused as the total in every progress report.
            int sum = is.available();
            int len = 0;   
            // Reads up to 8192 bytes at a time, so a 20000-byte file usually goes out as 8192,
            // 8192 and 3616.
            byte[] bytes = new byte[8192];
            int uploaded = 0;
            long lastTime = System.currentTimeMillis();  
            boolean hasError = false;
            while( (len = is.read(bytes)) != -1) {   
            	uploaded += len;
            	dos.write(bytes, 0, len);
            	
            	// The check follows the write, so the chunk just read has already been sent. The
            	// closing boundary is not written on this path.
            	if(cancelled){
            		hasError = true;
            		is.close();
            		dos.flush();
            		dos.close();
            		
            		if(listener != null){
            			listener.onError(this, "upload_cancelled", context.getString(R.string.upload_cancelled), userData);
            		}
            		
            		Log.d("WNUploadFileManager", "Upload file was cancelled. path = " + sourcePath);
            		
            		break;
            	}      
            	
            	long time = System.currentTimeMillis();
            	// Reports at most once every 2 ms of wall-clock time; the call after the loop
            	// gives a final report with every byte counted.
            	if(time >= lastTime + 2){
            		if (listener != null) {
        				listener.onProgress(this, sum, uploaded, userData);
        			}
            		lastTime = time;
            	}
            }                   
            if (!hasError) {
            	is.close();
            
            	if (listener != null) {
            		listener.onProgress(this, sum, uploaded, userData);
            	}
            	// The part ends with CRLF, then the terminator --boundary--, which marks that no
            	// more parts follow.
            	dos.write("\r\n".getBytes());  
            	byte[] end_data = ("--" + boundary + "--\r\n").getBytes();  
            	dos.write(end_data);   
            	dos.flush();   
            	// Waits for the status line; network failures and timeouts throw here into the
            	// IOException handler.
            	int res = con.getResponseCode();  
            	Log.d("WNUploadFileManager", "response code:" + res + " total time used: " + 
            			(int) ((System.currentTimeMillis() - st) / 1000));
            	if(res==200) {            		
            		InputStream input = con.getInputStream();   
            		ByteArrayOutputStream bodyBytes= new ByteArrayOutputStream();   
            		int nextByte;   
            		while((nextByte = input.read()) != -1){   
            			bodyBytes.write(nextByte);   
            		}   
            		String body = bodyBytes.toString("UTF-8");
            	
            		try {
            			JSONObject json = JsonParser2.parse(body);
            			// Both fields are fetched before code is compared, so a reply without
            			// "file" throws and is logged as a parse failure even when code is
            			// "success".
            			String code = json.getString("code");
            			String fileUrl = json.getString("file");
            			if (code != null && code.equals("success")) {
            				if (listener != null) {
            					Log.d("WNUploadFileManager", "upload success " + uploadUrl);
            					listener.onSuccess(this, fileUrl, userData);
            				}
            				// Skips the shared onError below; the finally block still closes the
            				// connection.
            				return;
            			}
            		} catch (Exception e) {
            			Log.e("WNUploadFileManager", "Parse reponse from server failure. " + e.toString() );
            		}
            	}
            	else{
            		Log.e("WNUploadFileManager", "Server error. Response code = " + res);
            	}
            	
            	// Reached for a non-200 code, a code other than "success", or a parse failure; all
            	// three report the same server_error.
            	if (listener != null) {
            		listener.onError(this, "server_error", context.getString(R.string.server_error), userData);
            	}
            	
            	if (res != 200) {
            		Log.e("WNUploadFileManager", "Server error. Response code = " + res);
            	}
            }
        } catch(MalformedURLException e) {   
            Log.e("WNUploadFileManager", "MalformedURLException = " + uploadUrl + " " + e.getMessage());
            
            if (listener != null) {
				listener.onError(this, "server_error", context.getString(R.string.server_error), userData);
			}
        } catch(IOException e) {   
            Log.e("WNUploadFileManager", "IOException = " + uploadUrl + " " + e.getMessage());  

            if (listener != null) {
				listener.onError(this, "server_error", context.getString(R.string.server_error), userData);
			}
                 
        } finally {
            // Runs on every exit from the try, including the return after onSuccess and the cancel
            // path, where the streams were already closed once.
            try { if (is != null) is.close(); } catch (IOException e) {}
            try { if (dos != null) dos.close(); } catch (IOException e) {}
            if (con != null) con.disconnect();
        }
    
	}
}
