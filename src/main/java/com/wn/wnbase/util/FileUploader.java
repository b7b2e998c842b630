/*
 * Sends one file as a multipart/form-data POST on the calling thread and reports its progress
 * through UploadCallback. The order is onStart, then the part header, then the file bytes in 8 KB
 * chunks with throttled onProgress calls, then the closing boundary, and finally the server reply.
 * A reply whose JSON code is "success" leads to onSuccess, and anything else leads to onError.
 * cancel may be called from another thread; it sets a volatile flag that the copy loop checks
 * after each chunk. The finally block disconnects the connection whenever the try is left.
 */
package com.wn.wnbase.util;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

import com.wn.merchant.R;
import merchant.json.JsonParser2;

public class FileUploader {

	/**
	 * Callbacks run on the thread that called upload, and tag is handed back to each of them so
	 * one callback can serve several uploads.
	 */
	public interface UploadCallback {
		void onStart(Object tag);
		void onProgress(int total, int curr, Object tag);
		void onSuccess(String fileName, Object tag);
		void onError(String errorId, String message, Object tag);
	}
	
	/** 
     * 分界符 
     */  
    private static final String boundary = UUID.randomUUID().toString();  
  
    /**
     * cancel writes this flag and the upload loop reads it on another thread; volatile makes the
     * write visible there without locking.
     */
    private volatile boolean cancelled;
    
    /** 
     * 上传不同格式的文件 
     * 
     * @param inputStream 上传文件 
     * @param filename 上传文件名 
     * @param requestUrl 请求URL 
     * @param paramName 上传参数名称 
     */  
    public void upload(Context context, InputStream inputStream, String filename, String requestUrl, 
    		String paramName, String fileType, UploadCallback callback, Object tag) {  
    	// Byte counts handed to onProgress; preProgressTime holds when progress was last reported.
    	int totalSize;
    	int uploadedSize;
    	
    	long preProgressTime;
    	long time;
    	
    	if (callback != null) {
    		callback.onStart(tag);
    	}
    	long startTime = System.currentTimeMillis();
    	HttpURLConnection conn = null;

    	try {  
            URL url = new URL(ServiceHosts.resolve(requestUrl));  
            conn = (HttpURLConnection) url.openConnection();  
            // Both timeouts are 10 seconds; a stall past either one surfaces as an IOException and
            // so as server_error.
            conn.setReadTimeout(10 * 1000);
            conn.setConnectTimeout(10 * 1000);
            conn.setDoInput(true); // 使用 URL 连接进行输人
            conn.setDoOutput(true); // 使用 URL 连接进行输出
            conn.setUseCaches(false); // 忽略缓存
            conn.setRequestMethod("POST"); // 设置 URL 请求方法
  
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");  
            // The boundary is a UUID created once at class load and shared by all uploads; the
            // same value must open the part here and close the body after the file.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);  
            
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());  
            StringBuffer sb = new StringBuffer();
            
            sb.append("--").append(boundary).append("\r\n");  
            // Part header layout: boundary line, Content-Disposition with field and file name,
            // Content-Type, then the blank line before the raw bytes.
            sb.append("Content-Disposition:form-data; name=\"" + paramName + "\"; filename=\"" + filename + "\"" + "\r\n");
            sb.append("Content-Type:" + fileType + "\r\n");
            sb.append("\r\n");
            dos.write(sb.toString().getBytes());
  
            uploadedSize = 0;
            // available() counts bytes readable without blocking, and progress reports that count
            // as the total.
            totalSize = inputStream.available();
            preProgressTime = System.currentTimeMillis();
            
            byte[] buffer = new byte[8192]; // 8k
            int count = 0;

            // read file and write it into form...
            while ((count = inputStream.read(buffer)) != -1) {  
                dos.write(buffer, 0, count); 
                // A 20000-byte stream read in full 8192-byte chunks gives uploadedSize 8192,
                // 16384, then 20000.
                uploadedSize += count;
                
                // Checked after each write, so one more chunk may go out after cancel; the early
                // return still runs finally.
                if (cancelled) {
                	inputStream.close();
                	dos.flush();
	                dos.close();
	                
	                if (callback != null) {
	                	callback.onError("upload_cancelled", context.getString(R.string.upload_cancelled), tag);
	                }
	                return;
                }
                
                time = System.currentTimeMillis();
                // Progress fires once at least 2 ms have passed since the last report, and the
                // call after the loop sends the final count.
                if (time >= preProgressTime + 2) {
	                if (callback != null) {
	                	callback.onProgress(totalSize, uploadedSize, tag);
	                }
	                preProgressTime = time;
                }
            }
            inputStream.close();
            
            if (callback != null) {
            	callback.onProgress(totalSize, uploadedSize, tag);
            }
            
            // The CRLF ends the file data, and the boundary with a trailing -- ends the body.
            dos.write("\r\n".getBytes());  
            byte[] end_data = ("--" + boundary + "--\r\n").getBytes();
            dos.write(end_data);  
            dos.flush(); 
            
            /** 
             * 获取响应码 200=成功 当响应成功，获取响应的流 
             */  
            int res = conn.getResponseCode(); 
            // Integer division keeps whole seconds: 2500 ms logs as 2.
            int timeUsed = (int)((System.currentTimeMillis() - startTime) / 1000);
            Log.d("FileUploaderUtil", "response code:" + res + " total time used: " + timeUsed);
            
            // Only status 200 reads the body; any other code gives server_error.
            if (res == 200) {  
            	InputStream input = conn.getInputStream();  
                StringBuffer sbReponse = new StringBuffer();  
                int nextByte;  
                while ((nextByte = input.read()) != -1) {  
                	sbReponse.append((char) nextByte);  
                }  
                String response = sbReponse.toString();  
                Log.d("FileUploaderUtil", "upload success " + response);
              
                try {
	                // A missing code field makes getString throw, which is caught, logged and
	                // falls through to server_error.
	                JSONObject responseJson = JsonParser2.parse(response);
	                String result = responseJson.getString("code");
	                if (result != null && result.equals("success")) {
	                	if (callback != null) {
	                		Log.d("FileUploaderUtil", "upload success " + requestUrl);
	                        callback.onSuccess(filename, tag);
	                	}
	                	return; // success
	                }
                } catch (Exception ex) {
                	Log.e("FileUploaderUtil", "Parse reponse from server failure. " + ex.toString());
                }
                if (callback != null) {
                	callback.onError("server_error", context.getString(R.string.server_error), tag);
                }
            } else {
            	Log.e("FileUploaderUtil", "Server error. Response code = " + res);
            	if (callback != null) {
            		callback.onError("server_error", context.getString(R.string.server_error), tag);
            	}
            	Log.e("FileUploaderUtil", "Server error. Response code = " + res);
            }
        } catch (MalformedURLException e) {  
        	Log.e("FileUploaderUtil", "MalformedURLException = " + requestUrl + " " + e.getMessage());
        	if (callback != null) {
        		callback.onError("server_error", context.getString(R.string.server_error), tag);
        	}
        } catch (IOException e) {
        	Log.e("FileUploaderUtil", "IOException = " + requestUrl + " " + e.getMessage());
        	if (callback != null) {
        		callback.onError("server_error", context.getString(R.string.server_error), tag);
        	}
        } finally {
        	if (conn != null) {
        		conn.disconnect();
        	}
        }
        return;  
    }
    
    public void cancel() {
    	cancelled = true;
    }
}
