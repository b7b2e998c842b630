/*
 * Wraps the native speex codec: start() loads the "speex" library and then opens it at compression
 * 4; encode, decode and close call straight into it.
 */
package com.brivazo.tt.support.audio;

/*
 * @note Java中speex库加载及调用
 */
public class Speex{

	public Speex(){	
	}
	public void start(){
		loadNativeLibrary();
		open(4);
	}
	
	private void loadNativeLibrary(){

		try {
			System.loadLibrary("speex");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public native int open(int compression);
	
	public native int encode(short[] frames,int offset,byte encoded[],int size);

	public native int decode(byte encoded[],short[] decoded,int size);

	public native void close();
}
