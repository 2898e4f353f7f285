/*
 * Callback for update info: app URL and content, or error text.
 */
package com.talletra;

public interface GetUpdateMessageListener {
	public abstract void getGetUpdateMessageSuccessed(String app_url, String app_content);
	public abstract void getGetUpdateMessageFailed(String error);
}
