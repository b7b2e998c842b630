/*
 * Names the five share targets and shares to one of them; ShareHelper implements it and
 * ShareDialog calls it.
 */
package com.wn.wnbase.util;

public interface ShareChannel {
    public String getWechatChannel();
    public String getMomentsChannel();
    public String getWeiboChannel();
    public String getQqChannel();
    public String getQzoneChannel();
    public void share(String channel, String title, String text, String link);
}
