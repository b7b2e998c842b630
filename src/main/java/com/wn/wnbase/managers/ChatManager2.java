/*
 * Eager singleton whose one operation stores "1" under the NEW_CAHT_FOUND setting through
 * StorageUtil.
 */
package com.wn.wnbase.managers;

public class ChatManager2 {
	private static ChatManager2 instance = new ChatManager2();

	public static ChatManager2 getInstance() {
		return instance;
	}

	private ChatManager2() {
	}

	public void markChatFound(){
		StorageUtil.writeSetting("NEW_CAHT_FOUND", "1");
	}

}
