package merchant.cw;

import merchant.cv.PageInfo;

public interface Callback {

	/**
	 * 重置
	 */
	public void reset();
	
	/**
	 * 回调
	 * @param status 状态
	 * @param content 内容
	 */
	public void onMessage(String status, String content);
	
	public void handlePage(PageInfo info);
	
	/**
	 * 关闭
	 */
	public void close();
	
	/**
	 * 获取页签名称
	 * @return 返回页签名称
	 */
	public String getTitle();
}
