/*
 * Callback for server data: a message array, or error text.
 */
package com.talletra;

public interface GetServerDataListener
{
	public abstract void getDataSuccessed(String[] updateMessageArray);
	public abstract void getDataFailed(String error);
}
