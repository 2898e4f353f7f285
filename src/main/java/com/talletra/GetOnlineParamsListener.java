/*
 * Callback that receives online parameters as one string.
 */
package com.talletra;

public interface GetOnlineParamsListener {
	public abstract void onParamsReturn(String params);
}
